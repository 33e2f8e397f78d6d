/*
 * Decides whether to ask for ad-tracking consent from the stored ConsentStatus, a fixed country
 * set and a limit-ad-tracking flag fetched on a background thread. Builder creates the shared
 * instance, hands over its listeners and callbacks, and publishes it through getInstance. Each
 * fetch, at construction and in onActivityStart, posts back to the main looper to run
 * checkAndTriggerCallbacks and checkAndTriggerListeners. Callbacks wait until the flag is known
 * and consent need not be asked, then fire once and are dropped, while listeners stay and hear
 * only changes.
 */
package com.eldatec.libs.gdpr

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.provider.Settings
import android.util.Log
import androidx.annotation.WorkerThread
import com.google.android.gms.ads.identifier.AdvertisingIdClient

class GDPRHelper private constructor(
    context: Context,
    private val useAmazonLib: Boolean
) {
    enum class ConsentStatus(val value: Int) {
        Unknown(0),
        NotApplicable(1),
        Granted(2),
        NotGranted(3);

        companion object {
            /**
             * Indexes values() directly, so it relies on each value equalling its ordinal (0 to 3)
             * and throws for any other stored int.
             */
            fun valueOf(value: Int): ConsentStatus {
                return values()[value]
            }
        }
    }

    companion object {
        /**
         * Stays null until Builder.build runs; each later build replaces it.
         */
        private var instance: GDPRHelper? = null
        private const val SHARED_PREFERENCES_GDPR_CONSENT = "TFG_GDPR_CONSENT_VALUE"
        private const val SHARED_PREFERENCES_TAG = "TFGGdprHelper"

        @JvmStatic
        fun getInstance(): GDPRHelper? = instance

        private fun setInstance(gdprHelper: GDPRHelper) {
            instance = gdprHelper
        }
    }

    class Builder(private val context: Context) {
        // Callbacks & Listeners
        private var callbacks: List<OnConsentResolvedCallback> = emptyList()
        private var listeners: List<OnShouldAskForConsentListener> = emptyList()
        private var useAmazonLib: Boolean = false

        /**
         * Null arguments are ignored; the collected callbacks and listeners are handed to the
         * helper in build.
         */
        fun addOnConsentResolvedCallback(callback: OnConsentResolvedCallback?) {
            callback?.let {
                callbacks = callbacks + callback
            }
        }

        fun addListener(listener: OnShouldAskForConsentListener?) {
            listener?.let{
                listeners = listeners + listener
            }
        }

        fun withAmazon() {
            useAmazonLib = true
        }

        fun build(): GDPRHelper {
            val gdprHelper = GDPRHelper(
                context,
                useAmazonLib
            )

            // Listeners are added before callbacks; if the fetch started in init has already
            // finished, a callback may run at once inside addOnConsentResolvedCallback.
            listeners.forEach { gdprHelper.addListener(it) }
            callbacks.forEach { gdprHelper.addOnConsentResolvedCallback(it) }
            GDPRHelper.setInstance(gdprHelper)
            return gdprHelper
        }
    }

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(SHARED_PREFERENCES_TAG, Context.MODE_PRIVATE)

    private val gdprCountryCodes = setOf(
        "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
        "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "TR",
        "GB",
        "BR"
    )

    private var currentConsent: ConsentStatus? = null
    /**
     * Null until the first fetch finishes, and null counts as tracking not enabled, so
     * shouldAskForConsent stays false until then.
     */
    private var isAdTrackingLimited: Boolean? = null

    // Listeners
    private var listeners: List<OnShouldAskForConsentListener> = emptyList()
    /**
     * Last values sent to listeners, compared in checkAndTriggerListeners so listeners hear only
     * changes.
     */
    private var lastConsentStatus: ConsentStatus? = null
    private var lastShouldAskForConsentValue = false

    // Callbacks
    private var callbacks: List<OnConsentResolvedCallback> = emptyList()

    init {
        loadConsent()
        // Computed before updateADID starts the fetch, so the flag is still null and this starts
        // as false.
        lastShouldAskForConsentValue = shouldAskForConsent()
        updateADID(context)
    }

    fun onActivityStart(context: Context) {
        updateADID(context)
    }

    private fun updateADID(context: Context) {
        // The fetch blocks on its own thread; the handler moves the triggers back onto the main
        // thread.
        val handler = Handler(context.mainLooper)
        val threadADID = Thread(
            Runnable {
                fetchAdID(context)
                handler.post {
                    checkAndTriggerCallbacks()
                    checkAndTriggerListeners()
                }
            }
        )
        threadADID.start()
    }

    fun grantConsent() {
        // No-op when already Granted, so listeners and storage are not touched again;
        // revokeConsent follows the same pattern.
        if (currentConsent != ConsentStatus.Granted) {
            currentConsent = ConsentStatus.Granted
            saveConsent()
            checkAndTriggerCallbacks()
            checkAndTriggerListeners()
        }
    }

    fun getCurrentConsent(): ConsentStatus? {
        val cConsent = currentConsent
        // Example: stored Unknown and a country outside the set gives NotApplicable, while stored
        // Granted is returned as is whatever the location or flag.
        if (cConsent == ConsentStatus.Unknown && (!isAdIDTrackingEnabled() ||
                    !checkIfGDPRLocation())
        ) {
            return ConsentStatus.NotApplicable
        }

        return cConsent
    }

    fun revokeConsent() {
        if (currentConsent != ConsentStatus.NotGranted) {
            currentConsent = ConsentStatus.NotGranted
            saveConsent()
            checkAndTriggerCallbacks()
            checkAndTriggerListeners()
        }
    }

    fun shouldAskForConsent(): Boolean {
        // True only when the country is in the set, the flag is known to be false, and the stored
        // status is Unknown or NotApplicable.
        return checkIfGDPRLocation() && isAdIDTrackingEnabled() &&
                (currentConsent == ConsentStatus.Unknown || currentConsent == ConsentStatus.NotApplicable)
    }

    private fun isAdIDTrackingEnabled(): Boolean {
        val adTrackingLimited = isAdTrackingLimited
        return adTrackingLimited != null && !adTrackingLimited
    }

    fun checkIfGDPRLocation(): Boolean {
        val locale = Localization.getLocaleCountry()
        return gdprCountryCodes.contains(locale)
    }

    fun addOnConsentResolvedCallback(callback: OnConsentResolvedCallback?) {
        // Once the flag is known and no question is pending, the callback runs at once and is not
        // stored.
        if (isAdTrackingLimited != null && !shouldAskForConsent() && callback != null) {
            callback.onConsentResolved(getCurrentConsent())
        } else {
            callback?.let {
                callbacks = callbacks + callback
            }
        }
    }

    fun addListener(listener: OnShouldAskForConsentListener?) {
        listener?.let {
            listeners = listeners + listener
        }
    }

    fun removeListener(listener: OnShouldAskForConsentListener?) {
        listener?.let {
            listeners = listeners - listener
        }
    }

    private fun saveConsent() {
        sharedPreferences.edit().putInt(
            SHARED_PREFERENCES_GDPR_CONSENT,
            (currentConsent ?: ConsentStatus.Unknown).ordinal
        ).apply()
    }

    private fun loadConsent() {
        currentConsent = ConsentStatus.valueOf(
            sharedPreferences.getInt(
                SHARED_PREFERENCES_GDPR_CONSENT,
                ConsentStatus.Unknown.ordinal
            )
        )
    }

    internal fun checkAndTriggerCallbacks() {
        // Runs every queued callback with the current status, then clears the queue so each runs
        // only once.
        if (isAdTrackingLimited != null && !shouldAskForConsent()) {
            callbacks.forEach { it.onConsentResolved(getCurrentConsent()) }
            callbacks = emptyList()
        }
    }

    internal fun checkAndTriggerListeners() {
        if (lastConsentStatus != getCurrentConsent()) {
            lastConsentStatus = getCurrentConsent()
            triggerConsentStatusListeners()
        }

        if (lastShouldAskForConsentValue != shouldAskForConsent()) {
            lastShouldAskForConsentValue = shouldAskForConsent()
            triggerShouldAskListeners()
        }
    }

    private fun triggerConsentStatusListeners() {
        val consentStatus = getCurrentConsent() ?: ConsentStatus.Unknown
        listeners.forEach { it.gdprConsentStatusUpdated(consentStatus) }
    }

    private fun triggerShouldAskListeners() {
        listeners.forEach { it.shouldAskForConsentUpdated(shouldAskForConsent()) }
    }

    @WorkerThread
    internal fun fetchAdID(context: Context) {
        try {
            // The Amazon path reads a secure setting where any non-zero value means tracking is
            // limited.
            isAdTrackingLimited = if (this.useAmazonLib) Settings.Secure.getInt(
                context.contentResolver,
                "limit_ad_tracking"
            ) != 0
            else {
                AdvertisingIdClient.getAdvertisingIdInfo(context)!!.isLimitAdTrackingEnabled
            }
        } catch (e: Exception) {
            isAdTrackingLimited = true
            Log.e(this::class.simpleName, e.message ?: "")
        }
    }
}
