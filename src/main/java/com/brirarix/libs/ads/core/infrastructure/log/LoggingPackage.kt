/*
 * Labels log output by subsystem, each constant carrying an emoji string written as UTF-16
 * escapes; CACHE and RE_CACHE hold the same one, so the emoji alone cannot tell them apart.
 */
package com.brirarix.libs.ads.core.infrastructure.log

enum class LoggingPackage(val emoji: String) {
    CACHE("\ud83d\udce5"),
    RE_CACHE("\ud83d\udce5"),
    EXCHANGE("\u2696\ufe0f"),
    ANALYTICS("\ud83d\udcc8"),
    SETUP("\ud83d\udd27"),
    DOMAIN("\ud83c\udfe0"),
    AD_NET("\ud83d\uddbc\ufe0f"),
    OTHER("\u2049\ufe0f"),
    NETWORK("\ud83c\udf10"),
    DISPLAY("\ud83d\udda5"),
    SUPPORT_SERVICES("\ud83c\udfd7"),
    CONFIG("\u2699\ufe0f"),
    DEVICE_INFO_SERVICE("\u2139\ufe0f"),
    CONTROLLER("\ud83c\udf9b"),
    POLICIES("\ud83d\udc6e"),
    NOTIFIER("\u2709\ufe0f")
}
