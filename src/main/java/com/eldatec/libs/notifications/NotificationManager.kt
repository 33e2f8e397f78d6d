package com.eldatec.libs.notifications

import com.google.gson.Gson

/**
 * Shared parts of the notifications library.
 */
object NotificationManager {

    /** (De)serialises the [NotificationState]. */
    @JvmField
    val GSON: Gson = Gson()
}
