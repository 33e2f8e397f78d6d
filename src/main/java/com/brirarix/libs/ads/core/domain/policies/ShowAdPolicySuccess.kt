/*
 * Allowing policy result with no data; it is a plain class, so two instances never compare equal.
 */
package com.brirarix.libs.ads.core.domain.policies

class ShowAdPolicySuccess() : ShowAdPolicyResult
