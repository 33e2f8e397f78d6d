/*
 * Each method passes the tag and message unchanged to android.util.Log at the same level;
 * InternalLogger uses this class as its Output.
 */
package com.brirarix.libs.ads.core.infrastructure.log

import android.util.Log

/**
 * Writes log lines to Logcat.
 */
class AdsLog : Output {
    override fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    override fun e(tag: String, message: String) {
        Log.e(tag, message)
    }

    override fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    override fun w(tag: String, message: String) {
        Log.w(tag, message)
    }
}
