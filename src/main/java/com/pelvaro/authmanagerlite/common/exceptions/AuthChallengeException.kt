/*
 * AMLException for challenge handling, whose constants serve as descriptions.
 */
package com.pelvaro.authmanagerlite.common.exceptions

class AuthChallengeException : AMLException {
    constructor(description: String): super(description)

    constructor(description: String, cause: Throwable): super(description, cause)

    companion object {
        // Same text as RequestTokenParamException.REQUEST_PARAM_STORE_URL_EMPTY, including the
        // trailing space.
        const val MANDATORY_ATTRIBUTE_EMPTY = "Mandatory attribute is empty "

        //challenge
        const val UNSUPPORTED_CHALLENGE_FORMAT = "Unsupported challenge format"

    }
}
