package com.brirarix.libs.ads.core.infrastructure.device

/**
 * The device's memory figures, in megabytes.
 */
data class DeviceMemory(
    val availableMemoryInMb: Long,
    val totalMemoryInMb: Long,
    val lowMemoryThresholdInMb: Long
)
