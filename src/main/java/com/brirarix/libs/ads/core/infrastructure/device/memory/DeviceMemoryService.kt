/*
 * Reports available, total and threshold memory in megabytes, reading it from the system activity
 * manager at most once per expiration window. A single-entry Guava loading cache under one fixed
 * key holds the last reading. get loads a fresh reading on first use or after the entry expires,
 * and otherwise returns the cached one.
 */
package com.brirarix.libs.ads.core.infrastructure.device.memory

import android.app.ActivityManager
import android.content.Context
import com.google.common.cache.CacheBuilder
import com.google.common.cache.CacheLoader
import com.google.common.cache.LoadingCache
import com.brirarix.libs.ads.core.infrastructure.device.DeviceMemory
import java.util.concurrent.TimeUnit

class DeviceMemoryService(
    private val context: Context,
    memoryExpirationInSeconds: Long = minimumElapsedTimeBetweenMemoryInfoUpdatesInSeconds
) {

    companion object {

        // IMPORTANT NOTE: The unit of conversion used is Megabyte (MB)
        const val unitConversionFactor = 1048576L

        // By default, memory information is refreshed no more than once per minute.
        const val minimumElapsedTimeBetweenMemoryInfoUpdatesInSeconds: Long = 60
    }

    /**
     * expireAfterWrite makes a reading stale a fixed time after it was loaded, however often it is
     * read, and a maximum size of 1 is enough for the single key that get uses.
     */
    private val deviceMemory: LoadingCache<String, DeviceMemory> = CacheBuilder
        .newBuilder()
        .expireAfterWrite(memoryExpirationInSeconds, TimeUnit.SECONDS)
        .maximumSize(1)
        .build(object : CacheLoader<String, DeviceMemory>() {
            override fun load(key: String): DeviceMemory = getMemoryInformation()
        })

    /**
     * On a miss, Guava runs the loader on the calling thread and makes other callers for the same
     * key wait for that load.
     */
    fun get(): DeviceMemory = deviceMemory["device_memory"]

    private fun getMemoryInformation(): DeviceMemory {
        val memory = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
        activityManager?.getMemoryInfo(memory)

        // Integer division truncates; for example, 3,221,225,472 bytes available becomes 3072 MB.
        return DeviceMemory(
            memory.availMem / unitConversionFactor,
            memory.totalMem / unitConversionFactor,
            memory.threshold / unitConversionFactor
        )
    }
}
