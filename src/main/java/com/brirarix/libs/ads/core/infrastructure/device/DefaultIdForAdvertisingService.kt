/*
 * Each id getter goes back to its source on every access. idfa asks Play services each time and
 * turns any exception into null. The other two ids come from storedId, which creates a random UUID
 * and saves it under its key the first time it is read.
 */
package com.brirarix.libs.ads.core.infrastructure.device

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.UUID

/**
 * The advertising id comes from Google Play services; the SDK's own id and the app set id are
 * random ids made on first use and kept in the app's preferences.
 */
class DefaultIdForAdvertisingService(context: Context) : IdForAdvertisingService {

    private val appContext = context.applicationContext ?: context
    private val preferences = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    override val idfa: String?
        get() = try {
            AdvertisingIdClient.getAdvertisingIdInfo(appContext)?.id
        } catch (e: Exception) {
            null
        }

    override val brirarixId: String?
        get() = storedId(BRIRARIX_ID)

    override val appSetId: String?
        get() = storedId(APP_SET_ID)

    /**
     * Synchronized so that two first reads on one instance don't each create and save a different
     * UUID. apply updates the in-memory preferences at once, so the next read finds the saved
     * value.
     */
    @Synchronized
    private fun storedId(key: String): String =
        preferences.getString(key, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(key, it).apply()
        }

    /**
     * Renaming the preferences file or the keys makes existing installs lose their ids and get new
     * ones.
     */
    private companion object {
        const val PREFERENCES = "com.brirarix.libs.ads.ids"
        const val BRIRARIX_ID = "brirarix_id"
        const val APP_SET_ID = "app_set_id"
    }
}
