/*
 * Supplies the current UserType each time get is called.
 */
package com.brirarix.libs.ads.core.domain.session

import com.brirarix.libs.ads.core.domain.UserType

/**
 * Tells the SDK which kind of user is playing; the host may supply its own.
 */
interface UserTypeProvider {
    fun get(): UserType
}
