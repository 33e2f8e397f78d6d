/*
 * Wraps a single unit ID in a data class, so equality compares that ID.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class Mopub(
    val unitId: UnitId
)
