/*
 * Keeps the flags in an in-memory map, so they last only as long as this instance. putAll
 * overwrites the keys it is given and leaves the others as they are. getAll returns the live map
 * itself, so later puts show through it.
 */
package com.brirarix.libs.ads.core.domain.regulations

internal class RegulationsConsentStatusRepositoryImplementation : RegulationsConsentStatusRepository {
    private val regulationStatuses: MutableMap<Regulation, Boolean> = mutableMapOf()

    override fun put(regulation: Regulation, consentStatus: Boolean) {
        regulationStatuses[regulation] = consentStatus
    }

    override fun putAll(statuses: Map<Regulation, Boolean>) {
        statuses.forEach {
            regulationStatuses[it.key] = it.value
        }
    }

    override fun get(regulation: Regulation): Boolean? {
        return regulationStatuses[regulation]
    }

    override fun getAll(): Map<Regulation, Boolean> {
        return regulationStatuses
    }
}
