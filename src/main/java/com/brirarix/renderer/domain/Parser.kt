/*
 * Contract for turning a raw input string into a value of type T.
 */
package com.brirarix.renderer.domain

interface Parser<T> {
    fun parse(input: String): T
}
