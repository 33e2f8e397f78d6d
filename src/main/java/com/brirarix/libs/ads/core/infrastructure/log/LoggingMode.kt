/*
 * Names two logging modes, CONSOLE and DEVICE, with no extra data.
 */
package com.brirarix.libs.ads.core.infrastructure.log

enum class LoggingMode {
    CONSOLE, DEVICE
}
