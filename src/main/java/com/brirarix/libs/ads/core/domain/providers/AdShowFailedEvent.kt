/*
 * Show error event whose name is fixed to ViewError and which adds the failure reason.
 */
package com.brirarix.libs.ads.core.domain.providers

class AdShowFailedEvent(val reason: String) : AdShowEvent(AdShowEventName.ViewError)
