/*
 * A single flag that starts false; callers flip it while holding this instance as the lock.
 */
package com.eldatec.libs.billing.google.verifier

/**
 * Shared by the tries of one receipt check, and the lock they take: once finished, later tries
 * report nothing.
 */
class SyncData {
    var finished = false
}
