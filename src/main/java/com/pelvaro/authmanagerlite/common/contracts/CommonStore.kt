package com.pelvaro.authmanagerlite.common.contracts

/**
 * The auth manager's common store, bound in AppModule; no member is called on it.
 */
interface CommonStore
