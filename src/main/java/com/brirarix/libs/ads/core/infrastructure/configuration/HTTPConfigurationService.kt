/*
 * Requests the ads configuration and turns the server's answer into an AdsConfig.
 * getAdsConfiguration posts a request event, builds the query, starts a stopwatch and calls the
 * client, retrying through RetryDelayFunction; a final client error becomes a NetworkError
 * wrapper. ConfigurationResponseMapper then gets the wrapper along with this service, the
 * stopwatch and the retry counter. createAdsConfigurationResponseSuccess builds the config, taking
 * every missing field from AdsConfig.disabledConfig. isLatest runs the same fetch and hands its
 * result to a change checker.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.configuration.AdColonyConfig
import com.brirarix.libs.ads.core.domain.configuration.AdMobConfig
import com.brirarix.libs.ads.core.domain.configuration.AdPlacement
import com.brirarix.libs.ads.core.domain.configuration.AdSpotConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsConfig
import com.brirarix.libs.ads.core.domain.configuration.AdsProvider
import com.brirarix.libs.ads.core.domain.configuration.AdsProviderTestMode
import com.brirarix.libs.ads.core.domain.configuration.AdsProvidersConfigs
import com.brirarix.libs.ads.core.domain.configuration.AdsStatus
import com.brirarix.libs.ads.core.domain.configuration.AmazonConfig
import com.brirarix.libs.ads.core.domain.configuration.AmazonSlotsConfig
import com.brirarix.libs.ads.core.domain.configuration.AppLovinConfig
import com.brirarix.libs.ads.core.domain.configuration.AppLovinMediationConfig
import com.brirarix.libs.ads.core.domain.configuration.BannersConfig
import com.brirarix.libs.ads.core.domain.configuration.ChartboostConfig
import com.brirarix.libs.ads.core.domain.configuration.ConfigChangedResponse
import com.brirarix.libs.ads.core.domain.configuration.ConfigurationService
import com.brirarix.libs.ads.core.domain.configuration.CrosspromoConfiguration
import com.brirarix.libs.ads.core.domain.configuration.DummyConfig
import com.brirarix.libs.ads.core.domain.configuration.FacebookConfig
import com.brirarix.libs.ads.core.domain.configuration.FyberConfig
import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfigurationResponse
import com.brirarix.libs.ads.core.domain.configuration.GetAdsConfigurationResponseSuccess
import com.brirarix.libs.ads.core.domain.configuration.HyprMXConfig
import com.brirarix.libs.ads.core.domain.configuration.InMobiConfig
import com.brirarix.libs.ads.core.domain.configuration.InterstitialsConfig
import com.brirarix.libs.ads.core.domain.configuration.IronSourceConfig
import com.brirarix.libs.ads.core.domain.configuration.LogLevel
import com.brirarix.libs.ads.core.domain.configuration.LoggingConfiguration
import com.brirarix.libs.ads.core.domain.configuration.MaioConfig
import com.brirarix.libs.ads.core.domain.configuration.MediaTypes
import com.brirarix.libs.ads.core.domain.configuration.MintegralConfig
import com.brirarix.libs.ads.core.domain.configuration.MoPubConfig
import com.brirarix.libs.ads.core.domain.configuration.MyTargetConfig
import com.brirarix.libs.ads.core.domain.configuration.OguryConfig
import com.brirarix.libs.ads.core.domain.configuration.OpeningOneTimeAd
import com.brirarix.libs.ads.core.domain.configuration.Platform
import com.brirarix.libs.ads.core.domain.configuration.ProviderInitialization
import com.brirarix.libs.ads.core.domain.configuration.RealTimeBiddingConfiguration
import com.brirarix.libs.ads.core.domain.configuration.RenderConfiguration
import com.brirarix.libs.ads.core.domain.configuration.RewardedVideosConfig
import com.brirarix.libs.ads.core.domain.configuration.RtbAdProvider
import com.brirarix.libs.ads.core.domain.configuration.Segment
import com.brirarix.libs.ads.core.domain.configuration.Segments
import com.brirarix.libs.ads.core.domain.configuration.SmaatoConfig
import com.brirarix.libs.ads.core.domain.configuration.TapjoyConfig
import com.brirarix.libs.ads.core.domain.configuration.TikTokConfig
import com.brirarix.libs.ads.core.domain.configuration.UnitId
import com.brirarix.libs.ads.core.domain.configuration.UnityAdsConfig
import com.brirarix.libs.ads.core.domain.configuration.VungleConfig
import com.brirarix.libs.ads.core.domain.configuration.WaterfallConfiguration
import com.brirarix.libs.ads.core.domain.configuration.WaterfallConfigurationEntry
import com.brirarix.libs.ads.core.domain.configuration.WaterfallsConfiguration
import com.brirarix.libs.ads.core.domain.configuration.YandexConfig
import com.brirarix.libs.ads.core.domain.events.CadsConfigReceivedEvent
import com.brirarix.libs.ads.core.domain.events.CadsLatencyFailedEvent
import com.brirarix.libs.ads.core.domain.events.CadsLatencySuccessEvent
import com.brirarix.libs.ads.core.domain.events.CadsRequestEvent
import com.brirarix.libs.ads.core.domain.events.EventBus
import com.brirarix.libs.ads.core.infrastructure.device.time.Stopwatch
import com.brirarix.libs.ads.core.infrastructure.device.time.Timer
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.google.gson.Gson
import io.reactivex.Single
import java.io.IOException
import kotlin.jvm.internal.Ref
import com.brirarix.libs.ads.core.domain.configuration.Mopub as RenderMopub

/**
 * Fetches the ads configuration from the configuration server, retrying server and network
 * errors, and maps the response to an [AdsConfig] where every missing value takes the disabled
 * configuration's.
 */
