/*
 * TopazSessionHeaderCreator calls editHeader with a map that already holds app_id; edits are made
 * in place.
 */
package com.eldatec.libs.analytics

/**
 * Lets a module add its own fields to the analytics session header (billing adds `is_paying_user`).
 */
interface AnalyticsHeaderModifier {

    fun editHeader(header: MutableMap<String, String>)
}
