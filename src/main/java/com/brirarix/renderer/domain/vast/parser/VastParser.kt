/*
 * Parses a VAST XML document and follows its wrapper chain, returning the root document followed
 * by each fetched wrapper target in order. Each wrapper's tag URI is fetched through the resolver
 * and parsed by the same XML parser. Expansion stops at an ad without a wrapper, or once the list
 * holds five documents. Failures from fetching or parsing are not caught, so any of them aborts
 * the whole parse.
 */
package com.brirarix.renderer.domain.vast.parser

import com.brirarix.renderer.domain.Parser
import com.brirarix.renderer.domain.vast.model.Vast
import com.brirarix.renderer.domain.vast.model.Wrapper

class VastParser(
    private val vastXmlParser: VastXmlParser,
    private val resourceResolver: ResourceResolver
) : Parser<List<Vast>> {
    override fun parse(input: String): List<Vast> {
        val vast = vastXmlParser.parse(input)

        return expandVast(vast)
    }

    private fun expandVast(vast: Vast): List<Vast> {
        val expandedVast = mutableListOf<Vast>()

        expandedVast.add(vast)

        recursiveVastExpander(vast, expandedVast)

        return expandedVast
    }

    /**
     * Appends each followed document to the shared list, which serves both as the result and as
     * the depth counter.
     */
    private fun recursiveVastExpander(vast: Vast, expanded: MutableList<Vast>) {
        if (vast.ad?.wrapper == null) return

        val wrapper = vast.ad!!.wrapper!!
        val newVast = getVast(wrapper) ?: return
        expanded += newVast
        // Follow at most five wrapper levels
        if (expanded.size < 5) {
            // The root counts toward the limit: after four fetches the list holds 5 entries and
            // recursion stops, so at most four wrapper URIs are resolved.
            recursiveVastExpander(newVast, expanded)
        }
    }

    private fun getVast(wrapper: Wrapper): Vast? {
        // A wrapper whose tag URI has no text throws here instead of being skipped.
        val xml = resourceResolver.getResource(wrapper.vastAdTagURI.value!!)
        return vastXmlParser.parse(xml)
    }
}
