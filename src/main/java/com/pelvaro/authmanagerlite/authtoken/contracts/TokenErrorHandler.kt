package com.pelvaro.authmanagerlite.authtoken.contracts

//Interface to handle error messages.
interface TokenErrorHandler {

    /**
     * API to handle an error message
     *
     * @param errorMessage Error message
     */
    fun handleErrorMessage(errorMessage: String);
}
