/*
 * Adapts a plain X509KeyManager so it can be passed where an X509ExtendedKeyManager is required.
 * Socket-based alias choice and all key, chain and alias-list lookups go straight to the wrapped
 * manager with their arguments unchanged. Both SSLEngine alias hooks log an error and return null,
 * so a handshake driven through an SSLEngine gets no key alias from this wrapper.
 */
package com.pelvaro.cck.jsse.ssl;

import com.pelvaro.cck.Debug;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

/*
 * Wraps an X509KeyManager as an X509ExtendedKeyManager; alias selection for an SSLEngine is not supported.
 */
public class X509KeyManagerExtender extends X509ExtendedKeyManager {
    /**
     * The wrapped manager; every non-engine method forwards to it, and it is never checked for
     * null here.
     */
    private final X509KeyManager keyManager;

    public X509KeyManagerExtender(final X509KeyManager keyManager) {
        this.keyManager = keyManager;
    }

    @Override
    public String chooseClientAlias(final String[] keyType, final Principal[] issuers, final Socket socket) {
        return this.keyManager.chooseClientAlias(keyType, issuers, socket);
    }

    @Override
    public String chooseEngineClientAlias(final String[] keyType, final Principal[] issuers, final SSLEngine engine) {
        // A null alias means no key could be chosen, so an engine-based client handshake gets no
        // client certificate from this manager.
        Debug.loge("Connection using unsupported SSL engine (chooseEngineClientAlias)!");
        return null;
    }

    @Override
    public String chooseEngineServerAlias(final String keyType, final Principal[] issuers, final SSLEngine engine) {
        // The server side behaves the same way: with null there is no key of this keyType for the
        // engine to present.
        Debug.loge("Connection using unsupported SSL engine (chooseEngineServerAlias)!");
        return null;
    }

    @Override
    public String chooseServerAlias(final String keyType, final Principal[] issuers, final Socket socket) {
        return this.keyManager.chooseServerAlias(keyType, issuers, socket);
    }

    @Override
    public X509Certificate[] getCertificateChain(final String alias) {
        return this.keyManager.getCertificateChain(alias);
    }

    @Override
    public String[] getClientAliases(final String keyType, final Principal[] issuers) {
        return this.keyManager.getClientAliases(keyType, issuers);
    }

    @Override
    public PrivateKey getPrivateKey(final String alias) {
        return this.keyManager.getPrivateKey(alias);
    }

    @Override
    public String[] getServerAliases(final String keyType, final Principal[] issuers) {
        return this.keyManager.getServerAliases(keyType, issuers);
    }

}
