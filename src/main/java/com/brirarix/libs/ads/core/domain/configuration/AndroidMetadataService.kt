package com.brirarix.libs.ads.core.domain.configuration

import android.content.Context
import android.content.pm.PackageManager

/**
 * This service extract the keys and values from the android manifest.
 */
class AndroidMetadataService(context: Context) : MetadataService {
    /**
     * Read once at construction; every lookup reuses this Bundle.
     */
    private val metaData = context.packageManager
        .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData

    override fun getValueFromKey(key: String): Any? {
        // Null when the key is absent or the app has no meta-data at all.
        return metaData?.get(key)
    }
}
