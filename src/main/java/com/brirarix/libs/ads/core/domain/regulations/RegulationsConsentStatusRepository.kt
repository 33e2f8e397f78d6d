/*
 * Stores boolean regulation flags; get returns null for a regulation that has never been set.
 */
package com.brirarix.libs.ads.core.domain.regulations

interface RegulationsConsentStatusRepository {
    fun put(regulation: Regulation, consentStatus: Boolean)
    fun putAll(statuses: Map<Regulation, Boolean>)
    fun get(regulation: Regulation): Boolean?
    fun getAll(): Map<Regulation, Boolean>
}
