/*
 * Value type pairing a Vungle placement id with optional markup, which defaults to null.
 */
package com.brirarix.libs.ads.adnets.vungle

internal data class Placement(val placementId: String, val markup: String? = null)
