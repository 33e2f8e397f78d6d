/*
 * Four states of a user's GDPR ad consent, including not set and not applicable.
 */
package com.brirarix.ads

enum class GDPRConsent {
    GRANTED,
    NOT_SET,
    NOT_GRANTED,
    NOT_APPLICABLE
}
