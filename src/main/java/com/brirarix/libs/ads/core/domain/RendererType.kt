/*
 * Maps renderer identifier strings to a renderer kind. from() returns Invalid for any string other
 * than its two exact, case-sensitive matches.
 */
package com.brirarix.libs.ads.core.domain

enum class RendererType {
    Invalid,
    Generic,
    Dedicated;

    val isGeneric
        get() = this == Generic
    val isDedicated
        get() = this == Dedicated

    companion object {
        fun from(str: String): RendererType =
            when (str) {
                "GENERIC_RENDERER" -> Generic
                "DEDICATED_RENDERER" -> Dedicated
                else -> Invalid
            }
    }
}
