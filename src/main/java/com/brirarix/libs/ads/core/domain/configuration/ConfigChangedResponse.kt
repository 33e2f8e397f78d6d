/*
 * Marker interface with no members, used as the result type of isLatest.
 */
package com.brirarix.libs.ads.core.domain.configuration

interface ConfigChangedResponse
