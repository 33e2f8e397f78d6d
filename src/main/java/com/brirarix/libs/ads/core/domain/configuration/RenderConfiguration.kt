/*
 * Groups the render mode string with its Mopub settings.
 */
package com.brirarix.libs.ads.core.domain.configuration

data class RenderConfiguration(
    val mode: String,
    val moPub: Mopub
)
