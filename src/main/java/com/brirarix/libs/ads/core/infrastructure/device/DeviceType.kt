/*
 * Phone or tablet classification. Because toString returns the sent string, string templates emit
 * PHONE_DEVICE_TYPE rather than the constant name.
 */
package com.brirarix.libs.ads.core.infrastructure.device

/**
 * deviceType is the string sent for each constant.
 */
enum class DeviceType(private val deviceType: String) {
    InvalidDeviceType("INVALID_DEVICE_TYPE"),
    PhoneDeviceType("PHONE_DEVICE_TYPE"),
    TabletDeviceType("TABLET_DEVICE_TYPE");

    override fun toString(): String = deviceType
}
