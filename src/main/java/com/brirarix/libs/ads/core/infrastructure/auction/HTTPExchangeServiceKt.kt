package com.brirarix.libs.ads.core.infrastructure.auction

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.Constants
import com.brirarix.libs.ads.core.domain.RendererType
import com.brirarix.libs.ads.core.domain.UserType
import com.brirarix.libs.ads.core.domain.auctions.BidRequestAuction
import com.brirarix.libs.ads.core.domain.auctions.BidResponse
import com.brirarix.libs.ads.core.domain.auctions.NotificationRequest
import com.brirarix.libs.ads.core.domain.regulations.CoppaStatus
import com.brirarix.libs.ads.core.domain.regulations.GDPRConsent
import com.brirarix.libs.ads.core.infrastructure.configuration.ConfigurationMediaType

/**
 * Flattens the winning real-time bid and the waterfall merge position into a BidResponse, going
 * through MergeResponse. adType is supplied by the caller. Any exception thrown here fails the
 * requestBid Single.
 */
internal fun createBidResponse(
    adType: AdType,
    exchangeAuctionResponse: ExchangeAuctionResponse
): BidResponse {
    val merged = MergeResponse(
        mergePosition = exchangeAuctionResponse.waterfallMergePosition,
        bidResponse = MergeResponseBid(
            id = exchangeAuctionResponse.realTimeBidding.id,
            providerId = exchangeAuctionResponse.realTimeBidding.winningBid.providerId,
            impressionPayload = exchangeAuctionResponse.realTimeBidding.winningBid.impressionPayload,
            keywords = exchangeAuctionResponse.realTimeBidding.winningBid.keywords,
            payload = MergeResponsePayload(
                exchangeAuctionResponse.realTimeBidding.winningBid.payload.type,
                exchangeAuctionResponse.realTimeBidding.winningBid.payload.content
            ),
            ttlInMillis = exchangeAuctionResponse.realTimeBidding.winningBid.ttlInMillis,
            rendererType = RendererType.from(exchangeAuctionResponse.realTimeBidding.winningBid.rendererType),
            bidId = exchangeAuctionResponse.realTimeBidding.winningBid.id
        )
    )
    // id is the real-time bidding id and bidId is the winning bid's own id. Both are kept as
    // separate fields.
    return BidResponse(
        id = merged.bidResponse.id,
        mergePosition = merged.mergePosition,
        adType = adType,
        payload = merged.bidResponse.payload.content,
        payloadType = merged.bidResponse.payload.type,
        providerId = merged.bidResponse.providerId,
        impressionPayload = merged.bidResponse.impressionPayload,
        ttlInMillis = merged.bidResponse.ttlInMillis,
        rendererType = merged.bidResponse.rendererType,
        bidId = merged.bidResponse.bidId
    )
}

/**
 * The merge request body: app and SDK, device and session, user and consent, the providers' own
 * bid data, and the providers to leave out of this auction.
 */
