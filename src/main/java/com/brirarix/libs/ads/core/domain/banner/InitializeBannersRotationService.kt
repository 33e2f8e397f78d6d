package com.brirarix.libs.ads.core.domain.banner

import io.reactivex.Completable

/**
 * This class is responsible for starting the banner service that controls the rotation of banners
 */
class InitializeBannersRotationService(
    private val bannersRotationService: BannerRotationService
) {

    /**
     * start() runs each time the Completable is subscribed, not when invoke is called. A throw
     * from start() reaches the subscriber as an error.
     */
    operator fun invoke(): Completable {
        return Completable.fromCallable {
            bannersRotationService.start()
        }
    }
}
