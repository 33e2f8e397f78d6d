/*
 * Keeps the current GDPR consent and COPPA status in memory and pushes each change to every
 * configured provider; the isUserCantGiveGDPRConsent flag lives in the status repository instead.
 * Each setter stores the value first and then broadcasts it, and start() pushes the initial
 * values, so providers only see the constructor values once start is called. Every broadcast
 * re-reads configuredProviders and wraps each provider call in runCatching, so a provider that
 * throws is logged and the rest still receive the value. Reads come from the fields or the
 * repository, never from the providers.
 */
package com.brirarix.libs.ads.core.domain.regulations

import com.brirarix.libs.ads.core.domain.providers.ProviderService
import com.brirarix.libs.ads.core.domain.providers.ProviderServiceLocator
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage

internal class RegulationConsentServiceImplementation(
    initialGDPRConsent: GDPRConsent,
    initialCoppaStatus: CoppaStatus,
    private val providerServiceLocator: ProviderServiceLocator,
    private val regulationsConsentStatusRepository: RegulationsConsentStatusRepository
) : RegulationConsentService {

    /**
     * Seeded from the constructor; these values reach providers only when start() or a setter
     * runs.
     */
    private var _gdprConsent: GDPRConsent = initialGDPRConsent
    private var _coppaStatus: CoppaStatus = initialCoppaStatus

    private val logger = Logger(
        RegulationConsentServiceImplementation::class,
        LoggingPackage.DOMAIN
    )

    /**
     * Sends GDPR first and then COPPA to every configured provider; calling it again resends the
     * same values.
     */
    override fun start() {
        setGdprStatusOnProviders(gdprConsent)
        setCoppaStatusOnProviders(coppaStatus)
    }

    override var gdprConsent: GDPRConsent
        get() {
            return _gdprConsent
        }
        set(gdprConsent) {
            // Stored before broadcasting, so anything that reads gdprConsent during the broadcast
            // already gets the new value. There is no equality check, so setting the same value
            // broadcasts it again.
            _gdprConsent = gdprConsent
            setGdprStatusOnProviders(gdprConsent)
        }
    override var coppaStatus: CoppaStatus
        get() {
            return _coppaStatus
        }
        set(coppaStatus) {
            _coppaStatus = coppaStatus
            setCoppaStatusOnProviders(coppaStatus)
        }

    /**
     * Returns true only for COPPA with CHILD_TREATMENT_TRUE; CHILD_TREATMENT_FALSE, UNKNOWN,
     * NOT_APPLICABLE and any other regulation name all give false.
     */
    override fun hasUserRegulation(regulation: String): Boolean {
        return when (regulation) {
            RegulationSupport.COPPA -> coppaStatus == CoppaStatus.CHILD_TREATMENT_TRUE
            else -> false
        }
    }

    /**
     * Reads the repository on every access; when nothing is stored it logs a warning and reports
     * false.
     */
    override val userCantGiveGDPRConsent: Boolean
        get() {
            return getStatusForRegulation(Regulation.isUserCantGiveGDPRConsent, false)
        }

    /**
     * Example: GRANTED, UNKNOWN and a stored true give {gdprConsent=GRANTED, coppaStatus=UNKNOWN,
     * isUserCantGiveGDPRConsent=1}. An unset flag logs a warning and yields 0.
     */
    override val analyticsData: Map<String, Any>
        get() {
            return mapOf(Pair("gdprConsent", gdprConsent.name))
                .plus(Pair("coppaStatus", coppaStatus.name))
                .plus(
                    Pair(
                        Regulation.isUserCantGiveGDPRConsent.name,
                        userCantGiveGDPRConsent.toInt()
                    )
                )
        }

    /**
     * Persisted first, so userCantGiveGDPRConsent reports the new status even when every provider
     * call fails.
     */
    override fun setUserCantGiveGDPRConsent(status: Boolean) {
        regulationsConsentStatusRepository.put(Regulation.isUserCantGiveGDPRConsent, status)
        setUserCantGiveGDPRConsentOnProviders(Regulation.isUserCantGiveGDPRConsent, status)
    }

    /**
     * Each failure is caught per provider, so the loop goes on; the log payload carries the
     * provider id, the exception's class name and its message.
     */
    private fun setGdprStatusOnProviders(gdprConsent: GDPRConsent) {
        providerServiceLocator.configuredProviders.forEach {
            runCatching {
                it.gdprConsent = gdprConsent
            }.onFailure { throwable ->
                logger.error(
                    message = "Error setting GDPR consent on provider: ${it.providerId}",
                    payload = mapOf(
                        "type" to LogType.UNHANDLED_ERROR,
                        "provider_id" to it.providerId,
                        "exception" to throwable::class.simpleName,
                        "error" to throwable.localizedMessage
                    ),
                    error = throwable
                )
            }

        }
    }

    private fun setCoppaStatusOnProviders(coppaStatus: CoppaStatus) {
        providerServiceLocator.configuredProviders.forEach {
            runCatching {
                it.coppaStatus = coppaStatus
            }.onFailure { throwable ->
                logger.error(
                    message = "Error setting COPPA status on provider: ${it.providerId}",
                    payload = mapOf(
                        "type" to LogType.UNHANDLED_ERROR,
                        "provider_id" to it.providerId,
                        "exception" to throwable::class.simpleName,
                        "error" to throwable.localizedMessage
                    ),
                    error = throwable
                )
            }
        }
    }

    /**
     * Goes through setRegulationStatus, which routes this regulation to each provider's
     * setUserCantGiveGDPRConsent.
     */
    private fun setUserCantGiveGDPRConsentOnProviders(regulation: Regulation, newStatus: Boolean) {
        providerServiceLocator.configuredProviders.forEach {
            runCatching {
                it.setRegulationStatus(regulation, newStatus)
            }.onFailure { throwable ->
                logger.error(
                    message = "Error notifying regulations to provider ${it.providerId}",
                    payload = mapOf(
                        "type" to LogType.UNHANDLED_ERROR,
                        "provider_id" to it.providerId,
                        "exception" to throwable::class.simpleName,
                        "error" to throwable.localizedMessage
                    ),
                    error = throwable
                )
            }
        }

    }

    /**
     * The elvis operator only replaces a missing entry: a stored false comes back as false with no
     * warning.
     */
    private fun getStatusForRegulation(regulation: Regulation, fallback: Boolean): Boolean {
        return regulationsConsentStatusRepository.get(regulation) ?: run {
            logger.warning(
                "Could not get a consent status for $regulation. We are returning $fallback as a fallback value",
                mapOf(
                    "type" to LogType.UNHANDLED_ERROR
                )
            )
            fallback
        }
    }
}
