/*
 * Internal GDPR consent states; the public NOT_SET maps to UNKNOWN.
 */
package com.brirarix.libs.ads.core.domain.regulations

enum class GDPRConsent {
    UNKNOWN,
    GRANTED,
    NOT_GRANTED,
    NOT_APPLICABLE
}
