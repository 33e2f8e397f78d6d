/*
 * Turns a VAST XML string into the Vast model using Jackson's XML mapper over Woodstox streams.
 * Newline indentation is stripped from the input first. A mapper is then built fresh for each
 * call, with external entities disabled, a cap on attribute size, element text bound to a property
 * named value, and failure on any unrecognised element or attribute.
 */
package com.brirarix.renderer.domain.vast.parser

import com.ctc.wstx.stax.WstxInputFactory
import com.ctc.wstx.stax.WstxOutputFactory
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule
import com.fasterxml.jackson.dataformat.xml.XmlFactory
import com.fasterxml.jackson.dataformat.xml.XmlMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.brirarix.renderer.domain.vast.model.Vast
import javax.xml.stream.XMLInputFactory

class VastXmlParser {
    fun parse(xml: String): Vast {
        // No mapper state is shared between parses, since each call builds its own.
        val xmlMapper = getXmlMapper()
        return xmlMapper.readValue(minifyXml(xml), Vast::class.java)
    }

    private fun getXmlMapper(): ObjectMapper {
        val inFactory = WstxInputFactory()
        inFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false)
        inFactory.setProperty("com.ctc.wstx.maxAttributeSize", 32000)
        val outFactory = WstxOutputFactory()
        outFactory.setProperty("com.ctc.wstx.outputCDataAsText", true)
        val xmlFactory = XmlFactory(inFactory, outFactory)
        val xmlModule = JacksonXmlModule()
        xmlModule.setDefaultUseWrapper(true)
        // Text inside an element is read into a property called value, which is how fields such as
        // the wrapper's tag URI get their text.
        xmlModule.setXMLTextElementName("value")
        // Any element or attribute absent from the model makes readValue throw rather than being
        // ignored.
        return XmlMapper(xmlFactory, xmlModule).registerKotlinModule().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true)
    }

    private fun minifyXml(xml: String): String {
        // Removes a newline with the spaces around it, e.g. "<a>\n  <b>" becomes "<a><b>".
        return xml.replace("\n[ ]*|[ ]*\n".toRegex(), "")
    }
}
