/*
 * Combines the Analytics and LifecycleListener contracts into a single type for analytics
 * implementations.
 */
package com.brirarix.libs.ads.core.infrastructure.analytics

import com.brirarix.libs.ads.core.domain.Analytics
import com.brirarix.libs.ads.core.domain.lifecycle.LifecycleListener

interface DefaultBriraRixAnalytics : Analytics, LifecycleListener
