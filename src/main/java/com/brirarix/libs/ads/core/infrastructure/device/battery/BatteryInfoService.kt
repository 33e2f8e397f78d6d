/*
 * Keeps the shared repository's battery snapshot current by listening for battery-change
 * broadcasts between start and stop. start registers this receiver once, and each matching
 * broadcast becomes a percentage and a status that are written to the repository. stop resets the
 * snapshot to -1 percent and Unknown before unregistering. Readers go through batteryInfo, which
 * always reads the repository, so after stop they see the reset value.
 */
package com.brirarix.libs.ads.core.infrastructure.device.battery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage

class BatteryInfoService(
    private val context: Context,
    private val batteryInfoRepository: BatteryInfoRepository
): BroadcastReceiver() {

    /**
     * Guards against registering twice and against unregistering a receiver that is not
     * registered, which Android rejects with IllegalArgumentException.
     */
    private var registered = false

    private val logger = Logger(BatteryInfoService::class, LoggingPackage.DEVICE_INFO_SERVICE)

    val batteryInfo get() = batteryInfoRepository.batteryInfo

    fun start() {
        if (registered) return

        logger.debug("Start listening to battery changes")

        val filter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        context.registerReceiver(this, filter)
        registered = true
    }

    fun stop() {
        if (!registered) return

        logger.debug("Stop listening to battery changes")
        batteryInfoRepository.batteryInfo = BatteryInfo(-1f, BatteryStatus.Unknown)

        context.unregisterReceiver(this)
        registered = false
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent, a null action or any other action leaves the stored snapshot unchanged.
        val action = intent?.action ?: return
        if (action != Intent.ACTION_BATTERY_CHANGED) return

        val percent = calculateBatteryChargeLevelPercent(intent)
        val status = calculateBatteryStatus(intent)

        batteryInfoRepository.batteryInfo = BatteryInfo(percent, status)
    }

    private fun calculateBatteryStatus(intent: Intent): BatteryStatus {
        // DISCHARGING and NOT_CHARGING both map to Unplugged, and a missing extra reads as -1,
        // which falls through to Unknown.
        return when (intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
            BatteryManager.BATTERY_STATUS_CHARGING -> BatteryStatus.Charging
            BatteryManager.BATTERY_STATUS_DISCHARGING,
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> BatteryStatus.Unplugged
            BatteryManager.BATTERY_STATUS_FULL -> BatteryStatus.Full
            else -> BatteryStatus.Unknown
        }
    }

    private fun calculateBatteryChargeLevelPercent(intent: Intent): Float {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

        // Multiplying before dividing keeps precision; for example, level 45 on scale 100 gives
        // 4500 / 100 = 45.0, and level 3 on scale 5 gives 300 / 5 = 60.0.
        return (level * 100).toFloat() / scale
    }
}
