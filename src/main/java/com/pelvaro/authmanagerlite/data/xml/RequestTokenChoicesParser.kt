/*
 * Scans a token-choices XML document for a choice whose protocol is ExplicitForms and records its
 * protocol and location in an AuthChoice, which validateProtocol then checks. Each element's text
 * is held until its end tag assigns it to a local.
 */
package com.pelvaro.authmanagerlite.data.xml

import com.pelvaro.authmanagerlite.data.model.AuthChoice
import org.xmlpull.v1.XmlPullParser

class RequestTokenChoicesParser(input: String): BaseXmlParser<AuthChoice>(input) {
    private val tag = "RequestTokenChoicesParser"
    private val choiceTag = "choice"
    private val protocolTag = "protocol"
    private val locationTag = "location"
    private val explicitFormsType = "ExplicitForms"

    override fun parse(): AuthChoice {
        var eventType = basePullParser.eventType
        var name: String? = null
        var text = ""
        var protocol = ""
        var location = ""
        val authChoice = AuthChoice()

        while (eventType != XmlPullParser.END_DOCUMENT) {
            name = basePullParser.name
            when (eventType) {
                XmlPullParser.TEXT -> text = basePullParser.text
                XmlPullParser.END_TAG -> when {
                    name == protocolTag -> protocol = text
                    name == locationTag -> location = text
                    // Locals persist across choices, so the last matching choice wins. A matching
                    // choice without a location element inherits the previous choice's location.
                    name == choiceTag && protocol .equals (explicitFormsType, ignoreCase = true) -> {
                        authChoice.protocol = protocol
                        authChoice.location = location
                    }
                }
            }
            eventType = basePullParser.next()
        }
        // Called even if no ExplicitForms choice was found, leaving the AuthChoice at its
        // defaults.
        authChoice.validateProtocol(explicitFormsType)
        logFinished(tag)
        return authChoice
    }
}
