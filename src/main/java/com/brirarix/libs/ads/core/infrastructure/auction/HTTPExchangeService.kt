/*
 * Turns domain bid and notification requests into exchange bodies, sends them through
 * ExchangeClient and turns the replies back into domain results. requestBid reads the client's
 * ExchangeResponseWrapper and emits one of three GetBidResponse kinds as a success value, so
 * no-bid and failure outcomes reach callers as data rather than as Rx errors. The two notification
 * calls stay Completables and only add logging around the client's result. The top-level functions
 * hold the field-by-field mapping: request bodies from BidRequestAuction and NotificationRequest,
 * BidResponse from the exchange reply, and the codes for user type, GDPR and COPPA.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

import com.google.gson.Gson
import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.Constants
import com.brirarix.libs.ads.core.domain.RendererType
import com.brirarix.libs.ads.core.domain.UserType
import com.brirarix.libs.ads.core.domain.auctions.BidRequest
import com.brirarix.libs.ads.core.domain.auctions.BidRequestAuction
import com.brirarix.libs.ads.core.domain.auctions.BidResponse
import com.brirarix.libs.ads.core.domain.auctions.ExchangeService
import com.brirarix.libs.ads.core.domain.auctions.NotificationRequest
import com.brirarix.libs.ads.core.domain.regulations.CoppaStatus
import com.brirarix.libs.ads.core.domain.regulations.GDPRConsent
import com.brirarix.libs.ads.core.infrastructure.configuration.ConfigurationMediaType
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage
import com.brirarix.libs.ads.core.utils.RxUtils
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.SingleEmitter

/**
 * Gson here is used only to serialize the request body into log payloads.
 */
