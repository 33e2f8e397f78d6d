/*
 * Immutable snapshot that pairs a battery charge percentage with its charging status.
 */
package com.brirarix.libs.ads.core.infrastructure.device.battery

data class BatteryInfo(
    val percent: Float,
    val status: BatteryStatus
)
