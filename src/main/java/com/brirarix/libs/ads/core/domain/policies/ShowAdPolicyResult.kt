/*
 * Common type for policy answers; the compliance service treats any result that is not a reject as
 * allowing.
 */
package com.brirarix.libs.ads.core.domain.policies

interface ShowAdPolicyResult
