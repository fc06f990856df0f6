package com.pelvaro.cck.jsse.ssl;

/**
 * Chooses the client certificate the native layer offers when a server asks for one. An
 * implementation is handed to the native policy of each configuration (see
 * {@link CitrixSSLContext#setClientCertificateSelector(ClientCertificateSelector)}).
 */
public interface ClientCertificateSelector {
}
