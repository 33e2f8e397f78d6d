/*
 * Conversion helpers: maps the public GDPRConsent enum onto the internal one, turning NOT_SET into
 * UNKNOWN and keeping the other three names, and turns a Boolean into 1 or 0 for the analytics
 * map.
 */
package com.brirarix.libs.ads.core.domain.regulations

internal fun com.brirarix.ads.GDPRConsent.toInternal(): com.brirarix.libs.ads.core.domain.regulations.GDPRConsent {
    return when (this) {
        com.brirarix.ads.GDPRConsent.NOT_SET -> com.brirarix.libs.ads.core.domain.regulations.GDPRConsent.UNKNOWN
        com.brirarix.ads.GDPRConsent.NOT_APPLICABLE -> com.brirarix.libs.ads.core.domain.regulations.GDPRConsent.NOT_APPLICABLE
        com.brirarix.ads.GDPRConsent.GRANTED -> com.brirarix.libs.ads.core.domain.regulations.GDPRConsent.GRANTED
        com.brirarix.ads.GDPRConsent.NOT_GRANTED -> com.brirarix.libs.ads.core.domain.regulations.GDPRConsent.NOT_GRANTED
    }
}


internal fun Boolean.toInt(): Int {
    return if (this) 1 else 0
}
