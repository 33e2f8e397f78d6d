/*
 * Records free-trial subscription expiry times in SharedPreferences and answers whether any
 * recorded trial is still running; saveFreeTrial adds entries, which isOnFreeTrial reads back.
 */
package com.eldatec.libs.billing.google

import android.content.SharedPreferences

import com.eldatec.libs.billing.PurchaseInfo

import java.util.Date

internal class FreeTrialHandler(private val sharedPreferences: SharedPreferences) {

    fun saveFreeTrial(purchase: PurchaseInfo) {
        if (purchase.isFreeTrial) {
            val current = getSavedFreeTrials()
            // The set plus operator builds a new set instead of editing the stored one, and saving
            // the same expiry twice keeps a single entry.
            val set = current + purchase.subscriptionExpireTime.toString()
            sharedPreferences.edit().putStringSet(FREE_TRIAL_KEY, set).apply()
        }
    }

    fun isOnFreeTrial(): Boolean {
        val currentTime = Date().time
        return getSavedFreeTrials()
            // if is any time in the future it's fine
            .any { it.toLong() > currentTime }
    }

    private fun getSavedFreeTrials(): Set<String> = sharedPreferences.getStringSet(FREE_TRIAL_KEY, emptySet()) ?: emptySet()

    companion object {
        private const val FREE_TRIAL_KEY = "free_trial_key"
    }
}
