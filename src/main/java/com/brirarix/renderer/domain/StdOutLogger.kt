/*
 * Logger that writes to Android's Log and drops messages more verbose than its configured level.
 */
package com.brirarix.renderer.domain

import android.util.Log

class StdOutLogger(val level: LogLevel) : Logger {
    override fun log(logLevel: LogLevel, message: String) {
        // This compares enum order. With level INFO, ERROR and INFO pass, but WARNING and DEBUG
        // are dropped.
        if (logLevel <= level) {
            val msg = "[$logLevel]: $message"
            // SILENT passes the filter but hits the empty branch, so it never prints. The tag is
            // this logger's own class.
            when (logLevel) {
                LogLevel.ERROR -> Log.e(kClass.toString(), msg)
                LogLevel.WARNING -> Log.w(kClass.toString(), msg)
                LogLevel.INFO -> Log.i(kClass.toString(), msg)
                LogLevel.DEBUG -> Log.d(kClass.toString(), msg)
                else -> {}
            }
        }
    }
}
