package com.pelvaro.authmanagerlite.data.model

/** How the primary token is obtained: DS-Auth explicit forms, or OIDC. */
enum class AuthType {
    DSAUTH,
    OAUTH
}
