@file:JvmName("AdsConfigurationRequestBuilderKt")

package com.brirarix.libs.ads.core.infrastructure.configuration

import com.brirarix.libs.ads.core.domain.UserType

/**
 * The when is exhaustive, so a new UserType will not compile until it is mapped here.
 */
fun UserType.toConfigurationRequest(): String {
    return when (this) {
        UserType.PAYING_USER_USER_TYPE -> "paying_user"
        UserType.NON_PAYING_USER_USER_TYPE -> "non_paying_user"
        UserType.INVALID_USER_TYPE -> "USER_TYPE_INVALID"
    }
}
