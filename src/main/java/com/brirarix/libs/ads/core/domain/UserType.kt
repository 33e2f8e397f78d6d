/*
 * Enumerates user payment categories, each with a camel-case string. toTrackingValue returns
 * exactly what toString returns.
 */
package com.brirarix.libs.ads.core.domain

enum class UserType {
    PAYING_USER_USER_TYPE,
    NON_PAYING_USER_USER_TYPE,
    INVALID_USER_TYPE;

    override fun toString(): String =
        when (this) {
            PAYING_USER_USER_TYPE -> "payingUserType"
            NON_PAYING_USER_USER_TYPE -> "nonPayingUserType"
            INVALID_USER_TYPE -> "invalidUserType"
        }

    fun toTrackingValue(): String {
        return toString()
    }
}
