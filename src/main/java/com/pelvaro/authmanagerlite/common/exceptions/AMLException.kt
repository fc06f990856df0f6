/*
 * Open base exception; the cause-only constructor leaves message null instead of copying the
 * cause's text.
 */
package com.pelvaro.authmanagerlite.common.exceptions

open class AMLException: Exception {
    constructor(description: String): super(description)

    constructor(description: String, cause: Throwable): super(description, cause)

    constructor(cause: Throwable): super(null, cause)

}
