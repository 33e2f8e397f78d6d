/*
 * Abstracts a source of identifier strings, which the cache executor uses for each routine id.
 */
package com.brirarix.libs.ads.core.domain

interface UUIDGenerator {
    fun next(): String
}
