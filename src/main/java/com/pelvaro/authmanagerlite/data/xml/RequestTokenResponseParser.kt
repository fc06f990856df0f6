/*
 * Parses a request-token XML response into a RequestTokenResponse. It collects the text of six
 * known elements at their end tags, then derives an absolute expiry timestamp. If the lifetime
 * duration parses, the timestamp is that duration added to the current time; otherwise it comes
 * from the ISO 8601 expiry. The raw strings, the timestamp and the constructor's serviceUrl go
 * into the response, which is validated before it is returned.
 */
package com.pelvaro.authmanagerlite.data.xml

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import org.koin.core.inject
import org.xmlpull.v1.XmlPullParser

class RequestTokenResponseParser(input: String, private val serviceUrl: String): BaseXmlParser<RequestTokenResponse>(input), AMLKoinComponent {
    private val tag = "RequestTokenResponseParser"
    private val forServiceTag = "for-service"
    private val issuedTag = "issued"
    private val expiryTag = "expiry"
    private val lifetimeTag = "lifetime"
    private val tokenTag = "token"
    private val webLogoffUrlTag = "webLogoffUrl"
    private val dateParser by inject<DateTimeParser>()

    override fun parse(): RequestTokenResponse {
        var eventType = basePullParser.eventType
        var name: String?
        var text = ""
        var forService  = ""
        var issued = ""
        var expiry = ""
        var lifetime = ""
        var token = ""
        var webLogoffUrl = ""

        // Unknown elements are ignored, and a repeated element keeps its last text.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            name = basePullParser.name
            when (eventType) {
                XmlPullParser.TEXT -> text = basePullParser.text
                XmlPullParser.END_TAG -> when {
                    name == forServiceTag -> forService  = text
                    name == issuedTag -> issued = text
                    name == expiryTag -> expiry = text
                    name == lifetimeTag -> lifetime = text
                    name == tokenTag -> token = text
                    name == webLogoffUrlTag -> webLogoffUrl = text
                }
            }
            eventType = basePullParser.next()
        }

        // Calculate lifetime from expiry if lifetime is missing
        var expiryTimeStamp: Long

        // A missing lifetime stays "" and fails the pattern, giving -1. Example: "00:05:00" yields
        // 300,000 ms, which is then added to the current time.
        val lifeTimeInMilliSec = dateParser.parseLifeTime(lifetime)
        expiryTimeStamp = when {
            lifeTimeInMilliSec == DateTimeParser.getInvalidValue() -> {
                //Lifetime format is invalid or it is missing. Parsing from expiry.
                dateParser.parseIso8601(expiry)
            }
            else -> {
                //Adding lifetime to current time, returned time is with in epoch (number of milli secs).
                lifeTimeInMilliSec + System.currentTimeMillis()
            }
        }

        // Arguments are positional, so their order must follow the RequestTokenResponse
        // constructor.
        val requestToken = RequestTokenResponse(
            forService,
            issued,
            expiry,
            lifetime,
            token,
            expiryTimeStamp,
            webLogoffUrl,
            serviceUrl
        )
        requestToken.validate()
        logFinished(tag)
        return requestToken
    }
}
