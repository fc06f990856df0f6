/*
 * Builds a comma-separated list of l question marks; for example, 3 gives "?,?,?", and zero or a
 * negative l gives "".
 */
package com.pelvaro.authmanagerlite.common

class Placeholders {
    fun buildPlaceholders(l: Int): String {
        var res = ""
        for (i in 0..l-1) {
            res += "?"
            if (i+1 != l) { // if not last
                res += ","
            }
        }
        return res
    }
}
