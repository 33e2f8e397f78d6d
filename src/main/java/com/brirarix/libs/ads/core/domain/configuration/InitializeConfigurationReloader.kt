/*
 * Starts the configuration reloader with the ads builder inside a Completable, so the start runs
 * only on subscription.
 */
package com.brirarix.libs.ads.core.domain.configuration

import com.brirarix.libs.ads.core.delivery.AdsBuilder

import io.reactivex.Completable

class InitializeConfigurationReloader(
        private val configurationReloaderService: ConfigurationReloaderService?,
        private val adsBuilder: AdsBuilder
) {
	operator fun invoke(): Completable = Completable.fromCallable {
		// When the service is null, start is skipped and the Completable still completes.
		configurationReloaderService?.start(adsBuilder)
	}
}