internal class HTTPExchangeService(
    private val exchangeClient: ExchangeClient,
    private val gson: Gson
): ExchangeService {

    private val logger: Logger = Logger(this::class, LoggingPackage.EXCHANGE)

    /**
     * Every wrapper case completes the Single with a value: Success gives a bid, a 404 gives no
     * bid, and any other status or a network failure gives GetBidResponseError. The Single can
     * still error if building the result throws, for example in createBidResponse, because
     * Single.create reports such exceptions as errors; doOnError logs those.
     */
    override fun requestBid(bidRequest: BidRequest): Single<GetBidResponse> {
        // exchangeClient.requestBid is invoked and toExchangeAuctionBody runs as soon as
        // requestBid is called, before any subscription. An exception while building the body is
        // therefore thrown to the caller directly rather than through the Single.
        return RxUtils.runOnIOReturnsOnIO(
            exchangeClient.requestBid(
                bidRequest.auction.adType,
                bidRequest.trackingId,
                toExchangeAuctionBody(bidRequest.auction)
            )
        )
            .flatMap { response: ExchangeResponseWrapper ->
                Single.create<GetBidResponse> { emitter: SingleEmitter<GetBidResponse> ->
                    when (response) {
                        is ExchangeResponseWrapper.Success -> {
                            // Logs the raw exchange reply before it is converted.
                            logger.debug(
                                message = "Bid Response",
                                payload = mapOf(
                                    "type" to LogType.EXCHANGE,
                                    "response" to response.success
                                )
                            )
                            // The ad type comes from the request, not from the exchange reply.
                            emitter.onSuccess(
                                GetBidResponseWithBidAvailable(
                                    bidResponse = createBidResponse(
                                        adType = bidRequest.auction.adType,
                                        exchangeAuctionResponse = response.success
                                    )
                                )
                            )
                        }
                        is ExchangeResponseWrapper.HTTPError -> {
                            // A 404 means no bid and is emitted as a normal result, with the
                            // auction id read from the parsed error body.
                            if (response.code == 404) {
                                logger.debug(
                                    message = "No Bids Available",
                                    payload = mapOf(
                                        "type" to LogType.EXCHANGE,
                                        "response" to response.error
                                    )
                                )
                                emitter.onSuccess(
                                    GetBidResponseWithNoBidAvailable(
                                        auctionId = response.error.auctionId()
                                    )
                                )
                            } else {
                                // Only the error body's message goes into the new Throwable. The
                                // status code and the request body appear only in the log payload,
                                // and the request body is rebuilt here for that purpose.
                                val error = Throwable(response.error.message)
                                logger.error(
                                    message = "Bid Request Error",
                                    payload = mapOf(
                                        "type" to LogType.EXCHANGE,
                                        "request" to gson.toJson(toExchangeAuctionBody(bidRequest.auction)),
                                        "error" to response.error
                                    ),
                                    error = error
                                )
                                emitter.onSuccess(GetBidResponseError(error))
                            }
                        }
                        is ExchangeResponseWrapper.NetworkError -> {
                            // The emitted Throwable keeps only the message of the network failure,
                            // not its type or stack trace; the original error goes to the logger
                            // instead.
                            val error = Throwable(response.error.message)
                            logger.error(
                                message = "Can't get an auction due to Network error",
                                payload = mapOf(
                                    "type" to LogType.EXCHANGE,
                                    "error" to response.error
                                ),
                                error = response.error
                            )
                            emitter.onSuccess(GetBidResponseError(error))
                        }
                    }
                }
            }
            .doOnSubscribe {
                // Runs on subscription, before the result arrives, and builds and serializes the
                // auction body again just for this log.
                logger.debug(
                    message ="Bid Request",
                    payload = mapOf(
                        "type" to LogType.EXCHANGE,
                        "trackingId" to bidRequest.trackingId,
                        "request" to gson.toJson(toExchangeAuctionBody(bidRequest.auction))
                    )
                )
            }
            .doOnError { error ->
                logger.error(
                    message ="Error on Request Bid",
                    payload = mapOf("errorMessage" to error.localizedMessage),
                    error = error
                )
            }
    }

    /**
     * Completes when the client's notice completes and errors with the client's error. With
     * HTTPExchangeClient, a failure is logged twice, once there and once in doOnError here, and
     * still reaches the subscriber.
     */
    override fun notifyImpression(notificationRequest: NotificationRequest): Completable =
        RxUtils.runOnIOReturnsOnIO(
            exchangeClient.notifyImpression(
                auctionId = notificationRequest.auctionId,
                body = toExchangeNotificationBody(notificationRequest)
            )
        )
            .doOnComplete {
                logger.debug(
                    message = "Impression notified to exchange",
                    payload = mapOf(
                        "type" to LogType.EXCHANGE,
                        "impressionId" to notificationRequest.impressionId
                    )
                )
            }
            .doOnError {
                logger.error(
                    message = "Error trying to notify impression to exchange",
                    payload = mapOf(
                        "type" to LogType.EXCHANGE,
                        "impressionId" to notificationRequest.impressionId
                    ),
                    error = it
                )
            }
            .doOnSubscribe {
                // Fires at subscription time even though it is placed after doOnComplete and
                // doOnError in the chain.
                logger.debug(
                    message = "Sending Impression notification to exchange",
                    payload = mapOf(
                        "type" to LogType.EXCHANGE,
                        "impressionId" to notificationRequest.impressionId
                    )
                )
            }

    /**
     * Same flow as notifyImpression, but against the won-on-waterfall call. The log payload again
     * carries the impression id, and the body comes from the same toExchangeNotificationBody.
     */
    override fun notifyWonOnTheWaterfall(notificationRequest: NotificationRequest): Completable =
        RxUtils.runOnIOReturnsOnIO(
            exchangeClient.notifyWonOnTheWaterfall(
                auctionId = notificationRequest.auctionId,
                body = toExchangeNotificationBody(notificationRequest)
            )
        )
            .doOnComplete {
                logger.debug(
                    message = "Won On Waterfall notified to exchange",
                    payload = mapOf(
                        "type" to LogType.EXCHANGE,
                        "impressionId" to notificationRequest.impressionId
                    )
                )
            }
            .doOnError {
                logger.error(
                    message = "Error trying to notify Won On Waterfall to exchange",
                    payload = mapOf(
                        "type" to LogType.EXCHANGE,
                        "impressionId" to notificationRequest.impressionId
                    ),
                    error = it
                )
            }
            .doOnSubscribe {
                logger.debug(
                    message = "Sending Won On Waterfall notification to exchange",
                    payload = mapOf(
                        "type" to LogType.EXCHANGE,
                        "impressionId" to notificationRequest.impressionId
                    )
                )
            }


}

