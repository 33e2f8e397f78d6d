/*
 * Supplies identifiers as random UUID strings, a new one on each call.
 */
package com.brirarix.libs.ads.core.infrastructure

import com.brirarix.libs.ads.core.domain.UUIDGenerator
import java.util.UUID

class DefaultUUIDGenerator : UUIDGenerator {
  override fun next(): String = UUID.randomUUID().toString()
}
