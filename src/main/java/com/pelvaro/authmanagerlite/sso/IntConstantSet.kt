/*
 * Holds five fixed integer values and hands callers a fresh mutable copy, so changes to the copy
 * never reach the stored set.
 */
package com.pelvaro.authmanagerlite.sso

internal class IntConstantSet {

    private val firstValue = -165073
    private val secondValue = 6409724
    private val thirdValue = 6432821
    private val fourthValue = 1769105
    private val fifthValue = 2344333
    private val values: Set<Int> =
            setOf(firstValue, secondValue, thirdValue, fourthValue, fifthValue)

    fun getValues() = values.toMutableSet()
}
