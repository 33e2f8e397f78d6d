/*
 * Lists the screen orientations, each carrying a string value, with Invalid as a separate sentinel
 * entry.
 */
package com.brirarix.libs.ads.core.domain

enum class Orientation(val orientation: String) {
    Portrait("portrait"),
    Landscape("landscape"),
    Invalid("ORIENTATION_INVALID")
}
