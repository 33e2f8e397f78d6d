/*
 * Process-wide header source: AnalyticsManager sets appId and adds modifiers, and createHeader
 * builds a fresh map from them on each call.
 */
package com.eldatec.libs.analytics

import com.localytics.android.SessionHeaderCreator
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The Topaz session header: the app id, then the fields of each [AnalyticsHeaderModifier].
 */
object TopazSessionHeaderCreator : SessionHeaderCreator {

    /**
     * Volatile so the id set during finishInit is seen by whichever thread builds the header;
     * empty until then.
     */
    @Volatile
    internal var appId: String = ""

    private val modifiers = CopyOnWriteArrayList<AnalyticsHeaderModifier>()

    internal fun addHeaderModifier(modifier: AnalyticsHeaderModifier) {
        modifiers.addIfAbsent(modifier)
    }

    override fun createHeader(): MutableMap<String, String> {
        val header = mutableMapOf("app_id" to appId)
        // Modifiers run in the order they were added and may overwrite app_id.
        modifiers.forEach { it.editHeader(header) }
        return header
    }
}
