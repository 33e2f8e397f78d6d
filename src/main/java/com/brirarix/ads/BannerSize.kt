/*
 * Each constant stores its width first and then its height.
 */
package com.brirarix.ads

/**
 * Standard banner sizes in dp: 320x50, 468x60 and 728x90.
 */
enum class BannerSize(val width: Int, val height: Int) {
    SMALL(320, 50),
    MEDIUM(468, 60),
    LARGE(728, 90)
}
