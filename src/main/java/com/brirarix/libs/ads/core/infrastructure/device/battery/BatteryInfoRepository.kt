/*
 * Holds the latest battery snapshot, which starts at -1 percent with Unknown status until a
 * broadcast arrives.
 */
package com.brirarix.libs.ads.core.infrastructure.device.battery

class BatteryInfoRepository {
    var batteryInfo = BatteryInfo(-1f, BatteryStatus.Unknown)
}
