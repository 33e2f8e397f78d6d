/*
 * A heuristic in which either signal alone is enough. The getter reruns the file checks on every
 * read.
 */
package com.brirarix.libs.ads.core.infrastructure.device

import android.os.Build
import java.io.File

/**
 * Tells whether the device looks rooted: a test-keys build or an su binary in a usual place.
 */
object RootUtil {
    private val suPaths = listOf(
        "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su",
        "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/data/local/su"
    )

    /**
     * A null Build.TAGS counts as no match, and any() stops at the first su path that exists.
     */
    val isDeviceRooted: Boolean
        get() = Build.TAGS?.contains("test-keys") == true || suPaths.any { File(it).exists() }
}
