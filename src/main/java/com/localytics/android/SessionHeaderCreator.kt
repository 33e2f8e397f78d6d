/*
 * Called once per stored record, and TopazClient adds keys to the returned map.
 */
package com.localytics.android

/**
 * Builds the header that [TopazClient] writes with each event and screen of a session.
 */
interface SessionHeaderCreator {

    fun createHeader(): MutableMap<String, String>
}
