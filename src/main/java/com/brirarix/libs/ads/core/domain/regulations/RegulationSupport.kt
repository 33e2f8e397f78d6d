/*
 * Holds the regulation name strings that the provider and consent checks match with when.
 */
package com.brirarix.libs.ads.core.domain.regulations

internal class RegulationSupport {
    companion object {
        const val COPPA: String = "COPPA"
    }
}
