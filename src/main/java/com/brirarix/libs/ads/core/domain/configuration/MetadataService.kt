/*
 * Looks up metadata by key; callers must cast the untyped, possibly null result.
 */
package com.brirarix.libs.ads.core.domain.configuration

interface MetadataService {
    fun getValueFromKey(key: String): Any?
}
