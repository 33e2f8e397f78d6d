/*
 * Keeps per-install facts in the TopazInfo preferences. install creates the first-install id and
 * activation date on first touch, so every getter that goes through it works before any session.
 * onSessionOpened, called from TopazClient.open, adds one to the session count, adds one to the
 * days active once per calendar day, and stamps the last access date. The advertising id is kept
 * both in memory and in the preferences, so a later run starts with the saved value.
 */
package com.localytics.android

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Install and session facts of this app install, kept in SharedPreferences: the first-install id,
 * the activation date, the last access date, the session count, the days active and the advertising
 * id. [TopazClient] updates them as sessions open.
 */
object TopazInfoRetriever {
    private const val PREFS = "TopazInfo"
    private const val FIRST_INSTALL_ID = "first_install_id"
    private const val ACTIVATION_DATE = "activation_date"
    private const val LAST_ACCESS_DATE = "last_access_date"
    private const val SESSION_COUNT = "session_count"
    private const val DAYS_ACTIVE = "days_active"
    private const val ADVERTISING_ID = "advertising_id"

    @Volatile
    private var advertisingId: String? = null

    /** Whether this process made the first-install id, so this is the first run of the install. */
    @Volatile
    private var installedInThisRun = false

    /** The advertising id last read by [TopazClient]; null before that or when tracking is limited. */
    @JvmStatic
    fun getAdvertisingId(): String? = advertisingId

    @JvmStatic
    fun getLastAccessDate(context: Context): String =
        prefs(context).getString(LAST_ACCESS_DATE, null) ?: getActivationDate(context)

    @JvmStatic
    fun getActivationDate(context: Context): String = install(context).getString(ACTIVATION_DATE, "")!!

    @JvmStatic
    fun getFirstInstallId(context: Context): String = install(context).getString(FIRST_INSTALL_ID, "")!!

    /** True while the app runs for the first time since it was installed. */
    @JvmStatic
    fun isFirstInstall(context: Context): Boolean {
        // install must run first, because it is what sets installedInThisRun when the id is
        // missing.
        install(context)
        return installedInThisRun
    }

    /** True until a second session opens. */
    @JvmStatic
    fun isFirstRun(context: Context): Boolean = prefs(context).getInt(SESSION_COUNT, 0) <= 1

    /** The number of sessions opened, as integer text; null before the first one. */
    @JvmStatic
    fun getSessionCount(context: Context): String? = intText(prefs(context), SESSION_COUNT)

    /** The number of days on which a session opened, as integer text; null before the first one. */
    @JvmStatic
    fun getDaysActive(context: Context): String? = intText(prefs(context), DAYS_ACTIVE)

    internal fun onInit(context: Context) {
        // Loads the saved advertising id, null when none is saved, so getAdvertisingId has a value
        // before the background read finishes.
        advertisingId = install(context).getString(ADVERTISING_ID, null)
    }

    @Synchronized
    internal fun onSessionOpened(context: Context) {
        val prefs = install(context)
        val today = today()
        // For example, two opens on one day give a session count of 2 and days active of 1. The
        // first open ever counts as a new day because no last access date is stored yet.
        val newDay = prefs.getString(LAST_ACCESS_DATE, null) != today
        // This read-modify-write of the counters runs under @Synchronized, so two opens in this
        // process cannot lose an increment.
        prefs.edit()
            .putInt(SESSION_COUNT, prefs.getInt(SESSION_COUNT, 0) + 1)
            .putInt(DAYS_ACTIVE, prefs.getInt(DAYS_ACTIVE, 0) + if (newDay) 1 else 0)
            .putString(LAST_ACCESS_DATE, today)
            .apply()
    }

    internal fun setAdvertisingId(context: Context, id: String?) {
        advertisingId = id
        // Storing null clears the saved id for later runs.
        prefs(context).edit().putString(ADVERTISING_ID, id).apply()
    }

    @Synchronized
    private fun install(context: Context): SharedPreferences {
        val prefs = prefs(context)
        // Checked and written under the lock, so one process creates only one id. contains sees
        // the new id at once because apply updates the in-memory preferences first.
        if (!prefs.contains(FIRST_INSTALL_ID)) {
            prefs.edit()
                .putString(FIRST_INSTALL_ID, UUID.randomUUID().toString())
                .putString(ACTIVATION_DATE, today())
                .apply()
            installedInThisRun = true
        }
        return prefs
    }

    /**
     * Tells a counter that was never written (null) apart from zero.
     */
    private fun intText(prefs: SharedPreferences, key: String): String? =
        if (prefs.contains(key)) prefs.getInt(key, 0).toString() else null

    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
