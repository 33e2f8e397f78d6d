package com.brirarix.libs.ads.core.domain.configuration

/**
 * This class aggregates the [AdsProviderConfig]s.
 */
data class AdsProvidersConfigs(
    var adColonyConfig: AdColonyConfig? = null,
    var adMobConfig: AdMobConfig? = null,
    var adSpotConfig: AdSpotConfig? = null,
    var amazonConfig: AmazonConfig? = null,
    var appLovinConfig: AppLovinConfig? = null,
    var appLovinMediationConfig: AppLovinMediationConfig? = null,
    var chartboostConfig: ChartboostConfig? = null,
    var facebookConfig: FacebookConfig? = null,
    var fyberConfig: FyberConfig? = null,
    var hyprMXConfig: HyprMXConfig? = null,
    var inmobiConfig: InMobiConfig? = null,
    var ironSourceConfig: IronSourceConfig? = null,
    var maioConfig: MaioConfig? = null,
    var mintegralConfig: MintegralConfig? = null,
    var mopubConfig: MoPubConfig? = null,
    var myTargetConfig: MyTargetConfig? = null,
    var oguryConfig: OguryConfig? = null,
    var smaatoConfig: SmaatoConfig? = null,
    var tapjoyConfig: TapjoyConfig? = null,
    var tikTokConfig: TikTokConfig? = null,
    var unityAds: UnityAdsConfig? = null,
    var vungleConfig: VungleConfig? = null,
    var yandexConfig: YandexConfig? = null,
    var dummyConfig: DummyConfig? = null,
) {
    /**
     * Returns a [List] of specified, non-null, [AdsProviderConfig]s
     */
    fun toAdsProviderConfigList(): List<AdsProviderConfig> = listOfNotNull(
        adColonyConfig,
        adMobConfig,
        adSpotConfig,
        amazonConfig,
        appLovinConfig,
        appLovinMediationConfig,
        chartboostConfig,
        facebookConfig,
        fyberConfig,
        inmobiConfig,
        ironSourceConfig,
        maioConfig,
        mintegralConfig,
        mopubConfig,
        myTargetConfig,
        oguryConfig,
        smaatoConfig,
        tapjoyConfig,
        tikTokConfig,
        unityAds,
        vungleConfig,
        yandexConfig,
        hyprMXConfig,
        dummyConfig,
    )
}
