/*
 * Decides once whether verbose logging is on by reading one metadata key and comparing it with a
 * fixed constant.
 */
package com.brirarix.libs.ads.core.infrastructure.log

import com.brirarix.libs.ads.core.domain.configuration.MetadataService

class LoggingLevelResolver(
    metadataService: MetadataService
) {
    /**
     * Lazy, so the metadata lookup runs on first read only; any value other than exactly
     * "verbose", null included, yields false.
     */
    val isVerboseLogging: Boolean by lazy {
        val loggingLevel = metadataService.getValueFromKey(METADATA_LOGGING_LEVEL)
        loggingLevel == METADATA_LOGGING_LEVEL_VERBOSE
    }

    companion object {
        private const val METADATA_LOGGING_LEVEL =
            "com.brirarix.libs.ads.loggingLevel"
        private const val METADATA_LOGGING_LEVEL_VERBOSE = "verbose"
    }
}
