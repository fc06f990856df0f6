/*
 * AMLException for request-token parameters, with one description constant ending in a space.
 */
package com.pelvaro.authmanagerlite.common.exceptions

class RequestTokenParamException(description: String): AMLException(description) {

    companion object {
        const val REQUEST_PARAM_STORE_URL_EMPTY = "Mandatory attribute is empty "
    }

}
