/*
 * Scans an XML account-records document with a pull parser and returns the service for the first
 * account whose name is Store and whose Service element also has type Store. When nothing matches,
 * it returns the last result built. parse walks the document and hands each account start tag to
 * parseAccount. parseAccount checks the account's name and, for Store, calls parseService to
 * collect the SRID, Name, Address, service type and the storeGuid and customerId properties. All
 * three methods advance the same parser, so each resumes where the previous one stopped. Parse
 * errors are logged and end the scan with whatever was built so far.
 */
package com.pelvaro.workspace.helper.discovery

import com.pelvaro.workspace.helper.model.DiscoveryService

import java.io.IOException

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class AccountRecordParser(input: String) : XmlDocumentParser<DiscoveryService>(input) {
    /**
     * Tag and attribute names are compared exactly against the parser's current name, so case
     * matters.
     */
    private val serviceTag = "Service"
    private val metadataTag = "metadata"
    private val accountTag = "account"
    private val storeTag = "Store"
    private val srIdTag = "SRID"
    private val nameTag = "Name"
    /**
     * This is the lower-case name element of an account, which is distinct from the Name element
     * inside a Service that nameTag matches.
     */
    private val nameAttrTag = "name"
    private val addressTag = "Address"
    private val logTag = "AccountsRecordParser"
    private val propertyTag = "property"
    /**
     * These are the values of a property element's name attribute whose value attribute
     * parseService keeps.
     */
    private val storeGuidName = "storeGuid"
    private val customerIdName = "customerId"

    override fun parse(): DiscoveryService {
        var eventType = xmlResponseParser.eventType
        // This stays an empty service when there is no account element. Each account's result
        // replaces it, so without a Store match the last account's result is returned.
        var service = DiscoveryService()

        while (eventType != XmlPullParser.END_DOCUMENT) {
            val name = xmlResponseParser.name
            if (eventType == XmlPullParser.START_TAG) {
                if (name == accountTag) {
                    logger.debug(logTag, "Account found in Account Records. Checking for relevance")
                    try {
                        service = parseAccount()
                    } catch (e: XmlPullParserException) {
                        logger.error(logTag, "Error occured while parsing account in Account records: ${e}.message")
                        break
                    }
                    catch (e: IOException) {
                        logger.error(logTag, "Error occured while parsing account in  Account records: ${e}.message")
                        break
                    }
                    // The scan stops at the first matching account. Otherwise it resumes from
                    // where parseAccount left the parser and looks for the next account start tag.
                    if (service.type == storeTag)
                        break
                }
            }

            try {
                eventType = xmlResponseParser.next()
            } catch (e: XmlPullParserException) {
                logger.error(logTag, "Error occured while parsing Account records: ${e}.message")
                break
            } catch (e: IOException) {
                logger.error(logTag, "Error occured while parsing Account records: ${e}.message")
                break
            }
        }

        return service

    }

    /**
     * Starts on an account start tag and reads until that account's closing tag or the end of the
     * document. type keeps the latest text event, so at the closing name tag it holds that
     * element's text. For example, <name>Store</name> leads into parseService, while any other
     * name returns an empty service at once.
     */
    fun parseAccount(): DiscoveryService {
        var name = xmlResponseParser.name
        var eventType = xmlResponseParser.eventType
        val service = DiscoveryService()
        var type: String = ""

        while (!(name == accountTag && eventType == XmlPullParser.END_TAG)) {
            if (eventType == XmlPullParser.END_DOCUMENT) //Exit if end of file reached
                break
            when (eventType) {
                XmlPullParser.TEXT -> type = xmlResponseParser.text
                XmlPullParser.END_TAG -> {
                    if (name == nameAttrTag) {
                        if (type != storeTag)
                            return service
                        logger.debug(logTag, "account is mobile client specific. checking for service")
                        // This is called with the parser on the closing name tag. parseService
                        // leaves the parser on a closing account or metadata tag, and the next()
                        // below moves past it.
                        val storeService = parseService()
                        if (storeService.type == storeTag) {
                            logger.info(logTag, "Mobile client specific service found")
                            return storeService
                        }
                    }
                }
            }

            try {
                xmlResponseParser.next()
            } catch (e: XmlPullParserException) {
                logger.error(logTag, "Error occured while parsing account in Account records: ${e}.message")
                break
            } catch (e: IOException) {
                logger.error(logTag, "Error occured while parsing account in Account records: ${e}.message")
                break
            }
            // Name and event type are re-read after every step because both parseService and
            // next() move the shared parser.
            name = xmlResponseParser.name
            eventType = xmlResponseParser.eventType
        }
        return service
    }

    /**
     * Collects one service's fields from the current position until a closing account or metadata
     * tag. The type comes from the Service start tag's type attribute, and the two properties come
     * from value attributes; for example, <property name="storeGuid" value="g1"/> sets storeGuid
     * to g1. SRID, Name and Address take the last text seen before their closing tag. Missing
     * attributes and elements leave empty strings.
     */
    fun parseService(): DiscoveryService {
        var name = xmlResponseParser.name
        var eventType = xmlResponseParser.eventType
        var text: String = ""
        var type: String = ""
        var srId: String = ""
        var serviceName = ""
        var serviceAddress = ""
        var storeGuid = ""
        var customerId = ""

        while (!((name == accountTag || name == metadataTag) && eventType == XmlPullParser.END_TAG)) {
            if (eventType == XmlPullParser.END_DOCUMENT)
                break
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    if (name == serviceTag) {
                        type = xmlResponseParser.getAttributeValue(null, "type") ?: ""
                    } else if (name == propertyTag) {
                        val propName = xmlResponseParser.getAttributeValue(null, "name")
                        if (propName == storeGuidName) {
                            storeGuid = xmlResponseParser.getAttributeValue(null, "value") ?: ""
                        } else if (propName == customerIdName) {
                            customerId = xmlResponseParser.getAttributeValue(null, "value") ?: ""
                        }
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
            name = xmlResponseParser.name
            eventType = xmlResponseParser.eventType
        }
        // A field that appears more than once keeps its last value.
        return DiscoveryService(srId, serviceName, serviceAddress, type, storeGuid, customerId)
    }
}
