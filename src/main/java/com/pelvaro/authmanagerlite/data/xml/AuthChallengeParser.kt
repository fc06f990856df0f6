/*
 * Parses a VendorAuth challenge string into an AuthChallenge. parse rejects any string that lacks
 * the scheme name. buildChallenge then scans every quoted key/value pair into a map and reads the
 * five expected keys from it. Any exception thrown inside, including one for a missing key,
 * reaches the caller as AuthChallengeException.
 */
package com.pelvaro.authmanagerlite.data.xml

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.exceptions.AuthChallengeException
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import org.koin.core.inject
import java.util.regex.Pattern

class AuthChallengeParser : AMLKoinComponent {

    private val tag = "AuthChallengeParser"

    /**
     * Group 1 is the key: word characters with at most one inner hyphen and at least two
     * characters, such as serviceroot-hint. It is followed by ':' or '='. Group 2 is the quoted
     * value, which may be empty but may not hold a quote, space or comma. For example,
     * realm="Store" gives realm → Store, and a value containing a space never matches.
     */
    private val challengePatternText = "(\\w+?\\-?\\w+)[:=][\"]([^\" ,]*)\""
    private val keyValuePattern: Pattern = Pattern.compile(challengePatternText)
    private val logger by inject<ILogger>()

    private val authScheme = "VendorAuth"

    private val keyIndex = 1
    private val valueIndex = 2

    private val realmKey = "realm"
    private val reqTokenTemplateKey = "reqtokentemplate"
    private val reasonKey = "reason"
    private val locationsKey = "locations"
    private val serviceRootHintKey = "serviceroot-hint"

    fun parse(
        challenge: String,
        fallbackServiceUrl: String,
    ): AuthChallenge {
        // This is a case-sensitive substring test, so the scheme name may appear anywhere in the
        // string.
        if (!challenge.contains(authScheme)) {
            throw AuthChallengeException("Unsupported challenge format")
        }

        try {
            return buildChallenge(challenge, fallbackServiceUrl)
        } catch (ex: Exception) {
            throw AuthChallengeException(ex.toString(), ex)
        }
    }

    private fun buildChallenge(
        challenge: String,
        serviceUrl: String,
    ): AuthChallenge {
        val keyValueMap = HashMap<String, String>()
        val keyValueMatcher = keyValuePattern.matcher(challenge)
        while (keyValueMatcher.find()) {
            val key = keyValueMatcher.group(keyIndex)
            val value = keyValueMatcher.group(valueIndex)
            // If a key repeats, the later pair overwrites the earlier one.
            keyValueMap[key] = value
        }

        // getValue throws when the key is absent, so a missing hint fails the parse, while an
        // empty hint falls back to serviceUrl.
        var serviceRootHint: String = keyValueMap.getValue(serviceRootHintKey)
        if (serviceRootHint.isEmpty()) {
            logger.logWarning(
                tag,
                "!@ Service root hint is empty, falling back to service url provided"
            )
            serviceRootHint = serviceUrl
        }

        logger.logInfo(tag, "Parsing CitrixAuth challenge finished...")

        // The realm, template, reason and locations keys are all required, because each getValue
        // throws if its key was not matched.
        return AuthChallenge(
            realm = keyValueMap.getValue(realmKey),
            reqTokenTemplate = keyValueMap.getValue(reqTokenTemplateKey),
            reason = keyValueMap.getValue(reasonKey),
            locations = keyValueMap.getValue(locationsKey),
            serviceRootHint = serviceRootHint
        )
    }
}
