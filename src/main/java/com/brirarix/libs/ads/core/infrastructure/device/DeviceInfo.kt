/*
 * Bundles device, network, app, locale and battery attributes into one value object. Orientation
 * is the only property that can be reassigned after construction; every other property is fixed
 * once the object is built.
 */
package com.brirarix.libs.ads.core.infrastructure.device

import com.brirarix.libs.ads.core.domain.Orientation
import com.brirarix.libs.ads.core.domain.auctions.GeoLocation
import com.brirarix.libs.ads.core.domain.auctions.Platform
import com.brirarix.libs.ads.core.infrastructure.device.battery.BatteryInfo
import java.util.TimeZone

/**
 * As a data class, equals, hashCode and copy() use every listed property, so two instances that
 * differ only in orientation or batteryInfo compare unequal. buildVersion is the only nullable
 * property.
 */
data class DeviceInfo(
    val brirarixId: String,
    val userAgent: String,
    val geoLocationInfo: GeoLocation,
    val ipv4: String,
    val deviceType: DeviceType,
    val make: String,
    val model: String,
    val os: Platform,
    var orientation: Orientation,
    val osVersion: String,
    val hardwareVersion: String,
    val screenWidthPixels: Long,
    val screenHeightPixels: Long,
    val language: String,
    val carrier: String,
    val deviceConnectionType: DeviceConnectionType,
    val idForAdvertiser: String,
    val sdkVersion: String,
    val bundleId: String,
    val appVersion: String,
    val buildVersion: Int?,
    val timeZone: TimeZone,
    val isRooted: Boolean,
    val availableProcessors: Int,
    val deviceMemory: DeviceMemory,
    val webViewPackageVersion: String,
    val batteryInfo: BatteryInfo,
    val appSetId: String
)
