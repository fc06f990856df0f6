/*
 * Base for JSON parsers. Subclasses supply parse and validate, and parseValidated runs them in
 * that order on the same value, using the injected Gson.
 */
package com.pelvaro.authmanagerlite.data.xml

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.google.gson.Gson
import org.koin.core.inject

abstract class GsonParser<T> : AMLKoinComponent {
    abstract fun validate(input: T)
    abstract fun parse(): T

    private val logger by inject<ILogger>()
    fun parseValidated() : T {
        val value: T = parse()
        validate(value)
        return value
    }

    protected val gson: Gson by inject()
}
