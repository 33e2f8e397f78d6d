/*
 * Builds a map from provider name to a live provider object, once and on first use. The
 * descriptions come from DeliveryContext.providersResource when it is set, and from the built-in
 * list below otherwise. Each class name goes through the injected ClassResolver, and the resulting
 * object must be a ProviderService. An entry that fails to load, construct or cast is logged as a
 * warning and left out, so the map may hold only some of the listed providers. A GenericProvider
 * is always added last under its own id.
 */
package com.brirarix.libs.ads.core.infrastructure.providers

import com.brirarix.libs.ads.core.domain.providers.ProviderService
import com.brirarix.libs.ads.core.generic.GenericProvider
import com.brirarix.libs.ads.core.infrastructure.context.DeliveryContext
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage

// Built-in provider list, used when the delivery context has none
private val providersResource = ProvidersResource(
    listOf(
        ProviderDescription("adcolony", "com.brirarix.libs.ads.adnets.adcolony.AdColonyProvider", "ac"),
        ProviderDescription("admob", "com.brirarix.libs.ads.adnets.admob.AdmobProvider", "am"),
        ProviderDescription("applovin", "com.brirarix.libs.ads.adnets.applovin.AppLovinProvider", "al"),
        ProviderDescription(
            "applovinmediation",
            "com.brirarix.libs.ads.adnets.applovinmediation.AppLovinMediationProvider",
            "al_mediation"
        ),
        ProviderDescription("chartboost", "com.brirarix.libs.ads.adnets.chartboost.ChartboostProvider", "cb"),
        ProviderDescription("facebook", "com.brirarix.libs.ads.adnets.facebook.FacebookProvider", "fb"),
        ProviderDescription("fyber", "com.brirarix.libs.ads.adnets.fyber.FyberProvider", "fy"),
        ProviderDescription("hyprmx", "com.brirarix.libs.ads.adnets.hyprmx.HyprMXProvider", "hy"),
        ProviderDescription("inmobi", "com.brirarix.libs.ads.adnets.inmobi.InmobiProvider", "im"),
        ProviderDescription("ironsource", "com.brirarix.libs.ads.adnets.ironsource.IronsourceProvider", "is"),
        ProviderDescription("maio", "com.brirarix.libs.ads.adnets.maio.MaioProvider", "ma"),
        ProviderDescription("mintegral", "com.brirarix.libs.ads.adnets.mintegral.MintegralProvider", "mi"),
        ProviderDescription("mopub", "com.brirarix.libs.ads.adnets.mopub.MopubProvider", "mp"),
        ProviderDescription("mytarget", "com.brirarix.libs.ads.adnets.mytarget.MyTargetProvider", "mt"),
        ProviderDescription("ogury", "com.brirarix.libs.ads.adnets.ogury.OguryProvider", "og"),
        ProviderDescription("smaato", "com.brirarix.libs.ads.adnets.smaato.SmaatoProvider", "sm"),
        ProviderDescription("tiktok", "com.brirarix.libs.ads.adnets.tiktok.TiktokProvider", "tt"),
        ProviderDescription("unityads", "com.brirarix.libs.ads.adnets.unityads.UnityAdsProvider", "un"),
        ProviderDescription("vungle", "com.brirarix.libs.ads.adnets.vungle.VungleProvider", "vu"),
        ProviderDescription("yandex", "com.brirarix.libs.ads.adnets.yandex.YandexProvider", "yx"),
        ProviderDescription("dummy", "com.brirarix.libs.ads.utils.DummyProvider", "du"),
        ProviderDescription("adspot", "com.eldatec.libs.wildlifeads.core.providers.AdSpotProvider", "as")
    )
)

class ProviderFactory(
    private val classResolver: ClassResolver
) {
    val logger: Logger = Logger(ProviderFactory::class, LoggingPackage.SETUP)

    // Kotlin's default lazy is synchronized, so the map is built once even when several threads
    // reach it first at the same time. DeliveryContext is read at that moment, and later changes
    // to it are not seen.
    val providers: Map<String, ProviderService> by lazy {
        val providerDescriptions =
            DeliveryContext.providersResource?.providers ?: providersResource.providers
        // Keys are the description's name, not its shortId; for example, the admob entry is stored
        // under "admob". If two descriptions share a name, the later one overwrites the earlier
        // one.
        mutableMapOf<String, ProviderService>().apply {
            providerDescriptions.forEach {
                try {
                    // A null result, or an object that is not a ProviderService, fails at the cast
                    // below after "Provider created" has already been logged. That failure is
                    // handled by the catch.
                    val providerObject = classResolver.newInstanceForClassName(it.classname)
                    logger.info("Provider created", mapOf(Pair("type", LogType.SETUP),
                        Pair("provider", it.name)))
                    this[it.name] = providerObject as ProviderService
                } catch (e: Exception) {
                    // Only Exception subclasses are caught, so a failing provider is skipped and
                    // the loop goes on. Throwables that are Errors still leave the lazy block.
                    logger.warning("Provider creation error",
                        mapOf(Pair("type", LogType.SETUP),
                            Pair("provider", it.name),
                            Pair("message", e.message)))
                }
            }
            // This is added after the loop, so it is always present and replaces any loaded entry
            // with the same key. With an empty description list, the map holds only this provider.
            this[GenericProvider.providerId] = GenericProvider()
        }
    }
}
