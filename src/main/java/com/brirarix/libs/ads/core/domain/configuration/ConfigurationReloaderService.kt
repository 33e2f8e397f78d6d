/*
 * Contract with two calls that take an AdsBuilder: start returns nothing, while
 * evaluateReloadPolicy returns a Completable that either completes or fails.
 */
package com.brirarix.libs.ads.core.domain.configuration

import com.brirarix.libs.ads.core.delivery.AdsBuilder
import io.reactivex.Completable

interface ConfigurationReloaderService {
    fun start(builder: AdsBuilder)
    fun evaluateReloadPolicy(builder: AdsBuilder): Completable
}
