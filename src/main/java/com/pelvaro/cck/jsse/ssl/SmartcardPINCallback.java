package com.pelvaro.cck.jsse.ssl;

/**
 * Gives the native layer access to PIN-protected private keys of a PKCS#11 device (see
 * {@link CitrixSSLSocketFactory#setupPKCS11(long, SmartcardPINCallback)}).
 */
public interface SmartcardPINCallback {
}
