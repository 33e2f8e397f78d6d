/*
 * Battery states with integer codes 1 to 4, and the default code of 1 matches Unknown.
 */
package com.brirarix.libs.ads.core.infrastructure.device.battery

enum class BatteryStatus(val value: Int = 1) {
    Unknown(1),
    Unplugged(2),
    Charging(3),
    Full(4)
}
