/*
 * Holds a flat snapshot of device attributes for a bid request and builds it from a DeviceInfo.
 * The data class carries each value as a property, and its secondary constructor copies the values
 * across by position, flattening the nested memory figures into top-level fields.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.Orientation
import com.brirarix.libs.ads.core.infrastructure.device.DeviceConnectionType
import com.brirarix.libs.ads.core.infrastructure.device.DeviceInfo
import com.brirarix.libs.ads.core.infrastructure.device.DeviceType
import com.brirarix.libs.ads.core.infrastructure.device.battery.BatteryInfo
import java.util.TimeZone

/**
 * Parameter order matters because the secondary constructor passes its arguments by position.
 * Reordering or inserting a parameter here without matching it below would shift values between
 * fields of the same type, such as the many String fields.
 */
data class BidRequestDeviceInfo(
    val userAgent: String,
    val geoLocationInfo: GeoLocation,
    val ipv4: String,
    val deviceType: DeviceType,
    val make: String,
    val model: String,
    val os: Platform,
    val osVersion: String,
    val hardwareVersion: String,
    val orientation: Orientation,
    val screenWidthPixels: Long,
    val screenHeightPixels: Long,
    val language: String,
    val carrier: String,
    val deviceConnectionType: DeviceConnectionType,
    val idForAdvertiser: String,
    val isJailBroken: Boolean,
    val availableProcessors: Int,
    val availableMemoryInMb: Long,
    val totalMemoryInMb: Long,
    val lowMemoryThresholdInMb: Long,
    val batteryInfo: BatteryInfo,
    val webviewPackageVersion: String,
    val brirarixId: String,
    val appSetId: String,
    val deviceModel: String,
    val timezone: TimeZone
) {
    /**
     * isRooted fills isJailBroken, and deviceInfo.model is passed for both model and deviceModel,
     * so those two properties always hold the same value when built this way. The three memory
     * values are read from deviceInfo.deviceMemory.
     */
    constructor(deviceInfo: DeviceInfo) : this(
        deviceInfo.userAgent,
        deviceInfo.geoLocationInfo,
        deviceInfo.ipv4,
        deviceInfo.deviceType,
        deviceInfo.make,
        deviceInfo.model,
        deviceInfo.os,
        deviceInfo.osVersion,
        deviceInfo.hardwareVersion,
        deviceInfo.orientation,
        deviceInfo.screenWidthPixels,
        deviceInfo.screenHeightPixels,
        deviceInfo.language,
        deviceInfo.carrier,
        deviceInfo.deviceConnectionType,
        deviceInfo.idForAdvertiser,
        deviceInfo.isRooted,
        deviceInfo.availableProcessors,
        deviceInfo.deviceMemory.availableMemoryInMb,
        deviceInfo.deviceMemory.totalMemoryInMb,
        deviceInfo.deviceMemory.lowMemoryThresholdInMb,
        deviceInfo.batteryInfo,
        deviceInfo.webViewPackageVersion,
        deviceInfo.brirarixId,
        deviceInfo.appSetId,
        deviceInfo.model,
        deviceInfo.timeZone
    )
}
