/*
 * Holds compile-time defaults shared across the ad library: waterfall positions, timeouts, retry
 * counts, hosts, misc messages, and exchange codes for GDPR and COPPA. Units are carried in each
 * name, and types mix Int and Long, so callers must match the declared type when combining them.
 */
package com.brirarix.libs.ads.core.domain

internal class Constants {

    companion object {

        // GENERAL
        const val EMPTY_ID = ""
        const val FIRST_WATERFALL_VALID_POSITION = 0
        /**
         * Set to -1 so it sits below the first valid position 0 and can never equal a real
         * waterfall index.
         */
        const val WATERFALL_NO_LAST_VISITED_POSITION = -1
        /**
         * Written as seconds times 1000, so 5 * 1000 is 5000 ms, or 5 seconds.
         */
        const val BANNER_AUCTION_WAIT_TIMEOUT_IN_MILLIS = 5 * 1000
        const val BANNER_RESET_ROTATION_DELAY_IN_MILLIS = 10 * 1000

        // CONFIGURATION DEFAULTS
        const val DEFAULT_TIMEOUT_IN_MILLIS = 60 * 1000
        const val DEFAULT_MAX_INTERSTITIALS_IMPRESSIONS_PER_SESSION = 100
        const val DEFAULT_BANNER_RELOAD_TIME_IN_MILLIS = 30 * 1000
        const val DEFAULT_MIN_TIME_BETWEEN_OPPORTUNITIES_IN_MILLIS = 5 * 1000L
        /**
         * 30 * 60 * 1000 gives 1,800,000 ms, 30 minutes, which still fits in Int.
         */
        const val DEFAULT_AUCTION_EXPIRATION_IN_MILLISECONDS = 30 * 60 * 1000
        /**
         * Declared Long, unlike the Int banner timeouts above: 1 * 60 * 1000L is 60,000 ms.
         */
        const val BANNER_TIMEOUT_WITH_MAX = 1 * 60 * 1000L
        const val DEFAULT_AUCTION_MAX_RETRY_ATTEMPTS = 2L

        // HTTP
        const val DEFAULT_HTTP_TIMEOUT_IN_MILLIS = 60 * 1000L
        const val MIN_INTERVAL_BETWEEN_VIEW_REQUESTS_IN_MILLIS = 5000

        // HOSTS
        const val DEFAULT_EXCHANGE_HOST = "exchange.adsdk.example:443"
        const val DEFAULT_CADS_HOST = "cads.adsdk.example:443"
        const val DEFAULT_CADS_MAX_RETRIES = 2
        /**
         * The jitter bounds 0.9 and 1.1 lie 0.1 on each side of 1.0.
         */
        const val DEFAULT_CADS_RETRY_JITTER_FROM = 0.9
        const val DEFAULT_CADS_RETRY_JITTER_UNTIL = 1.1

        // CONFIG RELOADER
        const val DEFAULT_CONFIGURATION_RELOAD_IN_SECONDS = 10 * 60

        // AD PROVIDERS AND PROVIDER CACHE
        const val DEFAULT_CACHE_MAX_RETRIES = 0
        const val DEFAULT_MAX_VIEW_CLOSE_WAIT_INTERSTITIAL_IN_MILLIS = 60 * 1000L
        const val DEFAULT_MAX_VIEW_CLOSE_WAIT_VIDEO_IN_MILLIS = 2 * 60 * 1000L
        /**
         * Negative, unlike the interstitial wait of 60,000 ms and the video wait of 120,000 ms.
         */
        const val DEFAULT_MAX_VIEW_CLOSE_WAIT_BANNER_IN_MILLIS = -1L
        const val DEFAULT_PROVIDER_INITIALIZATION_MAX_PARALLELIZATION = 1
        const val DEFAULT_INIT_TIMEOUT_IN_MS = 5 * 1000
        const val PROVIDER_TIMEOUT_REASON = "providerTimeout"
        const val DEFAULT_APP_SET_ID_GET_RETRIES = 2

        // MISC
        const val LOGCAT_MAX_CHARS = 4000
        const val BUILD_NUMBER_DEFAULT_VALUE = 0
        const val DEFAULT_SDK_PROVIDER = "brirarix"
        const val NO_WEBVIEW_PACKAGE_INSTALLED_MESSAGE = "NO_WEBVIEW_PACKAGE_INSTALLED"
        const val CANNOT_OBTAIN_WEBVIEW_PACKAGE_MESSAGE = "CANNOT_OBTAIN_WEBVIEW_PACKAGE"

        // EXCHANGE
        const val EXCHANGE_GDPR_UNKNOWN_VALUE = 1
        /**
         * The four GDPR codes run 1 to 4 and are unique Ints.
         */
        const val EXCHANGE_GDPR_NOT_APPLICABLE_VALUE = 2
        const val EXCHANGE_GDPR_GRANTED_VALUE = 3
        const val EXCHANGE_GDPR_NOT_GRANTED_VALUE = 4
        /**
         * COPPA states are String values, unlike the Int GDPR codes above.
         */
        const val EXCHANGE_COPPA_NOT_APPLICABLE = "COPPA_NOT_APPLICABLE"
        const val EXCHANGE_COPPA_CHILD_TREATMENT_TRUE = "COPPA_CHILD_TREATMENT_TRUE"
        const val EXCHANGE_COPPA_CHILD_TREATMENT_FALSE = "COPPA_CHILD_TREATMENT_FALSE"
        const val EXCHANGE_COPPA_UNKNOWN = "COPPA_UNKNOWN"
    }
}
