/*
 * AMLException for an auth choice that cannot be followed: an unsupported choice or protocol, or
 * an empty location.
 */
package com.pelvaro.authmanagerlite.common.exceptions

class RequestTokenChoiceException(description: String) : AMLException(description) {
    companion object {
        const val CHOICE_NOT_SUPPORTED = "Auth choice not supported."
        const val CHOICE_LOCATION_EMPTY = "Choice location empty."
        const val CHOICE_PROTOCOL_NOT_SUPPORTED = "Choice protocol not supported "
    }
}
