/*
 * Rejecting policy result that carries the display failure reason; data class equality compares
 * that reason.
 */
package com.brirarix.libs.ads.core.domain.policies

import com.brirarix.libs.ads.core.domain.analytics.DisplayFailedReason

data class ShowAdPolicyReject(
    val displayFailedReason: DisplayFailedReason
) : ShowAdPolicyResult
