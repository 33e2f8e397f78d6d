/*
 * Adapter for an ad network that loads and shows ads only through the bidding path. cacheBid
 * builds a Renderer from the bid payload with RendererFactory, stores it by AdType and routes its
 * load callbacks into a Single. showBid and showBannerBid later fetch that renderer and forward
 * its display callbacks into an Observable. Listeners reach the current subscriber through emitter
 * maps keyed by AdType. initWithProviderConfig must run first, because it sets the context that
 * renderers and banner views use.
 */
package com.brirarix.libs.ads.core.generic

import android.content.Context
import androidx.annotation.Keep
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.auctions.BannerShowBidParams
import com.brirarix.libs.ads.core.domain.auctions.CacheBidParams
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingLogger
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingProviderService
import com.brirarix.libs.ads.core.domain.banner.Banner
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultProviderFail
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultSuccess
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.domain.providers.InitializationResult
import com.brirarix.libs.ads.core.domain.providers.InitializationResultSuccess
import com.brirarix.libs.ads.core.domain.providers.ProviderService
import com.brirarix.libs.ads.core.domain.regulations.GDPRConsent
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentReader
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.renderer.Renderer
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.Single
import io.reactivex.SingleEmitter

@Keep
class GenericProvider(internal val rendererFactory: RendererFactory = RendererFactory()) : ProviderService,
    RealTimeBiddingProviderService {
    override val providerId: String
        get() = GenericProvider.providerId

    override val version: String = "9.0.0"

    private val log = Logger(GenericProvider::class, LoggingPackage.AD_NET)

    internal lateinit var context: Context
    /**
     * Holds one renderer per AdType. A new cacheBid for the same type replaces the old one, so
     * hasBidCache, showBid and showBannerBid only ever see the latest renderer.
     */
    internal var renderers = mutableMapOf<AdType, Renderer>()

    /**
     * Listeners look up the emitter here when they fire, rather than keeping their own reference.
     * A later cacheBid or show for the same type therefore sends any callbacks from an older
     * renderer to the newer subscriber.
     */
    internal val cacheEmitters = mutableMapOf<AdType, SingleEmitter<AdCacheResult>>()
    internal val showEmitters = mutableMapOf<AdType, ObservableEmitter<AdShowEvent>>()

    /**
     * Returns false when cacheBid has never run for this type, and also while the renderer is
     * still loading.
     */
    override fun hasBidCache(adType: AdType) = renderers[adType]?.hasLoaded() ?: false

    override fun cacheBid(cacheBidParams: CacheBidParams): Single<AdCacheResult> {
        return Single.create<AdCacheResult> { emitter: SingleEmitter<AdCacheResult> ->
            // Create a renderer and attach adListeners to the instance.
            // This is the networks way of communicating to BriraRix about ad specific events
            // that can happen while loading an ad from them.
            val mediaType = Renderer.MediaType.from(cacheBidParams.mediaType, cacheBidParams.adType.toString())
            // context is lateinit. If initWithProviderConfig has not run, reading it throws inside
            // Single.create, and the Single fails with that error instead of emitting an
            // AdCacheResult.
            with(rendererFactory.create(cacheBidParams.payload, mediaType, context)) {
                renderers[cacheBidParams.adType] = this
                setOnAdLoadedListener {
                    cacheEmitters[cacheBidParams.adType]?.onSuccess(AdCacheResultSuccess())
                }
                setOnAdLoadFailedListener {
                    // A load failure still completes the Single through onSuccess, carrying
                    // AdCacheResultProviderFail. Callers therefore get a fail result value, not an
                    // Rx error.
                    cacheEmitters[cacheBidParams.adType]?.onSuccess(
                        AdCacheResultProviderFail(
                            reason = it.localizedMessage ?: "Cache failed due to unknown cause"
                        )
                    )
                }
                // The emitter is registered before load() starts, so a load callback that fires
                // synchronously still finds its subscriber.
                cacheEmitters[cacheBidParams.adType] = emitter
                load()
            }
        }
    }

    override fun showBid(adType: AdType, location: String) = Observable.create<AdShowEvent> {
        val renderer = renderers[adType]
        // If cacheBid has not run, the subscriber gets exactly one viewError and then completion.
        if (renderer == null) {
            it.onNext(AdShowEvent.viewError("Cache was not called before show"))
            it.onComplete()
        } else {
            renderer.setOnAdShowStartedListener {
                showEmitters[adType]?.onNext(AdShowEvent.viewStarted())
            }
            renderer.setOnAdShowFailedListener {
                showEmitters[adType]?.onNext(AdShowEvent.viewError(it.localizedMessage ?: "Ad show failed due to unknown cause"))
                showEmitters[adType]?.onComplete()
            }
            renderer.setOnAdClickedListener {
                showEmitters[adType]?.onNext(AdShowEvent.viewClicked())
            }
            // rewarded is one flag shared by every ad type. It is set here and read in the close
            // listener. For example, a rewarded video that completes and then closes emits
            // videoRewarded, viewClosed and completion. One closed before completing emits
            // videoNotRewarded instead.
            renderer.setOnAdCompletedListener {
                rewarded = true
            }
            renderer.setOnAdClosedListener {
                if (adType == AdType.REWARDED_VIDEO) {
                    showEmitters[adType]?.onNext(if (rewarded) AdShowEvent.videoRewarded() else AdShowEvent.videoNotRewarded())
                }
                showEmitters[adType]?.onNext(AdShowEvent.viewClosed())
                showEmitters[adType]?.onComplete()
                // Clears the flag so that the next show starts out unrewarded.
                rewarded = false
            }
            // The emitter is stored before show(), so a start or failure callback fired during
            // show() reaches this subscriber.
            showEmitters[adType] = it
            renderer.show()
        }
    }

    internal var rewarded = false

    /**
     * Only cacheBid can load an ad, so this returns an immediate fail result without touching any
     * renderer.
     */
    override fun cache(adType: AdType, placementId: String): Single<AdCacheResult> = Single.just<AdCacheResult>(
        AdCacheResultProviderFail(
            reason = "Cant cache with this method"
        )
    )

    override fun show(adType: AdType, placementId: String, location: String): Observable<AdShowEvent>
            = Observable.just(AdShowEvent.viewError("This method should not be called, call showBid instead"))

    // Just give up on showing this ad.
    override fun showBanner(placementId: String, location: String,
                            container: Banner) = Observable.just<AdShowEvent>(AdShowEvent.viewError("This method should not be called, call showBannerBid instead"))

    override fun showBannerBid(bannerShowBidParams: BannerShowBidParams) = Observable.create<AdShowEvent> {
        val renderer = renderers[AdType.BANNER]
        if (renderer == null) {
            it.onNext(AdShowEvent.viewError("Cache was not called before show"))
            it.onComplete()
        } else {
            // Banner events come from GenericBanner, which receives this emitter directly. The map
            // entry lets later Banner lookups reach the same subscriber.
            showEmitters[AdType.BANNER] = it
            bannerShowBidParams.banner.addBannerView(GenericBanner(context, it, renderer))
        }
    }

    /**
     * Always false, because the non-bid cache path never stores anything.
     */
    override fun hasCache(adType: AdType, placementId: String) = false

    override fun initWithProviderConfig(context: Context, adsConfig: AdsConfig,
                                        realTimeBiddingLogger: RealTimeBiddingLogger,
                                        regulationConsentReader: RegulationConsentReader,
                                        sessionService: SessionService): Single<InitializationResult> {
        return Single.create<InitializationResult> {
            this.context = context
            // isInitialized reads this flag, which turns true in the same step that sets context.
            initialized = true
            it.onSuccess(InitializationResultSuccess())
        }
    }

    /**
     * The status argument is ignored, and consent state is left unchanged.
     */
    override fun setUserCantGiveGDPRConsent(status: Boolean) {
    }
    override fun setHasGDPRConsent(status: Boolean) {
        // Maps the boolean onto GDPRConsent. The value stays UNKNOWN until the first call.
        gdprConsent = if (status) GDPRConsent.GRANTED else GDPRConsent.NOT_GRANTED
    }

    private var gdprConsentValue: GDPRConsent = GDPRConsent.UNKNOWN
    override var gdprConsent: GDPRConsent
        set(value) {
            gdprConsentValue = value
            log.debug("Setting GDPR consent to: $value")
        }
        get() = gdprConsentValue

    private var initialized = false
    override val isInitialized: Boolean
        get() = initialized

    companion object {
        /**
         * The instance providerId delegates to this, so both report "generic".
         */
        val providerId: String
            get() = "generic"
    }
}
