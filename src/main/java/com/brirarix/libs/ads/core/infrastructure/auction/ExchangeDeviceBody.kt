/*
 * Bundles device, network, hardware, battery and usage values into one immutable record. Every
 * property is non-null, so a caller must supply each one when building it. As a data class, it
 * also gets value equality and copy.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming this class and its properties, so any lookup
 * by name still finds them.
 */
@Keep
data class ExchangeDeviceBody (
    val userAgent: String,
    val geoLocation: ExchangeGeoLocationBody,
    val ipv4: String,
    val deviceType: String,
    val deviceModel: String,
    val freshInstall: Boolean,
    val activationDate: String,
    val sessionCount: Long,
    val daysActive: Long,
    val make: String,
    val model: String,
    val os: String,
    val osVersion: String,
    val hardwareVersion: String,
    val screenWidthPixels: Long,
    val screenHeightPixels: Long,
    val language: String,
    val carrier: String,
    val connectionType: String,
    val idForAdvertiser: String,
    val isJailBroken: Boolean,
    val availableProcessors: Int,
    val availableMemoryInMb: Long,
    val totalMemoryInMb: Long,
    val lowMemoryThresholdInMb: Long,
    val batteryPercent: Float,
    val batteryStatus: Int,
    val webviewPackageVersion: String,
    val timezone: String,
    val appSetId: String
)
