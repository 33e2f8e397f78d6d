/*
 * Holds, as one immutable record, what an auction notification carries: auction, app, SDK and
 * provider identifiers, user segmentation, consent and COPPA status, and experiment values.
 */
package com.brirarix.libs.ads.core.domain.auctions

import com.brirarix.libs.ads.core.domain.AdType
import com.brirarix.libs.ads.core.domain.UserType
import com.brirarix.libs.ads.core.domain.regulations.CoppaStatus
import com.brirarix.libs.ads.core.domain.regulations.GDPRConsent

/**
 * No property is nullable or defaulted, so every value must be supplied; equals and copy span all
 * of them.
 */
data class NotificationRequest(
  val auctionId: String,
  val publisherId: String,
  val applicationId: String,
  val sdkProvider: String,
  val sdkVersion: String,
  val platform: Platform,
  val providerId: String,
  val mediaType: AdType,
  val impressionId: String,
  val clientTimestamp: String,
  val fiu: String,
  val sessionId: String,
  val userType: UserType,
  val customSegmentationTags: Set<String>,
  val gdprConsentStatus: GDPRConsent,
  val coppaStatus: CoppaStatus,
  val customUserId: String,
  val impressionPayload: String,
  val segment: String,
  val brirarixId: String,
  val appSetId: String,
  val gaid: String,
  val experiments: Map<String, Any>
)
