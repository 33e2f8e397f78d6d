/*
 * No Gson annotations; pairs string options with custom tags kept free of duplicates.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

data class ConfigQueryParams(
    val options: Map<String, String>,
    val customTags: Set<String>
)
