/*
 * An enum of two store auth types, with UNDEFINED at ordinal 0.
 */
package com.pelvaro.workspace.helper.model

enum class CtxStoreAuthType {
    UNDEFINED,
    CIPDSAUTH
}
