/*
 * Thrown when a bid response lacks a placement id; it keeps the provider id and ad type for
 * callers.
 */
package com.brirarix.libs.ads.core.domain.exceptions

import com.brirarix.libs.ads.core.domain.AdType

internal class MissingPlacementIdException(val providerId: String, val adType: AdType) : Throwable("Placement Id not found in bid response")
