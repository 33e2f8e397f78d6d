/*
 * Read-only view of a cache routine's identifier and last visited position.
 */
package com.brirarix.libs.ads.core.domain.waterfalls

interface CacheContext {

    val identifier: String
    val theLastVisitedPosition: Int

}
