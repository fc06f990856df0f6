/*
 * Reads a discovery document into one CtxStoreDiscoveryDocument holding the authentication
 * endpoint, the endpoint and every Service element in document order. parse walks the whole
 * document and keeps the latest text, so the closing AuthEnd-point and End-point tags can store
 * it. Each Service start tag goes to parseService, which consumes the element up to its closing
 * tag and returns its SRID, Name, Address and type attribute. Both methods move the same parser. A
 * parse error is logged and ends the walk, keeping the services already read.
 */
package com.pelvaro.workspace.helper.discovery

import com.pelvaro.workspace.helper.model.CtxStoreDiscoveryDocument
import com.pelvaro.workspace.helper.model.DiscoveryDocumentService

import java.io.IOException
import java.util.ArrayList

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class DiscoveryDocumentParser(input: String) : XmlDocumentParser<CtxStoreDiscoveryDocument>(input) {

    private val authEndpointTag = "AuthEnd-point"
    private val endPointTag = "End-point"
    private val serviceTag = "Service"
    private val srIdTag = "SRID"
    private val nameTag = "Name"
    private val addressTag = "Address"
    private val logTag = "DiscoveryDocumentParser"

    override fun parse(): CtxStoreDiscoveryDocument {
        var eventType = xmlResponseParser.eventType
        var type = ""
        val doc = CtxStoreDiscoveryDocument()
        // The list is assigned to the document only after the walk, so input with no Service
        // elements yields an empty list.
        val services = ArrayList<DiscoveryDocumentService>()

        while (eventType != XmlPullParser.END_DOCUMENT) {
            val name = xmlResponseParser.name
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    if (name == serviceTag) {
                        services.add(parseService())
                    }
                }
                // Whitespace between tags is also a text event, so this holds the text immediately
                // before the next closing tag.
                XmlPullParser.TEXT -> type = xmlResponseParser.text
                XmlPullParser.END_TAG -> {
                    if (name == authEndpointTag) {
                        logger.debug(logTag, "AuthEnd-point tag found in DiscoveryDocumentParser")
                        // If the tag appears more than once, the last occurrence's text wins.
                        doc.authEndpoint = type
                    }
                    else if (name == endPointTag) {
                        logger.debug(logTag, "End-point tag found in DiscoveryDocumentParser")
                        doc.endPoint = type
                    }
                }
            }

            try {
                eventType = xmlResponseParser.next()
            } catch (e: XmlPullParserException) {
                logger.error(logTag, "Error occured while parsing CtxStoreDiscoveryDocument: ${e}.message")
                break
            } catch (e: IOException) {
                logger.error(logTag, "Error occured while parsing CtxStoreDiscoveryDocument: ${e}.message")
                break
            }
        }
        doc.listOfServices = services
        return doc
    }

    /**
     * Must be called on a Service start tag, since the first pass reads that tag's type attribute.
     * Fields are then filled as their closing tags arrive; for example, <Service
     * type="x"><SRID>s1</SRID></Service> gives srId s1 and type x. It stops on the closing Service
     * tag, so parse's next call to next() moves past it. Absent fields stay empty strings.
     */
    fun parseService(): DiscoveryDocumentService {
        var name = xmlResponseParser.name
        var eventType = xmlResponseParser.eventType
        var text: String = ""
        var type: String = ""
        var srId: String = ""
        var serviceName = ""
        var serviceAddress = ""

        while (!(name == serviceTag && eventType == XmlPullParser.END_TAG)) {
            if (eventType == XmlPullParser.END_DOCUMENT)
                break
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    if (name == serviceTag) {
                        type = xmlResponseParser.getAttributeValue(null, "type") ?: ""
                    }
                }
                XmlPullParser.TEXT -> text = xmlResponseParser.text
                XmlPullParser.END_TAG -> {
                    if (name == srIdTag) {
                        srId = text
                    }
                    else if (name == nameTag) {
                        serviceName = text
                    }
                    else if (name == addressTag) {
                        serviceAddress = text
                    }
                }
            }

            try {
                xmlResponseParser.next()
            } catch (e: XmlPullParserException) {
                logger.error(logTag, "Error occured while parsing service in Account records: ${e}.message")
                break
            } catch (e: IOException) {
                logger.error(logTag, "Error occured while parsing service in  Account records: ${e}.message")
                break
            }
            // These are re-read after each step because the loop condition tests the parser's new
            // position.
            name = xmlResponseParser.name
            eventType = xmlResponseParser.eventType
        }

        return DiscoveryDocumentService(srId, serviceName, serviceAddress, type)
    }

}
