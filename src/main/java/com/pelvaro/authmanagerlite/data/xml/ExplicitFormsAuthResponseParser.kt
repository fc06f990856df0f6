/*
 * Walks an authenticate-response XML document with the pull parser from BaseXmlParser and extracts
 * a webview credential. Each element's text is held in text and copied to the matching local when
 * its end tag arrives. When a Credential closes and its Type was webview (ignoring case), the
 * collected values go into the response. That response is then checked with validateWebView, and
 * completion is logged.
 */
package com.pelvaro.authmanagerlite.data.xml

import com.pelvaro.authmanagerlite.data.model.AuthenticateResponse
import org.xmlpull.v1.XmlPullParser

class ExplicitFormsAuthResponseParser(input: String): BaseXmlParser<AuthenticateResponse>(input) {
    private val tag = "ExplicitFormsAuthResponseParser"
    private val credentialTag = "Credential"
    private val postBackTag = "PostBack"
    private val cancelPostBackTag = "CancelPostBack"
    private val typeTag = "Type"
    private val startUrlTag = "StartUrl"
    private val webviewType: String = "webview"
    
    override fun parse(): AuthenticateResponse {
        var eventType = basePullParser.eventType
        var name: String? = null
        // Holds the latest TEXT event, so an element with no text of its own takes whatever text
        // came before it.
        var text = ""
        var postBack  = ""
        var cancelPostBack = ""
        var type  = ""
        var startUrl = ""

        val authenticateResponse = AuthenticateResponse()
        while (eventType != XmlPullParser.END_DOCUMENT) {
            name = basePullParser.name
            when (eventType) {
                XmlPullParser.TEXT -> text = basePullParser.text
                XmlPullParser.END_TAG -> when {
                    name == postBackTag -> postBack = text
                    name == cancelPostBackTag -> cancelPostBack = text
                    name == typeTag -> type = text
                    name == startUrlTag -> startUrl = text
                    // Locals are not reset between credentials, so a later webview credential that
                    // lacks a child keeps the earlier credential's value. If several match, the
                    // last one wins.
                    name == credentialTag && webviewType .equals (type, ignoreCase = true) -> {
                        authenticateResponse.postBack = postBack
                        authenticateResponse.cancelPostback = cancelPostBack
                        authenticateResponse.credentialType = type
                        authenticateResponse.webViewStartUrl = startUrl
                    }
                }
            }
            // Advancing at the end of the loop means the starting event is handled before the
            // first next call.
            eventType = basePullParser.next()
        }
        // Runs even when no webview credential matched, in which case the response still has its
        // default fields.
        authenticateResponse.validateWebView(webviewType)
        logFinished(tag)
        return authenticateResponse
    }
}
