/*
 * Holds a screen width and height, as returned by getScreenSize.
 */
package com.brirarix.renderer.domain.mraid

data class ScreenSize(
    val width: Int,
    val height: Int
)