internal class HTTPConfigurationService(
    private val configurationClient: ConfigurationClient,
    private val adsConfigurationRequestBuilder: AdsConfigurationRequestBuilder,
    private val eventBus: EventBus,
    private val timer: Timer,
    internal val gson: Gson,
    internal val adsConfigRepository: AdsConfigRepository
) : ConfigurationService {

    /**
     * The logger is tagged with this class and the CONFIG logging package.
     */
    internal val log = Logger(HTTPConfigurationService::class, LoggingPackage.CONFIG)

    /**
     * The request event is posted when this method runs, not when the Single is subscribed.
     * Subscribing the result twice therefore posts it once but performs two fetches, and both
     * fetches share one stopwatch holder and one retry counter.
     */
    override fun getAdsConfiguration(): Single<GetAdsConfigurationResponse> {
        eventBus.onNext(CadsRequestEvent())
        // The Ref holders are filled inside the chain. The stopwatch is null until the query
        // arrives and the retry count starts at 0. RetryDelayFunction and
        // ConfigurationResponseMapper receive the holders rather than their values.
        val stopwatch = Ref.ObjectRef<Stopwatch>()
        val retries = Ref.IntRef()
        // Errors from building the query skip the client call and go straight to
        // FailResponseMapper, as do errors raised by ConfigurationResponseMapper. Client failures
        // never reach it, because the inner chain turns them into NetworkError values.
        return adsConfigurationRequestBuilder.getAdsConfigurationRequest()
            .flatMap { params ->
                stopwatch.element = timer.createStopwatch().start()
                // The stopwatch is started before the first attempt, and retries resubscribe only
                // to the client call, so they never restart it. singleOrError turns the Observable
                // back into a Single. Once retryWhen stops retrying, onErrorReturn wraps the last
                // error as a NetworkError value.
                configurationClient.getConfiguration(params)
                    .toObservable()
                    .retryWhen(RetryDelayFunction(this, retries))
                    .singleOrError()
                    .onErrorReturn { ConfigurationResponseWrapper.NetworkError(it) }
            }
            .flatMap(ConfigurationResponseMapper(this, stopwatch, retries))
            .onErrorReturn(FailResponseMapper)
    }

    /**
     * Each call performs a full fetch, including its CadsRequestEvent, and then
     * AdsConfigChangeChecker compares the result with the given config.
     */
    override fun isLatest(adsConfig: AdsConfig): Single<ConfigChangedResponse> =
        getAdsConfiguration().flatMap(AdsConfigChangeChecker(this, adsConfig))

    /**
     * Only HttpException and IOException count as retryable. IOException also covers socket
     * timeouts and lost connections; any other throwable is not retried.
     */
    internal fun isRetryableError(e: Throwable): Boolean =
        e is HttpException || e is IOException

    internal fun trackCadsLatencySuccessEvent(durationMs: Long, maxParallelization: Int, retryAttempt: Int) {
        eventBus.onNext(CadsLatencySuccessEvent(durationMs, maxParallelization, retryAttempt))
    }

    /**
     * CadsLatencyFailedEvent takes the error as its first argument, the reverse of this method's
     * parameter order.
     */
    internal fun trackCadsLatencyFailedEvent(durationMs: Long, retryAttempt: Int, error: Throwable) {
        eventBus.onNext(CadsLatencyFailedEvent(error, durationMs, retryAttempt))
    }

    internal fun sendCadsConfigReceivedEvent(adsConfig: AdsConfig) {
        eventBus.onNext(CadsConfigReceivedEvent(adsConfig))
    }

    /**
     * Each field comes from the response when present and from the disabled config d otherwise. A
     * response with every field null therefore gives d's values, with two exceptions:
     * providersConfiguration is always built fresh from the listed providers, and
     * maxParallelization is clamped to at least 1.
     */
    internal fun createAdsConfigurationResponseSuccess(response: ConfigurationResponse): GetAdsConfigurationResponseSuccess {
        val d = AdsConfig.disabledConfig()
        val rtb = response.realTimeBidding
        val crosspromo = response.crosspromo
        val logging = response.sdkLogginConfiguration
        // platform is matched against each Platform's platform string, and an unknown or missing
        // value keeps d's. When the rtb, crosspromo or logging block is absent, d's whole block is
        // used; when present, it is merged field by field. The log level matches a LogLevel name
        // ignoring case, so "WARN" and "warn" pick the same constant, and no match keeps d's
        // level. A parallelization of 0 or -3 becomes 1.
        return GetAdsConfigurationResponseSuccess(
            AdsConfig(
                adsEnabled = response.adsEnabled ?: d.adsEnabled,
                testMode = status(response.testModeStatus, d.testMode),
                publisherId = response.publisherId ?: d.publisherId,
                applicationId = response.applicationId ?: d.applicationId,
                sdkProvider = response.sdkProvider ?: d.sdkProvider,
                platform = Platform.values().find { it.platform == response.platform } ?: d.platform,
                mediaTypes = mediaTypes(response.mediaTypes, d.mediaTypes),
                providersConfiguration = providers(response.providers.orEmpty()),
                waterfallsConfiguration = waterfalls(response.waterfalls, d.waterfallsConfiguration),
                realTimeBiddingConfiguration = if (rtb == null) d.realTimeBiddingConfiguration else
                    d.realTimeBiddingConfiguration.let {
                        // Inside this block "it" is d's RTB configuration, so each missing RTB
                        // field takes its disabled value. A missing provider id or application id
                        // becomes an empty string. Placements without a media type are dropped.
                        // The rest map by name onto AdType, and AdType.valueOf throws
                        // IllegalArgumentException for a name with no matching constant.
                        RealTimeBiddingConfiguration(
                            status = status(rtb.status, it.status),
                            exchangeHost = rtb.exchangeHost ?: it.exchangeHost,
                            auctionExpirationInMilliseconds = rtb.auctionExpirationInMilliseconds
                                ?: it.auctionExpirationInMilliseconds,
                            tls = rtb.tls ?: it.tls,
                            render = rtb.render?.let { render ->
                                val unitId = render.mopub?.unitId
                                // A present render block replaces d's render. Its mode falls back
                                // to d's, but any missing MoPub unit id becomes an empty string
                                // rather than d's value. An absent render block keeps d's render
                                // whole.
                                RenderConfiguration(
                                    render.mode ?: it.render.mode,
                                    RenderMopub(UnitId(unitId?.rewardedVideo ?: "", unitId?.interstitial ?: "", unitId?.banner ?: ""))
                                )
                            } ?: it.render,
                            rtbProviders = rtb.providers.orEmpty().map { provider ->
                                RtbAdProvider(
                                    provider.id ?: "",
                                    provider.providerApplicationID ?: "",
                                    provider.placements.orEmpty().mapNotNull { placement ->
                                        placement.mediaType?.let { type -> AdPlacement(placement.id ?: "", AdType.valueOf(type.name)) }
                                    }
                                )
                            },
                            auctionMaxRetryAttempts = rtb.auctionMaxRetryAttempts ?: it.auctionMaxRetryAttempts
                        )
                    },
                crosspromoConfiguration = if (crosspromo == null) d.crosspromoConfiguration else
                    d.crosspromoConfiguration.let {
                        // When the opening one-time ad is absent, d's is kept whole. When present,
                        // only its status falls back to d's; campaign, media type and timeout are
                        // taken from the response as given.
                        val ad = crosspromo.openingOneTimeAd
                        // The crosspromo waterfalls go through the same waterfall merge, each ad
                        // type falling back to d's crosspromo waterfall when missing.
                        CrosspromoConfiguration(
                            status(crosspromo.status, it.status),
                            if (ad == null) it.openingOneTimeAd else
                                OpeningOneTimeAd(status(ad.status, it.openingOneTimeAd.status), ad.currentCampaign, ad.mediaType, ad.timeoutInMilliseconds),
                            waterfalls(crosspromo.waterfalls, it.waterfallsConfiguration)
                        )
                    },
                loggingConfiguration = if (logging == null) d.loggingConfiguration else LoggingConfiguration(
                    status(logging.status, d.loggingConfiguration.status),
                    LogLevel.values().find { it.name.equals(logging.level, ignoreCase = true) }
                        ?: d.loggingConfiguration.logLevel
                ),
                providerInitialization = ProviderInitialization(
                    maxOf(response.providerInitialization?.maxParallelization ?: d.providerInitialization.maxParallelization, 1),
                    response.providerInitialization?.initTimeoutInMs ?: d.providerInitialization.initTimeoutInMs
                ),
                segments = response.segments?.let {
                    // When the segments block is present, a missing ad-type segment becomes an
                    // empty id with no tags rather than d's segment. Only a missing block keeps
                    // d.segments.
                    Segments(segment(it.bannerSegment), segment(it.interstitialSegment), segment(it.rewardedSegment))
                } ?: d.segments,
                minTimeBetweenOpportunitiesInMilliseconds = response.minTimeBetweenOpportunitiesInMilliseconds
                    ?: d.minTimeBetweenOpportunitiesInMilliseconds,
                experiments = response.experiments ?: d.experiments,
                features = response.features ?: d.features
            )
        )
    }

    /**
     * A missing status keeps the default; an unknown one means INACTIVE.
     */
    private fun status(value: String?, default: AdsStatus): AdsStatus =
        if (value == null) default else AdsStatus.values().find { it.status == value } ?: AdsStatus.INACTIVE

    /**
     * Each ad type's config is merged field by field with d's. A missing dto or missing ad-type
     * block makes every status and number fall back, because the safe calls yield null. The DTO
     * names differ by type: rewarded and banner read statusForPayingUser while interstitial reads
     * statusForPayingUsers. Retry counts come from maxCacheRetries, and the banner's
     * ignoreStopRotation is parsed as a status string.
     */
    private fun mediaTypes(dto: ConfigurationResponseMediaTypes?, d: MediaTypes): MediaTypes {
        val rv = dto?.rewardedVideo
        val inter = dto?.interstitial
        val banner = dto?.banner
        val drv = d.rewardedVideosConfig
        val dinter = d.interstitialsConfig
        val dbanner = d.bannersConfig
        return MediaTypes(
            rewardedVideosConfig = RewardedVideosConfig(
                status = status(rv?.status, drv.status),
                statusForPayingUsers = status(rv?.statusForPayingUser, drv.statusForPayingUsers),
                statusForFirstSession = status(rv?.statusFirstSession, drv.statusForFirstSession),
                cacheTimeoutInMilliseconds = rv?.cacheTimeoutInMilliseconds ?: drv.cacheTimeoutInMilliseconds,
                cacheMaxRetries = rv?.maxCacheRetries ?: drv.cacheMaxRetries,
                maxWaitForViewCloseInMilliseconds = rv?.maxWaitForViewCloseInMilliseconds
                    ?: drv.maxWaitForViewCloseInMilliseconds
            ),
            interstitialsConfig = InterstitialsConfig(
                status = status(inter?.status, dinter.status),
                statusForPayingUsers = status(inter?.statusForPayingUsers, dinter.statusForPayingUsers),
                statusForFirstSession = status(inter?.statusFirstSession, dinter.statusForFirstSession),
                cacheTimeoutInMilliseconds = inter?.cacheTimeoutInMilliseconds ?: dinter.cacheTimeoutInMilliseconds,
                minIntervalInMilliseconds = inter?.minIntervalInMilliseconds ?: dinter.minIntervalInMilliseconds,
                maxImpressionsPerSession = inter?.maxImpressionsPerSession ?: dinter.maxImpressionsPerSession,
                cacheMaxRetries = inter?.maxCacheRetries ?: dinter.cacheMaxRetries,
                maxWaitForViewCloseInMilliseconds = inter?.maxWaitForViewCloseInMilliseconds
                    ?: dinter.maxWaitForViewCloseInMilliseconds
            ),
            bannersConfig = BannersConfig(
                status = status(banner?.status, dbanner.status),
                statusForPayingUsers = status(banner?.statusForPayingUser, dbanner.statusForPayingUsers),
                statusForFirstSession = status(banner?.statusFirstSession, dbanner.statusForFirstSession),
                ignoreStopRotation = status(banner?.ignoreStopRotation, dbanner.ignoreStopRotation),
                cacheTimeoutInMilliseconds = banner?.cacheTimeoutInMilliseconds ?: dbanner.cacheTimeoutInMilliseconds,
                timeBetweenReloadsInMilliseconds = banner?.timeBetweenReloadsInMilliseconds
                    ?: dbanner.timeBetweenReloadsInMilliseconds,
                auctionWaitTimeoutInMilliseconds = banner?.auctionWaitTimeoutInMilliseconds
                    ?: dbanner.auctionWaitTimeoutInMilliseconds
            )
        )
    }

    /**
     * A missing waterfalls block passes null to each waterfall call, so all three keep d's
     * configs.
     */
    private fun waterfalls(dto: ConfigurationResponseWaterfalls?, d: WaterfallsConfiguration) = WaterfallsConfiguration(
        bannersWaterfallConfig = waterfall(dto?.banner, d.bannersWaterfallConfig),
        interstitialWaterfallConfig = waterfall(dto?.interstitial, d.interstitialWaterfallConfig),
        rewardedVideoWaterfallConfig = waterfall(dto?.rewardedVideo, d.rewardedVideoWaterfallConfig)
    )

    /**
     * A present waterfall replaces d's completely. trackingId is taken as given, entries without
     * an id are dropped, and missing entries or tags become empty. For example, entries
     * [{id:"a"},{placementId:"p"}] give one entry, for "a".
     */
    private fun waterfall(dto: ConfigurationWaterfall?, d: WaterfallConfiguration) = if (dto == null) d else
        WaterfallConfiguration(
            dto.trackingId,
            dto.entries.orEmpty().mapNotNull { entry -> entry.id?.let { WaterfallConfigurationEntry(it, entry.placementId) } },
            dto.tags.orEmpty()
        )

    /**
     * A missing segment or id gives an empty id, and missing tags give no tags.
     */
    private fun segment(dto: ConfigurationSegment?) = Segment(dto?.id ?: "", dto?.tags.orEmpty())

    /**
     * Each listed provider whose id names an [AdsProvider] fills its slot; a network value the
     * response lacks is left empty.
     */
    private fun providers(list: List<ConfigurationResponseProviders>): AdsProvidersConfigs {
        // Starts from a default AdsProvidersConfigs, so a provider the list omits keeps its
        // default slot. A later entry for the same provider overwrites an earlier one.
        val configs = AdsProvidersConfigs()
        list.forEach { p ->
            val provider = AdsProvider.values().find { it.toString() == p.id } ?: return@forEach
            // Only the exact strings "fill", "timeout" and "noFill" select a test mode; anything
            // else, including null, gives INVALID.
            val t = when (p.providerTestMode) {
                "fill" -> AdsProviderTestMode.FILL
                "timeout" -> AdsProviderTestMode.TIMEOUT
                "noFill" -> AdsProviderTestMode.NO_FILL
                else -> AdsProviderTestMode.INVALID
            }
            // A provider with no status counts as ACTIVE here, unlike the disabled defaults used
            // for the other blocks.
            val s = status(p.status, AdsStatus.ACTIVE)
            val r = p.reasons.orEmpty()
            // Network blocks are read through safe calls, so a provider listed without its block
            // still gets a config with its status, test mode and reasons.
            when (provider) {
                AdsProvider.ADCOLONY -> configs.adColonyConfig = AdColonyConfig(testMode = t, status = s, reasons = r,
                    appId = p.adcolony?.appId ?: "", zoneIds = p.adcolony?.zoneIds.orEmpty(),
                    interstitialZoneId = p.adcolony?.interstitialZoneID ?: "",
                    rewardedVideoZoneId = p.adcolony?.rewardedVideoZoneID ?: "")
                // AdMob, Facebook, myTarget, Yandex and Dummy read no network block, only the
                // shared values.
                AdsProvider.ADMOB -> configs.adMobConfig = AdMobConfig(testMode = t, status = s, reasons = r)
                AdsProvider.ADSPOT -> configs.adSpotConfig = AdSpotConfig(testMode = t, status = s, reasons = r,
                    appId = p.adspot?.appId ?: "",
                    interstitialPlacementId = p.adspot?.interstitialPlacementId ?: "",
                    rewardedVideoPlacementId = p.adspot?.rewardedVideoPlacementId ?: "")
                // Amazon's two slot ids come from a nested slots object; a missing amazon or slots
                // block gives empty ids.
                AdsProvider.AMAZON -> configs.amazonConfig = AmazonConfig(testMode = t, status = s, reasons = r,
                    appId = p.amazon?.appId ?: "",
                    slots = AmazonSlotsConfig(p.amazon?.slots?.interstitial ?: "", p.amazon?.slots?.rewardedVideo ?: ""))
                AdsProvider.APPLOVIN -> configs.appLovinConfig =
                    AppLovinConfig(testMode = t, status = s, reasons = r, key = p.applovin?.key ?: "")
                AdsProvider.APPLOVIN_MEDIATION -> configs.appLovinMediationConfig =
                    AppLovinMediationConfig(testMode = t, status = s, reasons = r, key = p.applovinMediation?.key ?: "")
                AdsProvider.CHARTBOOST -> configs.chartboostConfig = ChartboostConfig(testMode = t, status = s, reasons = r,
                    appId = p.chartboost?.appId ?: "", signature = p.chartboost?.signature ?: "")
                AdsProvider.FACEBOOK -> configs.facebookConfig = FacebookConfig(testMode = t, status = s, reasons = r)
                AdsProvider.FYBER -> configs.fyberConfig =
                    FyberConfig(testMode = t, status = s, reasons = r, appId = p.fyber?.appId ?: "")
                AdsProvider.HYPRMX -> configs.hyprMXConfig =
                    HyprMXConfig(testMode = t, status = s, reasons = r, distributorId = p.hyprmx?.distributorId ?: "")
                AdsProvider.INMOBI -> configs.inmobiConfig = InMobiConfig(testMode = t, status = s, reasons = r,
                    accountId = p.inmobi?.accountId ?: "", interstitialPlacement = p.inmobi?.interstitialPlacementId ?: "")
                AdsProvider.IRONSOURCE -> configs.ironSourceConfig =
                    IronSourceConfig(testMode = t, status = s, reasons = r, appKey = p.ironsource?.appKey ?: "")
                AdsProvider.MAIO -> configs.maioConfig = MaioConfig(testMode = t, status = s, reasons = r,
                    appId = p.maio?.appId ?: "", mediaId = p.maio?.mediaId ?: "")
                AdsProvider.MINTEGRAL -> configs.mintegralConfig = MintegralConfig(testMode = t, status = s, reasons = r,
                    appKey = p.mintegral?.appKey ?: "", appId = p.mintegral?.appId ?: "")
                AdsProvider.MOPUB -> configs.mopubConfig =
                    MoPubConfig(testMode = t, status = s, reasons = r, adUnit = p.mopub?.adUnit ?: "")
                AdsProvider.MYTARGET -> configs.myTargetConfig = MyTargetConfig(testMode = t, status = s, reasons = r)
                AdsProvider.OGURY -> configs.oguryConfig =
                    OguryConfig(testMode = t, status = s, reasons = r, assetKey = p.ogury?.assetKey ?: "")
                AdsProvider.SMAATO -> configs.smaatoConfig =
                    SmaatoConfig(testMode = t, status = s, reasons = r, publisherId = p.smaato?.publisherId ?: "")
                AdsProvider.TAPJOY -> configs.tapjoyConfig = TapjoyConfig(testMode = t, status = s, reasons = r,
                    appKey = p.tapjoy?.appKey ?: "", appId = p.tapjoy?.appId ?: "")
                AdsProvider.TIKTOK -> configs.tikTokConfig = TikTokConfig(testMode = t, status = s, reasons = r,
                    appId = p.tiktok?.appId ?: "", appName = p.tiktok?.appName ?: "")
                AdsProvider.UNITYADS -> configs.unityAds =
                    UnityAdsConfig(testMode = t, status = s, reasons = r, appId = p.unityads?.appId ?: "")
                AdsProvider.VUNGLE -> configs.vungleConfig =
                    VungleConfig(testMode = t, status = s, reasons = r, appId = p.vungle?.appId ?: "")
                AdsProvider.YANDEX -> configs.yandexConfig = YandexConfig(testMode = t, status = s, reasons = r)
                AdsProvider.DUMMY -> configs.dummyConfig = DummyConfig(testMode = t, status = s, reasons = r)
                // INVALID sets nothing, so an id matching it leaves every slot unchanged.
                AdsProvider.INVALID -> Unit
            }
        }
        return configs
    }
}
