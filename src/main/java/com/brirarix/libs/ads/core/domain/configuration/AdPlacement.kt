/*
 * Pairs a placement identifier with the AdType of media it serves.
 */
package com.brirarix.libs.ads.core.domain.configuration

import com.brirarix.libs.ads.core.domain.AdType

data class AdPlacement(val id: String, val mediaType: AdType)
