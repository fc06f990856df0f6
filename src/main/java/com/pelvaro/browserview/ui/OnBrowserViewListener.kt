/*
 * Browser view listener where only onClose must be implemented, and the other callbacks default to
 * doing nothing.
 */
package com.pelvaro.browserview.ui

interface OnBrowserViewListener {
    fun onPageStartUrl(url: String) {
        return
    }

    fun onPageFinishedUrl(url: String?) {
        return
    }

    fun onLeftNav() {
        return
    }

    fun onRightNav() {
        return
    }

    fun onClose()
}
