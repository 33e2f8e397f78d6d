package com.brirarix.libs.ads.core.domain.events

/**
 * Supertype of every event sent on the SDK's domain event stream.
 */
interface DomainEvent
