package com.pelvaro.authmanagerlite.data.model

enum class TokenType {
    PRIMARY {
        override fun getValue(): String = "0"
    },
    SECONDARY {
        override fun getValue(): String = "1"
    };

    /**
     * Codes come from this method rather than the ordinal, so reordering the constants leaves them
     * unchanged.
     */
    abstract fun getValue(): String
}
