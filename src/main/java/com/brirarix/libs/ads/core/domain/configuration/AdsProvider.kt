/*
 * Lists ad providers, each with a numeric code, and gives each one a lowercase name through
 * toString, which string templates and printing use.
 */
package com.brirarix.libs.ads.core.domain.configuration

import androidx.annotation.Keep

@Keep
enum class AdsProvider(provider: Int) {
    INVALID(0),
    ADCOLONY(1),
    ADMOB(2),
    ADSPOT(3),
    AMAZON(4),
    APPLOVIN(5),
    APPLOVIN_MEDIATION(6),
    CHARTBOOST(7),
    FACEBOOK(8),
    FYBER(9),
    INMOBI(10),
    IRONSOURCE(11),
    MINTEGRAL(12),
    MOPUB(13),
    MYTARGET(15),
    SMAATO(16),
    TAPJOY(17),
    TIKTOK(18),
    UNITYADS(19),
    VUNGLE(20),
    MAIO(21),
    YANDEX(22),
    HYPRMX(23),
    OGURY(24),
    DUMMY(1000);

    /**
     * The when covers every constant, so a new constant needs a branch here. APPLOVIN_MEDIATION
     * becomes applovinmediation, without the underscore.
     */
    override fun toString() = when (this) {
        INVALID -> "invalid"
        ADCOLONY -> "adcolony"
        ADMOB -> "admob"
        ADSPOT -> "adspot"
        AMAZON -> "amazon"
        APPLOVIN -> "applovin"
        APPLOVIN_MEDIATION -> "applovinmediation"
        CHARTBOOST -> "chartboost"
        FACEBOOK -> "facebook"
        FYBER -> "fyber"
        HYPRMX -> "hyprmx"
        INMOBI -> "inmobi"
        IRONSOURCE -> "ironsource"
        MAIO -> "maio"
        MINTEGRAL -> "mintegral"
        MOPUB -> "mopub"
        MYTARGET -> "mytarget"
        OGURY -> "ogury"
        SMAATO -> "smaato"
        TAPJOY -> "tapjoy"
        DUMMY -> "dummy"
        TIKTOK -> "tiktok"
        UNITYADS -> "unityads"
        VUNGLE -> "vungle"
        YANDEX -> "yandex"
    }
}
