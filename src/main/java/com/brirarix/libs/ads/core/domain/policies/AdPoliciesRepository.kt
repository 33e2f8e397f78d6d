/*
 * Keeps ad policies in insertion order, starting from a copy of the initial list.
 */
package com.brirarix.libs.ads.core.domain.policies

class AdPoliciesRepository(
    initialPolicies: List<AdPolicy> = listOf()
) {

    private val _policies: MutableList<AdPolicy> = initialPolicies.toMutableList()

    /**
     * Returns a copy, so later add calls never change a list already handed out.
     */
    fun policies(): List<AdPolicy> = _policies.toList()

    fun add(policy: AdPolicy) {
        _policies.add(policy)
    }

}
