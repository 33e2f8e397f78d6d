/*
 * String keys for the providers map. Each one equals the name of one entry in the built-in
 * provider list, so they match the map's keys only when that list is used rather than one from
 * DeliveryContext.
 */
package com.brirarix.libs.ads.core.infrastructure.providers

object ProvidersData {
    const val ADCOLONY = "adcolony"
    const val ADMOB = "admob"
    const val APPLOVIN = "applovin"
    const val APPLOVIN_MEDIATION = "applovinmediation"
    const val CHARTBOOST = "chartboost"
    const val FACEBOOK = "facebook"
    const val FYBER = "fyber"
    const val HYPRMX = "hyprmx"
    const val INMOBI = "inmobi"
    const val IRONSOURCE = "ironsource"
    const val MAIO = "maio"
    const val MINTEGRAL = "mintegral"
    const val MOPUB = "mopub"
    const val MYTARGET = "mytarget"
    const val OGURY = "ogury"
    const val SMAATO = "smaato"
    const val TIKTOK = "tiktok"
    const val UNITYADS = "unityads"
    const val VUNGLE = "vungle"
    const val YANDEX = "yandex"

    /**
     * In the built-in list, these two name classes outside the adnets packages: DummyProvider and
     * AdSpotProvider.
     */
    const val DUMMY = "dummy"
    const val ADSPOT = "adspot"
}
