/*
 * Deserializes a JSON auth challenge with the inherited Gson. When run through parseValidated, the
 * result is checked by the challenge's own validate method.
 */
package com.pelvaro.authmanagerlite.data.xml

import com.pelvaro.authmanagerlite.data.model.AuthChallenge

class AuthChallengeJsonParser(private val input: String) : GsonParser<AuthChallenge>() {

    private fun parseAuthChallenge(): AuthChallenge =
        gson.fromJson(input, AuthChallenge::class.java)

    private fun validateChallenge(result: AuthChallenge) {
        result.validate()
    }

    override fun validate(t: AuthChallenge) {
        return validateChallenge(t)
    }

    /**
     * No checking happens here; callers that need a validated challenge go through parseValidated.
     */
    override fun parse(): AuthChallenge {
        return parseAuthChallenge()
    }
}
