/*
 * Holds an event's name, string parameters and a unique flag, each defaulted.
 */
package com.eldatec.libs.analytics

data class Event(val name: String = "null", val params: Map<String, String> = emptyMap(),
                 val unique: Boolean = false)
