/*
 * Maps an Extension element to an empty object, discarding its content.
 */
package com.brirarix.renderer.domain.vast.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
class Extension
