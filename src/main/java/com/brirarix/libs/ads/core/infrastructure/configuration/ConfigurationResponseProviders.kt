/*
 * Holds a parsed ad-provider configuration response, mapping each snake_case JSON key onto a
 * Kotlin property through Gson's SerializedName annotations. The response carries an id, a
 * test-mode value, a status with a list of reasons, and one optional settings block per ad
 * network.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

import com.google.gson.annotations.SerializedName

/**
 * The four fields without defaults (id, providerTestMode, status, reasons) must be passed by
 * Kotlin callers, while each provider block defaults to null. Being a data class, equality and
 * copy cover every property.
 */
data class ConfigurationResponseProviders
/**
 * The annotation sits on the constructor and silences the long-parameter-list lint rule.
 */
@Suppress("LongParameterList")
constructor(
    @SerializedName("id")
    val id: String?,
    @SerializedName("provider_test_mode")
    val providerTestMode: String?,
    @SerializedName("adcolony")
    val adcolony: Adcolony? = null,
    @SerializedName("adspot")
    val adspot: Adspot? = null,
    @SerializedName("amazon")
    val amazon: Amazon? = null,
    @SerializedName("applovin")
    val applovin: Applovin? = null,
    @SerializedName("applovin_mediation")
    val applovinMediation: ApplovinMediation? = null,
    @SerializedName("chartboost")
    val chartboost: Chartboost? = null,
    @SerializedName("hyprmx")
    val hyprmx: HyprMX? = null,
    @SerializedName("inmobi")
    val inmobi: Inmobi? = null,
    @SerializedName("ironsource")
    val ironsource: Ironsource? = null,
    @SerializedName("maio")
    val maio: Maio? = null,
    @SerializedName("mintegral")
    val mintegral: Mintegral? = null,
    @SerializedName("mopub")
    val mopub: Mopub? = null,
    @SerializedName("mopub_mediation")
    val mopubMediation: MopubMediation? = null,
    @SerializedName("ogury")
    val ogury: Ogury? = null,
    @SerializedName("smaato")
    val smaato: Smaato? = null,
    @SerializedName("tapjoy")
    val tapjoy: Tapjoy? = null,
    @SerializedName("tiktok")
    val tiktok: Tiktok? = null,
    @SerializedName("unityads")
    val unityads: UnityAds? = null,
    @SerializedName("vungle")
    val vungle: Vungle? = null,
    @SerializedName("fyber")
    val fyber: Fyber? = null,
    @SerializedName("status")
    val status: String?,
    @SerializedName("reasons")
    val reasons: List<String>?
)