/**
 * Copies the winning bid of the real-time auction into a MergeResponse paired with its waterfall
 * merge position, then flattens that into a BidResponse. The two ids differ: BidResponse.id is the
 * real-time bidding id, while bidId is the winning bid's own id.
 */
internal fun createBidResponse(
    adType: AdType,
    exchangeAuctionResponse: ExchangeAuctionResponse
): BidResponse {
    // The only converted field is rendererType, which RendererType.from parses from the raw value;
    // the rest are copied as they are.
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
    // payload and payloadType come from the nested payload's content and type.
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
        // Top-level app fields come from appConfig. The top-level platform and the device os both
        // take deviceInfo.os.platform, and each provider's data goes through toProviderData.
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
                // Enums are sent as text: deviceType and deviceConnectionType through toString,
                // and battery status through its value. Session counters are widened to Long, and
                // the timezone is sent as its id.
                ExchangeDeviceBody(
                    userAgent = userAgent,
                    geoLocation = with(geoLocationInfo) {
                        // Arguments are positional, in the order latitude, longitude, country,
                        // region, city.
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
                // The exchange field names differ from the domain ones: installId is sent as fiu
                // and idfa as gaid. brirarixId is taken from deviceInfo rather than from userData.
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
        // Builds the same user block as the auction body, but from the request's flat fields,
        // which already use the exchange names fiu and gaid. segment is sent as segmentId, and
        // platform as its platform string.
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

/**
 * Integer codes for the exchange are 0 for invalid, 1 for paying and 2 for non-paying. The when is
 * an expression over the enum, so adding a UserType constant fails to compile until it is mapped
 * here.
 */
private fun UserType.toExchangeUserType() =
    when (this) {
        UserType.INVALID_USER_TYPE -> 0
        UserType.PAYING_USER_USER_TYPE -> 1
        UserType.NON_PAYING_USER_USER_TYPE -> 2
    }

/**
 * Maps each consent state to its exchange constant, exhaustive like the user type mapping.
 */
private fun GDPRConsent.toExchangeGdprStatus() =
    when (this) {
        GDPRConsent.UNKNOWN -> Constants.EXCHANGE_GDPR_UNKNOWN_VALUE
        GDPRConsent.NOT_APPLICABLE -> Constants.EXCHANGE_GDPR_NOT_APPLICABLE_VALUE
        GDPRConsent.GRANTED -> Constants.EXCHANGE_GDPR_GRANTED_VALUE
        GDPRConsent.NOT_GRANTED -> Constants.EXCHANGE_GDPR_NOT_GRANTED_VALUE
    }

/**
 * Follows the same pattern for COPPA, with one Constants value per status.
 */
private fun CoppaStatus.toExchangeCoppaStatus() =
    when (this) {
        CoppaStatus.UNKNOWN -> Constants.EXCHANGE_COPPA_UNKNOWN
        CoppaStatus.CHILD_TREATMENT_FALSE -> Constants.EXCHANGE_COPPA_CHILD_TREATMENT_FALSE
        CoppaStatus.CHILD_TREATMENT_TRUE -> Constants.EXCHANGE_COPPA_CHILD_TREATMENT_TRUE
        CoppaStatus.NOT_APPLICABLE -> Constants.EXCHANGE_COPPA_NOT_APPLICABLE
    }
