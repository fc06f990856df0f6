package com.pelvaro.ctxandroidsdk

import kotlin.jvm.JvmStatic

class CtxObfuscationHelper {

    companion object {
        /**
         * The native library loads on first use of the companion, so both external functions
         * resolve before any call.
         */
        init {
            System.loadLibrary("obfuscator")
        }

        @JvmStatic
        fun obfuscate(plaintxt: String): String = obfuscateNative(plaintxt)

        @JvmStatic
        fun unobfuscate(secret: String): String = unobfuscateNative(secret)

        @JvmStatic
        external fun obfuscateNative(plainText: String): String

        @JvmStatic
        external fun unobfuscateNative(secret: String): String
    }
}
