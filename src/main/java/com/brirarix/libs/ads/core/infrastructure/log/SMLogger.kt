/*
 * Defines the six-level logging contract that Logger implements, from trace up to critical.
 */
package com.brirarix.libs.ads.core.infrastructure.log

interface SMLogger {
    /**
     * Unlike debug, info and warning, trace has no default payload, so callers must always pass a
     * map.
     */
    fun trace(
        message: String,
        payload: Map<String, Any?>
    )

    fun debug(
        message: String,
        payload: Map<String, Any?> = emptyMap()
    )

    fun info(
        message: String,
        payload: Map<String, Any?> = emptyMap()
    )

    fun warning(
        message: String,
        payload: Map<String, Any?> = emptyMap()
    )

    /**
     * Both error and critical require a payload map and a Throwable, neither with a default.
     */
    fun error(
        message: String,
        payload: Map<String, Any?>,
        error: Throwable
    )

    fun critical(
        message: String,
        payload: Map<String, Any?>,
        error: Throwable
    )
}
