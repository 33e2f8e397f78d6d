package com.eldatec.libs.gdpr

import java.util.Locale

/**
 * The user's country, from the default locale.
 */
object Localization {

    /** ISO 3166 alpha-2 code such as "FR"; empty when the locale names no country. */
    @JvmStatic
    fun getLocaleCountry(): String? = Locale.getDefault().country
}
