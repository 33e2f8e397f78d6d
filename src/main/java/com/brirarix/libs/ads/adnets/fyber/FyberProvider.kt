/*
 * Implements ProviderService for Fyber Marketplace. initWithProviderConfig stores the context,
 * fails at once without an app id, writes consent, and completes when the SDK's init callback
 * reports its status. cache builds a FyberInterstitialListener through the dependency factory and
 * keeps it per ad type, and hasCache and show read it back. A show must therefore name the same
 * placement as the latest cache for that type. Banners are refused by cache and show but served
 * through showBanner, which hands a FyberBanner view to the caller's Banner.
 */
package com.brirarix.libs.ads.adnets.fyber

import android.content.Context
import androidx.annotation.Keep
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.fyber.inneractive.sdk.external.OnFyberMarketplaceInitializedListener
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.auctions.RealTimeBiddingLogger
import com.brirarix.libs.ads.core.domain.banner.Banner
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.providers.AdCacheResult
import com.brirarix.libs.ads.core.domain.providers.AdCacheResultProviderFail
import com.brirarix.libs.ads.core.domain.providers.AdShowEvent
import com.brirarix.libs.ads.core.domain.providers.InitializationResult
import com.brirarix.libs.ads.core.domain.providers.InitializationResultFail
import com.brirarix.libs.ads.core.domain.providers.InitializationResultSuccess
import com.brirarix.libs.ads.core.domain.providers.ProviderService
import com.brirarix.libs.ads.core.domain.regulations.CoppaStatus
import com.brirarix.libs.ads.core.domain.regulations.GDPRConsent
import com.brirarix.libs.ads.core.domain.regulations.RegulationConsentReader
import com.brirarix.libs.ads.core.domain.session.SessionService
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import io.reactivex.Observable
import io.reactivex.Single
import java.util.concurrent.ConcurrentHashMap

/**
 * The Fyber Marketplace adapter: waterfall interstitials and rewarded videos, one ad per type, and
 * banners through FyberBanner. Fyber takes consent before it is initialized, so consent is passed
 * on at once.
 */
