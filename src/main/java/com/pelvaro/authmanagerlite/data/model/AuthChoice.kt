/*
 * Holds a chosen auth protocol and location, and checks them against an expected protocol,
 * throwing RequestTokenChoiceException on failure.
 */
package com.pelvaro.authmanagerlite.data.model

import com.pelvaro.authmanagerlite.common.exceptions.RequestTokenChoiceException

data class AuthChoice(
    var protocol: String = "",
    var location: String = "")
{
    fun validateProtocol(protocolType : String) {

        val errorString = when {
            protocol.isBlank() -> {
                "Auth choice not supported."
            }
            // The protocol match ignores case, so "oidc" passes for "OIDC"; location is checked
            // only once the protocol matches.
            !protocol.equals(protocolType,true) ->{
                "Choice protocol not supported  - ${protocol}"
            }
            location.isBlank() -> {
                "Choice location empty."
            }
            else -> {
                ""
            }
        }

        if(errorString.isNotEmpty()) {
            throw RequestTokenChoiceException(errorString)
        }
    }
}
