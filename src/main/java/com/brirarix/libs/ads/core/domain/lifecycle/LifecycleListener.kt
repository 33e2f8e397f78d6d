/*
 * Defines activity lifecycle callbacks that all default to no-ops, so implementers override only
 * the steps they need.
 */
package com.brirarix.libs.ads.core.domain.lifecycle

interface LifecycleListener {

    fun onActivityCreate() {}

    fun onActivityStart() {}

    fun onActivityResume() {}

    fun onActivityPause() {}

    fun onActivityStop() {}

    fun onActivityDestroy() {}
}
