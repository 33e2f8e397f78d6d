/*
 * Holds one bid from a merge response, carrying its ids, payload, renderer type and a TTL kept as
 * text.
 */
package com.brirarix.libs.ads.core.infrastructure.auction

import com.brirarix.libs.ads.core.domain.RendererType

class MergeResponseBid(
    val id: String,
    val providerId: String,
    val impressionPayload: String,
    val keywords: String,
    val payload: MergeResponsePayload,
    val ttlInMillis: String,
    val rendererType: RendererType,
    val bidId: String
)
