/*
 * Two states a cache routine can be in: running or finished.
 */
package com.brirarix.libs.ads.core.domain.waterfalls

enum class CacheRoutineStatus {

    running,
    finished
}
