/*
 * Sink for leveled messages; each implementation decides how to filter by level.
 */
package com.brirarix.renderer.domain

interface Logger {
    fun log(logLevel: LogLevel, message: String)
}
