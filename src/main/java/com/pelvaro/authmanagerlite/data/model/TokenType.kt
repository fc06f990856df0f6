package com.pelvaro.authmanagerlite.data.model

enum class TokenType {
    PRIMARY {
        override val value: String = "0"
    },
    SECONDARY {
        override val value: String = "1"
    };

    /**
     * Codes come from this property rather than the ordinal, so reordering the constants leaves them
     * unchanged.
     */
    abstract val value: String
}
