/*
 * Id source; DefaultIdForAdvertisingService fills it from Play services and from stored random
 * UUIDs.
 */
package com.brirarix.libs.ads.core.infrastructure.device

/**
 * The device's ids. Reads may block, so they are made off the main thread; null means unknown.
 */
interface IdForAdvertisingService {
    val idfa: String?
    val brirarixId: String?
    val appSetId: String?
}
