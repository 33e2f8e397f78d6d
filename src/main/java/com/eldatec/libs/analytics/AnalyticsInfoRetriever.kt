/*
 * Gives Java and Kotlin callers static access to advertising and app-usage details by forwarding
 * each call to TopazInfoRetriever, with no logic or caching of its own.
 */
package com.eldatec.libs.analytics

import android.content.Context
import com.localytics.android.TopazInfoRetriever

object AnalyticsInfoRetriever {

    /**
     * The context parameter is not passed on, and the advertising ID may come back null.
     */
    @JvmStatic
    fun getAdvertisingId(context: Context): String? {
        return TopazInfoRetriever.getAdvertisingId()
    }

    @JvmStatic
    fun getLastAccessDate(context: Context): String {
        return TopazInfoRetriever.getLastAccessDate(context)
    }

    @JvmStatic
    fun getActivationDate(context: Context): String {
        return TopazInfoRetriever.getActivationDate(context)
    }

    @JvmStatic
    fun getFirstInstallId(context: Context): String {
        return TopazInfoRetriever.getFirstInstallId(context)
    }

    @JvmStatic
    fun isFirstInstall(context: Context): Boolean {
        return TopazInfoRetriever.isFirstInstall(context)
    }

    @JvmStatic
    fun isFirstRun(context: Context): Boolean {
        return TopazInfoRetriever.isFirstRun(context)
    }

    /**
     * The session count and days active come back as nullable strings rather than numbers, as the
     * underlying retriever returns them.
     */
    @JvmStatic
    fun getSessionCount(context: Context): String? {
        return TopazInfoRetriever.getSessionCount(context)
    }

    @JvmStatic
    fun getDaysActive(context: Context): String? {
        return TopazInfoRetriever.getDaysActive(context)
    }
}