internal fun toExchangeAuctionBody(auction: BidRequestAuction): ExchangeAuctionBody =
    with(auction) {
        ExchangeAuctionBody(
            publisherId = appConfig.publisherId,
            applicationId = appConfig.applicationId,
            sdkProvider = appConfig.sdkProvider,
            sdkVersion = appConfig.sdkVersion,
            applicationVersion = appConfig.applicationVersion,
            buildNumber = appConfig.buildNumber,
            platform = deviceInfo.os.platform,
            providersData = providersData.map { it.toProviderData() },
            mediaType = adType.toExchangeMediaType(),
            orientation = deviceInfo.orientation.orientation,
            device = with(deviceInfo) {
                ExchangeDeviceBody(
                    userAgent = userAgent,
                    geoLocation = with(geoLocationInfo) {
                        ExchangeGeoLocationBody(latitude, longitude, country, region, city)
                    },
                    ipv4 = ipv4,
                    deviceType = deviceType.toString(),
                    deviceModel = deviceModel,
                    freshInstall = session.firstRun,
                    activationDate = session.activationDate,
                    sessionCount = session.sessionCount.toLong(),
                    daysActive = session.daysActive.toLong(),
                    make = make,
                    model = model,
                    os = os.platform,
                    osVersion = osVersion,
                    hardwareVersion = hardwareVersion,
                    screenWidthPixels = screenWidthPixels,
                    screenHeightPixels = screenHeightPixels,
                    language = language,
                    carrier = carrier,
                    connectionType = deviceConnectionType.toString(),
                    idForAdvertiser = idForAdvertiser,
                    isJailBroken = isJailBroken,
                    availableProcessors = availableProcessors,
                    availableMemoryInMb = availableMemoryInMb,
                    totalMemoryInMb = totalMemoryInMb,
                    lowMemoryThresholdInMb = lowMemoryThresholdInMb,
                    batteryPercent = batteryInfo.percent,
                    batteryStatus = batteryInfo.status.value,
                    webviewPackageVersion = webviewPackageVersion,
                    timezone = timezone.id,
                    appSetId = appSetId
                )
            },
            user = with(userData) {
                ExchangeUserDataBody(
                    sessionId = sessionId,
                    fiu = installId,
                    gaid = idfa,
                    customUserId = customUserId,
                    gdprStatus = gdprConsent.toExchangeGdprStatus(),
                    coppaStatus = coppaStatus.toExchangeCoppaStatus(),
                    brirarixId = deviceInfo.brirarixId
                )
            },
            testMode = testModeActive,
            extraInfo = ExchangeExtraInfo(userData.userType.toExchangeUserType()),
            segmentId = segmentId,
            failingProviders = failingProviders,
            customTags = customSegmentationTags,
            experiments = experiments
        )
    }

/**
 * The body of the impression and won-on-waterfall notices.
 */
internal fun toExchangeNotificationBody(request: NotificationRequest): ExchangeNotificationBody =
    with(request) {
        ExchangeNotificationBody(
            publisherId = publisherId,
            applicationId = applicationId,
            sdkProvider = sdkProvider,
            sdkVersion = sdkVersion,
            platform = platform.platform,
            providerId = providerId,
            mediaType = mediaType.toExchangeMediaType(),
            user = ExchangeUserDataBody(
                sessionId = sessionId,
                fiu = fiu,
                gaid = gaid,
                customUserId = customUserId,
                gdprStatus = gdprConsentStatus.toExchangeGdprStatus(),
                coppaStatus = coppaStatus.toExchangeCoppaStatus(),
                brirarixId = brirarixId
            ),
            impressionId = impressionId,
            clientTimestamp = clientTimestamp,
            extraInfo = ExchangeExtraInfo(userType.toExchangeUserType()),
            impressionPayload = impressionPayload,
            segmentId = segment,
            customTags = customSegmentationTags,
            experiments = experiments,
            appSetId = appSetId
        )
    }

// "banner", "interstitial" or "rewarded_video", as in the configuration.
private fun AdType.toExchangeMediaType() = ConfigurationMediaType.valueOf(name).mediaType

private fun UserType.toExchangeUserType() =
    when (this) {
        UserType.INVALID_USER_TYPE -> 0
        UserType.PAYING_USER_USER_TYPE -> 1
        UserType.NON_PAYING_USER_USER_TYPE -> 2
    }

private fun GDPRConsent.toExchangeGdprStatus() =
    when (this) {
        GDPRConsent.UNKNOWN -> Constants.EXCHANGE_GDPR_UNKNOWN_VALUE
        GDPRConsent.NOT_APPLICABLE -> Constants.EXCHANGE_GDPR_NOT_APPLICABLE_VALUE
        GDPRConsent.GRANTED -> Constants.EXCHANGE_GDPR_GRANTED_VALUE
        GDPRConsent.NOT_GRANTED -> Constants.EXCHANGE_GDPR_NOT_GRANTED_VALUE
    }

private fun CoppaStatus.toExchangeCoppaStatus() =
    when (this) {
        CoppaStatus.UNKNOWN -> Constants.EXCHANGE_COPPA_UNKNOWN
        CoppaStatus.CHILD_TREATMENT_FALSE -> Constants.EXCHANGE_COPPA_CHILD_TREATMENT_FALSE
        CoppaStatus.CHILD_TREATMENT_TRUE -> Constants.EXCHANGE_COPPA_CHILD_TREATMENT_TRUE
        CoppaStatus.NOT_APPLICABLE -> Constants.EXCHANGE_COPPA_NOT_APPLICABLE
    }
