/*
 * Marker domain event with no data; only its type carries meaning.
 */
package com.brirarix.libs.ads.core.domain.events

class CadsConfigForceReload : DomainEvent
