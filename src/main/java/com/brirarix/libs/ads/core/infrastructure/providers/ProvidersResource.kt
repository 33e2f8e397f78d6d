/*
 * Wraps the provider description list that ProviderFactory reads from DeliveryContext or from its
 * built-in default.
 */
package com.brirarix.libs.ads.core.infrastructure.providers

import androidx.annotation.Keep

@Keep
data class ProvidersResource(
    val providers: List<ProviderDescription>
)
