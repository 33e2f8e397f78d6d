/*
 * The constant's name is written as the record header's platform value.
 */
package com.localytics.android

/**
 * The store platform the app runs on; written into each Topaz record's header.
 */
enum class SupportedPlatforms {
    GOOGLE,
    AMAZON,
}
