/*
 * Keys for the boolean regulation flags kept in the status repository.
 */
package com.brirarix.libs.ads.core.domain.regulations

enum class Regulation {
    isUserCantGiveGDPRConsent
}
