/*
 * Converts token data into fixed-position string arrays and turns such arrays back into
 * ContentValues keyed by column name. The builder methods are the producers: oidcParamToArray,
 * buildDsAuthArray, defaultActiveFlags and urlToArray. The to*Values methods read the same
 * positions back, so a builder and its matching reader must agree index by index. Token objects
 * are serialized to JSON with the injected Gson and stored as strings in the data and challenge
 * slots.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.ContentValues
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.authcode.OidcDbDataParams
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import com.pelvaro.authmanagerlite.data.model.TokenType
import com.google.gson.Gson
import org.koin.core.inject

class TokenContentMapper: AMLKoinComponent {
    private val gson by inject<Gson>()


    /**
     * Reads the 14-slot layout that buildDsAuthArray writes. For example, slot 0 becomes
     * authDomain and slot 8 becomes storeUrl. The input must have at least 14 entries, or the
     * lookups throw ArrayIndexOutOfBoundsException. A null array gives null rather than empty
     * ContentValues.
     */
    fun toTokenRowValues(columnValues: Array<out String?>?): ContentValues? {
        if (columnValues != null) {
            val values = ContentValues()
            values.put("service", columnValues[2])
            values.put("storeUrl", columnValues[8])
            values.put("isActiveUser", columnValues[9])
            values.put("isActiveStore", columnValues[10])
            values.put("userId", columnValues[5])
            values.put("oldAuthDomain", columnValues[6])

            // Slots 11 to 13 are never set by buildDsAuthArray, so the extra columns receive null
            // values.
            values.put("authDomain", columnValues[0])
            values.put("realm", columnValues[1])
            values.put("challenge", columnValues[3])
            values.put("data", columnValues[4])
            values.put("tokenType", columnValues[7])
            values.put("extra1", columnValues[11])
            values.put("extra2", columnValues[12])
            values.put("extra3", columnValues[13])
            return values
        }
        return null
    }

    /**
     * Produces the single-slot array that toActiveStoreValues reads at index 0. Here "1" is the
     * active value written into isActiveStore.
     */
    fun defaultActiveFlags(): Array<String?> {
        val dsAuthArgs = arrayOfNulls<String>(1)
        dsAuthArgs[0] = "1"
        return dsAuthArgs
    }

    /**
     * Writes the 9-slot layout that toActiveUserValues reads: index 0 is userId, 1 is clientId, 2
     * is scope, 3 is authDomain, 4 is the token JSON and 5 is storeUrl. Index 8 (extra1) stays
     * null.
     */
    fun oidcParamToArray(oidcDbParam: OidcDbDataParams): Array<String?> {
        val data = gson.toJson(oidcDbParam.oAuthToken)
        val dsAuthArgs = arrayOfNulls<String>(9)
        dsAuthArgs[0] = oidcDbParam.userId
        dsAuthArgs[1] = oidcDbParam.clientId
        dsAuthArgs[2] = oidcDbParam.scope
        dsAuthArgs[3] = oidcDbParam.authDomain
        dsAuthArgs[4] = data
        dsAuthArgs[5] = oidcDbParam.storeUrl
        // Slots 6 and 7 map to isActiveUser and isActiveStore, so a copied OIDC token is always
        // marked active for both.
        dsAuthArgs[7] = "1"
        dsAuthArgs[6] = "1"
        return dsAuthArgs
    }

    fun urlToArray(url: String): Array<String?> {
        val urlAndSuit = arrayOfNulls<String>(1)
        urlAndSuit[0] = url
        return urlAndSuit
    }


    /**
     * Returns the 14-slot array described in toTokenRowValues. The request token response is
     * stored as JSON in slot 4, and the challenge is stored as JSON in slot 3.
     */
    fun buildDsAuthArray(userId: String, authChallenge: AuthChallenge, oldAuthChallenge: AuthChallenge?,
                         requestTokenResponse: RequestTokenResponse,tokenType: TokenType,  storeUrl: String ): Array<String?>{
        val responseParams = gson.toJson(requestTokenResponse)
        val challengeJson = gson.toJson(authChallenge)

        val dsAuthArgs = arrayOfNulls<String>(14)
        // When there is no previous challenge, or its authDomain is empty, oldAuthDomain is stored
        // as "" instead of null.
        if (oldAuthChallenge != null && oldAuthChallenge!!.authDomain.length > 0){
            dsAuthArgs[6] = oldAuthChallenge!!.authDomain
        }else{
            dsAuthArgs[6] = ""
        }
        dsAuthArgs[0] = authChallenge.authDomain    //"authDomain"
        dsAuthArgs[1] = authChallenge.realm    //"realm"
        dsAuthArgs[5] = userId               //"userId"
        dsAuthArgs[2] = authChallenge.serviceUrl    //"service"
        dsAuthArgs[3] = challengeJson  //"challenge"
        dsAuthArgs[4] = responseParams         //"response(data)"
        dsAuthArgs[7] = tokenType.value
        dsAuthArgs[8] = storeUrl                      //"storeUrl"
        dsAuthArgs[9] = "1"                    //"isActiveUser"
        dsAuthArgs[10] = "1"                   //"isActiveStore"

        return dsAuthArgs

    }

    /**
     * The input must hold at least 9 entries, laid out as oidcParamToArray writes them.
     */
    fun toActiveUserValues(columnValues: Array<out String?>?): ContentValues? {
        if (columnValues != null) {
            val values = ContentValues()
            values.put("userId", columnValues[0])
            values.put("storeUrl", columnValues[5])
            values.put("isActiveUser", columnValues[6])
            values.put("isActiveStore", columnValues[7])
            values.put("authDomain", columnValues[3])
            values.put("clientId", columnValues[1])
            values.put("scope", columnValues[2])
            values.put("data", columnValues[4])
            values.put("extra1", columnValues[8])
            return values
        }
        return null
    }

    /**
     * Expects a 10-slot array. None of the builders shown here produce that layout: index 1 is
     * storeUrl, 2 is displayName, 3 is authDomain, 4 is oldAuthDomain, 5 is isActiveUser, 6 is
     * isActiveStore and 7 to 9 are the extras.
     */
    fun toUserDisplayValues(columnValues: Array<out String?>?): ContentValues? {
        if (columnValues != null) {
            val values = ContentValues()
            values.put("userId", columnValues[0])
            values.put("oldAuthDomain", columnValues[4])
            values.put("authDomain", columnValues[3])
            values.put("displayName", columnValues[2])
            values.put("storeUrl", columnValues[1])
            values.put("isActiveStore", columnValues[6])
            values.put("isActiveUser", columnValues[5])
            values.put("extra1", columnValues[7])
            values.put("extra2", columnValues[8])
            values.put("extra3", columnValues[9])
            return values
        }
        return null
    }

    fun toActiveStoreValues(columnValues: Array<out String?>?): ContentValues? {
        if (columnValues != null) {
            val values = ContentValues()
            values.put("isActiveStore", columnValues[0])
            return values
        }
        return null
    }

}
