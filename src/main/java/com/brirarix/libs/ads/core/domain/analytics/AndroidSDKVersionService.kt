/*
 * Reports a fixed SDK version string, sent as sdkVersion in analytics.
 */
package com.brirarix.libs.ads.core.domain.analytics

class AndroidSDKVersionService : SDKVersionService {
    override fun get() = "9.0.0"
}
