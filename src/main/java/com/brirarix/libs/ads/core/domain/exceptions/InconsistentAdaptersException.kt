/*
 * Reports adapter versions that differ between BriraRix and a provider, putting the provider id
 * and the given map of differences into the message.
 */
package com.brirarix.libs.ads.core.domain.exceptions

internal class InconsistentAdaptersException(providerId: String, differentVersionsByProvider: Map<String, AdapterVersions>) : Exception("There are differences in some adapter versions between BriraRix and $providerId: $differentVersionsByProvider")
