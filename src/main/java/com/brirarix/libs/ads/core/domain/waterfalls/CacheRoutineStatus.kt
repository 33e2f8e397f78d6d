package com.brirarix.libs.ads.core.domain.waterfalls

/**
 * Whether a cache routine is still in progress or has completed.
 */
internal enum class CacheRoutineStatus {

    running,
    finished
}
