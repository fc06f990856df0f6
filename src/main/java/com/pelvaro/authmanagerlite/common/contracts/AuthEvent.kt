package com.pelvaro.authmanagerlite.common.contracts

/**
 * An event of the login flow carried on the EventBus, with its single value.
 */
interface AuthEvent<out T> {
    fun payload(): T
}
