/*
 * Supplies a user type provider that always reports the non-paying user type, whatever the
 * session.
 */
package com.brirarix.libs.ads.core

import com.brirarix.libs.ads.core.domain.UserType
import com.brirarix.libs.ads.core.domain.session.UserTypeProvider

class NonPayingUserTypeProvider() : UserTypeProvider {
    override fun get(): UserType {
        return UserType.NON_PAYING_USER_USER_TYPE
    }
}
