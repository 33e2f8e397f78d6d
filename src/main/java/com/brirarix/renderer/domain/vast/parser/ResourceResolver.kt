/*
 * Declares one lookup that turns a URL into its text content.
 */
package com.brirarix.renderer.domain.vast.parser

interface ResourceResolver {
    fun getResource(url: String): String
}
