/*
 * Pairs the BriraRix adapter version with the mediation adapter version for a single adapter.
 */
package com.brirarix.libs.ads.core.domain.exceptions

internal data class AdapterVersions(val briraRixVersion: String, val mediationVersion: String)
