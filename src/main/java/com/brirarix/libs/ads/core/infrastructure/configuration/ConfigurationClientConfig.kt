/*
 * A plain class, not a data class, so it holds url and port with reference equality.
 */
package com.brirarix.libs.ads.core.infrastructure.configuration

class ConfigurationClientConfig(val url: String,
                                val port: Int) {
}
