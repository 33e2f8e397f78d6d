/*
 * Seven log severities, from NONE through CRITICAL, numbered zero to six.
 */
package com.brirarix.libs.ads.core.domain.configuration

import androidx.annotation.Keep

@Keep
enum class LogLevel(level: Int) {
    NONE(0),
    TRACE(1),
    DEBUG(2),
    INFO(3),
    WARNING(4),
    ERROR(5),
    CRITICAL(6)
}
