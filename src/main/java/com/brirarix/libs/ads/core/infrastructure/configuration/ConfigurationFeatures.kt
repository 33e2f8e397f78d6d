/*
 * Gson-parsed feature switches from the configuration JSON.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

data class ConfigurationFeatures(
        @SerializedName("battery_info_tracking")
        val batteryInfoTracking: BatteryInfoTracking?
) {
    /**
     * True whenever the battery_info_tracking object was present; its contents are not checked.
     */
    val batteryInfoTrackingActive: Boolean
        get() = batteryInfoTracking != null
}
