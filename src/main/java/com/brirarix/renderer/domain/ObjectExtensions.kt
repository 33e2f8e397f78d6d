/*
 * Provides a null fallback whose block runs only on null, plus a shortcut to an object's runtime
 * Kotlin class.
 */
package com.brirarix.renderer.domain

import kotlin.reflect.KClass

fun <T : Any> T?.ifNull(block: () -> T): T {
    return this ?: block()
}

val <T : Any> T.kClass: KClass<T>
    get() = javaClass.kotlin