@Keep
class FyberProvider(
  private val dependencyFactory: DependencyFactory = DependencyFactoryImpl()
) : ProviderService {

  override val providerId: String = "fyber"
  override val version: String = "7.8.4.9.0"

  private val log = Logger(FyberProvider::class, LoggingPackage.AD_NET)

  private lateinit var context: Context

  /**
   * The latest cache request per ad type; a new one replaces the old.
   */
  private val fullscreenAds: MutableMap<AdType, FyberInterstitialListener> = ConcurrentHashMap()

  override val isInitialized: Boolean
    get() = InneractiveAdManager.wasInitialized()

  /**
   * Every assignment reaches the SDK at once. UNKNOWN, or any value other than GRANTED and
   * NOT_GRANTED, clears the stored consent data.
   */
  override var gdprConsent: GDPRConsent = GDPRConsent.UNKNOWN
    set(value) {
      field = value
      when (value) {
        GDPRConsent.GRANTED -> InneractiveAdManager.setGdprConsent(true)
        GDPRConsent.NOT_GRANTED -> InneractiveAdManager.setGdprConsent(false)
        else -> InneractiveAdManager.clearGdprConsentData()
      }
    }

  /**
   * Fyber can only be told that the audience is a child; other statuses send nothing.
   */
  override var coppaStatus: CoppaStatus = CoppaStatus.UNKNOWN
    set(value) {
      field = value
      if (value == CoppaStatus.CHILD_TREATMENT_TRUE) {
        InneractiveAdManager.currentAudienceAppliesToCoppa()
      }
    }

  override fun setHasGDPRConsent(status: Boolean) {
    gdprConsent = if (status) GDPRConsent.GRANTED else GDPRConsent.NOT_GRANTED
  }

  override fun setUserCantGiveGDPRConsent(status: Boolean) {
    // Only true is acted on: it writes a refused consent to the SDK but leaves gdprConsent
    // unchanged. false sends nothing, so whatever was written before stays.
    if (status) {
      InneractiveAdManager.setGdprConsent(false)
    }
  }

  override fun initWithProviderConfig(
    context: Context,
    adsConfig: AdsConfig,
    realTimeBiddingLogger: RealTimeBiddingLogger,
    regulationConsentReader: RegulationConsentReader,
    sessionService: SessionService
  ): Single<InitializationResult> {
    return Single.create<InitializationResult> { emitter ->
      val config = adsConfig.providersConfiguration.fyberConfig
      log.debug("initWithProviderConfig", mapOf("type" to LogType.SETUP, "config" to config))
      // Kept for cache and showBanner, which build listeners and banner views with it.
      this.context = context

      // A missing Fyber config and an empty app id both end as a fail result rather than an error,
      // and the SDK is then not initialized.
      val appId = config?.appId ?: ""
      if (appId.isEmpty()) {
        emitter.onSuccess(InitializationResultFail("missing-app-id"))
        return@create
      }

      gdprConsent = regulationConsentReader.gdprConsent
      coppaStatus = regulationConsentReader.coppaStatus

      InneractiveAdManager.initialize(context, appId) { status ->
        log.debug("onFyberMarketplaceInitialized", mapOf("type" to LogType.SETUP, "status" to status))
        if (status == OnFyberMarketplaceInitializedListener.FyberInitStatus.SUCCESSFULLY) {
          emitter.onSuccess(InitializationResultSuccess())
        } else {
          // Any status other than SUCCESSFULLY becomes a fail whose reason is the lowercased enum
          // name.
          emitter.onSuccess(InitializationResultFail(status.name.lowercase()))
        }
      }
    }
  }

  override fun cache(adType: AdType, placementId: String): Single<AdCacheResult> {
    return Single.create<AdCacheResult> { emitter ->
      log.debug("cache", mapOf("type" to LogType.AD_NET, "adType" to adType, "placementId" to placementId))
      // Checked against the SDK's own flag, so a cache call before init completes gives a provider
      // fail, not an error.
      if (!isInitialized) {
        emitter.onSuccess(AdCacheResultProviderFail("fyber is not yet initialized"))
        return@create
      }
      if (adType == AdType.BANNER) {
        emitter.onSuccess(AdCacheResultProviderFail(BANNERS_NOT_SUPPORTED))
        return@create
      }
      val ad = dependencyFactory.createInterstitialListener(context, adType, placementId, emitter)
      // Replaces any earlier listener for this type, whatever its placement. The replaced one
      // still settles its own emitter when its request ends.
      fullscreenAds[adType] = ad
      ad.load()
    }
  }

  /**
   * Banners load when shown, so they always count as cached.
   */
  override fun hasCache(adType: AdType, placementId: String): Boolean {
    if (adType == AdType.BANNER) {
      return true
    }
    val ad = fullscreenAds[adType] ?: return false
    // An ad stored for another placement counts as not cached: with an interstitial cached for
    // placement A, hasCache(INTERSTITIAL, B) is false.
    return ad.placementId == placementId && ad.hasCache()
  }

  override fun show(adType: AdType, placementId: String, location: String): Observable<AdShowEvent> {
    return Observable.create<AdShowEvent> { emitter ->
      log.debug("show", mapOf("type" to LogType.AD_NET, "adType" to adType, "placementId" to placementId))
      when {
        adType == AdType.BANNER -> {
          emitter.onNext(AdShowEvent.viewError(BANNERS_NOT_SUPPORTED))
          emitter.onComplete()
        }
        // This branch is taken whenever no entry exists for the type, so the getValue below always
        // finds one.
        !hasCache(adType, placementId) -> {
          val reason = if (adType == AdType.REWARDED_VIDEO) "NoVideoReadyToShow" else "NoInterstitialReadyToShow"
          emitter.onNext(AdShowEvent.viewError(reason))
          emitter.onComplete()
        }
        else -> fullscreenAds.getValue(adType).show(emitter)
      }
    }
  }

  override fun showBanner(placementId: String, location: String, banner: Banner): Observable<AdShowEvent> {
    return Observable.create<AdShowEvent> {
      log.debug("showBanner", mapOf("type" to LogType.AD_NET, "placementId" to placementId))
      // The emitter goes to the FyberBanner view; this method never emits on it or completes it.
      banner.addBannerView(FyberBanner(context, placementId, it))
    }
  }
}
