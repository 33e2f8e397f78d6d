/*
 * A null ANDROID_ID is hashed as an empty string, so the result is always 32 hex characters, two
 * for each of MD5's 16 bytes. The class and method are open, so a subclass can return a fixed id.
 */
package com.brirarix.libs.ads.adnets.admob

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

/**
 * Gives AdMob's test-device id of this device: the uppercase hex MD5 of its ANDROID_ID, the id
 * AdMob logs for a device that is to be registered as a test device.
 */
open class TestDeviceIdProvider {
    open fun getTestDeviceId(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        return MessageDigest.getInstance("MD5").digest(androidId.toByteArray())
            .joinToString("") { String.format("%02X", it) }
    }
}
