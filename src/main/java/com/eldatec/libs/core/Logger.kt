/*
 * Sends debug and warning messages to android.util.Log. tagOf derives each tag, and debug messages
 * are formatted printf-style with their arguments.
 */
package com.eldatec.libs.core

import android.util.Log

/**
 * Log of the eldatec libraries, through android.util.Log. The tag is the given String,
 * the simple name of a given Class, or the simple name of the caller's class.
 */
object Logger {

    @JvmStatic
    fun log(tag: Any, msg: String?, vararg args: Any?) {
        // A Throwable becomes the stack trace only when it is the last argument, but every
        // Throwable is dropped from the format arguments. For example, log(x, "%s", 3, e) formats
        // with 3 and attaches e.
        val throwable = args.lastOrNull() as? Throwable
        Log.d(tagOf(tag), format(msg, args.filter { it !is Throwable }), throwable)
    }

    @JvmStatic
    fun warn(tag: Any, t: Throwable) {
        Log.w(tagOf(tag), t)
    }

    @JvmStatic
    fun warn(tag: Any, msg: String?) {
        Log.w(tagOf(tag), msg.toString())
    }

    @JvmStatic
    fun warn(tag: Any, msg: String, t: Throwable) {
        Log.w(tagOf(tag), msg, t)
    }

    private fun tagOf(tag: Any): String = when (tag) {
        is String -> tag
        is Class<*> -> tag.simpleName
        else -> tag.javaClass.simpleName
    }

    private fun format(msg: String?, args: List<Any?>): String {
        // A null message logs as "null", and a bad format string falls back to the raw message.
        if (msg == null || args.isEmpty()) return msg.toString()
        return try {
            String.format(msg, *args.toTypedArray())
        } catch (e: java.util.IllegalFormatException) {
            msg
        }
    }
}
