/*
 * String constants used inside this Unity Ads adapter: map keys, consent metadata keys, real-time
 * bidding mode values, error codes, and the mediation name and version. Because they are internal,
 * they are visible only within this module, not to apps that use the library.
 */
package com.brirarix.libs.ads.adnets.unityads

internal const val PLACEMENT_ID = "placementId"
internal const val ERROR = "error"
internal const val PAYLOAD = "payload"
internal const val STATUS = "status"

internal const val GDPR_CONSENT_KEY = "gdpr.consent"
internal const val PRIVACY_CONSENT_KEY = "privacy.consent"
internal const val PRIVACY_USER_OVERAGE_LIMIT_KEY = "privacy.useroveragelimit"

internal const val RTB_ENABLED = "enabled"
internal const val RTB_DISABLED = "disabled"
internal const val RTB_MODE_KEY = "mode"

internal const val LOCATION = "location"
internal const val AD_TYPE = "adType"
internal const val HEADER_BIDDING = "headerbidding"
internal const val PROVIDER_NOT_INITIALIZED = "ProviderNotInitialized"
internal const val PLACEMENT_NOT_READY_TO_SHOW = "PlacementNotReadyToShow"
internal const val NO_RTB_AD_CACHED_FOR_AD_TYPE = "NotRtbCachedForAdType"
internal const val BANNERS_NOT_SUPPORTED = "BannersNotSupported"
internal const val MESSAGE = "message"

internal const val MEDIATION_NAME = "Brirarix"
internal const val MEDIATION_VERSION = "1.0"
