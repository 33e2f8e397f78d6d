/*
 * Resolves the SDK's application id and configuration server URL from metadata looked up through
 * MetadataService; each value is computed on first access and then kept.
 */
package com.brirarix.libs.ads.core.domain.configuration

class BriraRixConfiguration(private val metadataService: MetadataService) {
    /**
     * A missing id makes the first read throw; lazy keeps no failure, so each later read repeats
     * the lookup and throws again.
     */
    val applicationId: String by lazy {
        getApplicationIdFromManifest()
    }

    /**
     * The configuration server's base URL: the manifest setting when given, else the default.
     */
    val configurationServerUrl: String by lazy {
        metadataService.getValueFromKey("com.brirarix.libs.ads.configurationServerUrl")?.toString()
            ?: DEFAULT_CONFIGURATION_SERVER_URL
    }

    private fun getApplicationIdFromManifest(): String {
        val applicationIdKey = "com.brirarix.libs.ads.applicationId"
        return metadataService.getValueFromKey(applicationIdKey)?.toString()
            ?: throw Exception("You must configure your application Id in the AndroidManifest.xml. See docs here: https://sdk-docs.example/mediation-docs/#/mediation-sdk-android/integrate")
    }

    companion object {
        const val DEFAULT_CONFIGURATION_SERVER_URL = "https://config.ads-sdk.example:443"
    }
}
