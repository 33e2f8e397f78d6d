/*
 * Maps each network kind to a wire string through toString and to an integer tracking value
 * through its ordinal.
 */
package com.brirarix.libs.ads.core.infrastructure.device

/**
 * connectionType is the string sent for each constant; the tracking value is its ordinal.
 */
enum class DeviceConnectionType(private val connectionType: String) {
    /**
     * The ordinals are Invalid 0, Wifi 1, Cellular 2 and Ethernet 3, so reordering the constants
     * changes the tracking values.
     */
    InvalidConnectionType("INVALID_CONNECTION_TYPE"),
    WifiConnectionType("WIFI_CONNECTION_TYPE"),
    CellularConnectionType("CELLULAR_CONNECTION_TYPE"),
    EthernetConnectionType("ETHERNET_CONNECTION_TYPE");

    override fun toString(): String = connectionType

    fun toTrackingValue(): Int = ordinal
}
