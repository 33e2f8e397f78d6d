/*
 * Read-only view of the ad network's id and whether its SDK is initialized.
 */
package com.brirarix.libs.ads.adnets.unityads

interface ProviderInfo {

    val providerId: String

    val initialized: Boolean
}
