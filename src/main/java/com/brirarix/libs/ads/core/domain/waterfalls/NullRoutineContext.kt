/*
 * Placeholder context used when no routine is stored, with position -1.
 */
package com.brirarix.libs.ads.core.domain.waterfalls

internal class NullRoutineContext : CacheContext {

    override val identifier: String = ""
    override val theLastVisitedPosition: Int = -1
}
