package com.pelvaro.authmanagerlite.data.model

import com.pelvaro.authmanagerlite.common.exceptions.AuthChallengeException
import java.net.URI

/**
 * A challenge from a WWW-Authenticate header: the realm to get a token for, why (reason), where the
 * token is asked for (locations, the token service) and the service it is for (serviceroot-hint).
 * Stored as JSON in the token rows (Gson).
 */
data class AuthChallenge(
    val realm: String,
    val reqTokenTemplate: String = "",
    val reason: String,
    val locations: String,
    val serviceRootHint: String,
) {
    /** The service the token is for. */
    val serviceUrl: String
        get() = serviceRootHint

    /** Where a token for this challenge is requested. */
    val tokenServiceUrl: String
        get() = locations

    /** 0 = use the stored token, 1 = discard the token, 2 and 3 = discard the store's token family; -1 when not a number. */
    val reasonCode: Int
        get() = reason.toIntOrNull() ?: -1

    /** The authentication domain: the host of the service the challenge is for. */
    val authDomain: String
        get() = try {
            URI(serviceRootHint).host ?: ""
        } catch (e: Exception) {
            ""
        }

    /** The for-service of a requesttoken body. */
    fun forService(): String = realm

    /** The for-service-url of a requesttoken body. */
    fun forServiceUrl(): String = serviceUrl

    fun isValid(): Boolean =
        realm.isNotBlank() && reasonCode >= 0 && locations.isNotBlank() && serviceRootHint.isNotBlank()

    fun validate() {
        val attribute = when {
            realm.isBlank() -> "realm"
            reason.isBlank() -> "reason"
            locations.isBlank() -> "locations"
            serviceRootHint.isBlank() -> "serviceroot-hint"
            else -> return
        }
        throw AuthChallengeException(AuthChallengeException.MANDATORY_ATTRIBUTE_EMPTY + attribute)
    }
}
