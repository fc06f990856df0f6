package com.pelvaro.ctxandroidsdk;

public final class R {

    private R() {
    }
}
