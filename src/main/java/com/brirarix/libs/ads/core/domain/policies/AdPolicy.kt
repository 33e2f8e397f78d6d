/*
 * Marker type for every rule kept in the policy repository; it declares no members.
 */
package com.brirarix.libs.ads.core.domain.policies

interface AdPolicy
