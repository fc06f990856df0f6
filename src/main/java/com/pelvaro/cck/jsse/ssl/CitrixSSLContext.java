/*
 * Implements a client-only JSSE SSLContext provider that collects key managers, trust managers, a
 * random source and protocol, cipher and policy settings for native TLS code. Construction sets a
 * protocol mask and runs engineInit with no managers. That falls back to the javax.net.ssl system
 * properties and then to the default trust managers. engineInit must finish before
 * engineGetSocketFactory will hand out a CitrixSSLSocketFactory bound to this context. buildConfig
 * snapshots the settings into a fresh CCKConfig, and getOrCreateSession shares sessions through a
 * cache keyed by session id. Static helpers find and cache the system CA store, and nested
 * subclasses fix the protocol mask.
 */
package com.pelvaro.cck.jsse.ssl;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.Debug;
import com.pelvaro.cck.jce.CitrixProvider;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Each instance owns its own manager lists, settings and session cache; only the system CA store
 * and the default instance are static and shared across instances.
 */
public class CitrixSSLContext extends SSLContextSpi {
    /**
     * Candidate trust store files that getSystemCAStore tries in order when the platform CA store
     * cannot be loaded; the first that exists and loads wins. Each one's type comes from
     * defaultTrustStoreTypes at the same index, so both arrays must keep the same length and
     * order.
     */
    private static final String[] defaultTrustStorePaths = { System.getProperty("java.home") + "/lib/security/cacerts",
            System.getProperty("java.home") + "/lib/security/jssecacerts",
            "/data/system/security/cacerts.bks" };

    // the keystore types of the files listed above, index by index:
    private static final String[] defaultTrustStoreTypes = {"JKS"
            , System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType())
            , "BKS"};

    /**
     * DER encodings of issuers accepted by trust managers added through addTrustManager;
     * buildConfig passes each to the native policy. Trust managers installed by engineInit add
     * nothing here.
     */
    private final ArrayList<byte[]> acceptedCACerts = new ArrayList<byte[]>();
    /**
     * Trust managers for server validation; engineInit replaces the whole list, while
     * addTrustManager appends to it.
     */
    private final ArrayList<X509TrustManager> trustManagers = new ArrayList<X509TrustManager>();
    /**
     * Guarded by synchronizing on the list itself rather than on this, so key manager changes do
     * not wait on the context's synchronized methods.
     */
    private final ArrayList<X509KeyManager> keyManagers = new ArrayList<X509KeyManager>();
    /**
     * Cached system CA store shared by all contexts; it stays null after a failed load, so the
     * next getSystemCAStore call tries again.
     */
    private static KeyStore systemCAStore = null;

    /**
     * Bit mask of enabled TLS versions; setProtocolVersion keeps it a non-zero subset of
     * SSL_PROTOCOL_VERSION_TLS_ALL.
     */
    private int protocolMask = CCKConfig.SSL_PROTOCOL_VERSION_TLS_ALL;
    private CCKConfig.CipherSuites cipherSuites = CCKConfig.CipherSuites.CIPHER_ALL;
    private CCKConfig.RevocationPolicy revocationPolicy = CCKConfig.RevocationPolicy.NO_NETWORK_ACCESS;
    private CCKConfig.ChainBuildingPolicy chainBuildingPolicy = CCKConfig.ChainBuildingPolicy.CHAIN_BUILD_SERVER_OR_OS;
    boolean trustAll = false;
    /**
     * Set only at the end of a successful engineInit; engineGetSocketFactory refuses to work while
     * it is false.
     */
    private boolean initialized;
    private boolean sessionReuseEnabled = true;
    private ClientCertificateSelector clientCertificateSelector = null;
    private SecureRandom secureRandom;
    private boolean allowLegacyHelloMessages = true;
    /**
     * Sessions keyed by the session id bytes turned into a String; 512 is only the initial
     * capacity, not a limit, so entries stay until removeSession drops them.
     */
    private final HashMap<String, CitrixSSLSession> sessionCache = new HashMap<String, CitrixSSLSession>(512);

    /**
     * Failures in either step are logged and swallowed, so a constructed context may be
     * uninitialized. If setProtocolVersion threw, protocolMask keeps its all-versions default, and
     * if engineInit did not finish, engineGetSocketFactory later throws IllegalStateException.
     */
    protected CitrixSSLContext(int proto) {
        if (CCK.isDebugEnabled()) Debug.logd("created CitrixSSLContext with proto=%d", proto);
        try {
            setProtocolVersion(proto);
            engineInit(null, null, null);
        } catch (Exception e) {
            Debug.loge("Couldn't initialize SSL context: "+e.getMessage());
        }
    }

    /**
     * Returns null instead of throwing when the file is missing or any step fails, which lets
     * getSystemCAStore move on to the next candidate path.
     */
    private static KeyStore loadKeyStore(String ksPath, String ksType, String ksPassword){
        try {
            KeyStore keyStore;
            File ksFile = new File(ksPath);

            if (ksFile.exists()){
                keyStore = KeyStore.getInstance(ksType);
                FileInputStream fis = new FileInputStream(ksFile);
                try {
                    keyStore.load(fis, ksPassword != null ? ksPassword.toCharArray() : null);
                } finally {
                    fis.close();
                }
                if (CCK.isDebugEnabled()) Debug.logd("TrustStore: %d certificated loaded from [%s]", keyStore.size(), ksPath);
                return keyStore;
            }
        } catch (Throwable ex) {
            Debug.loge("TrustStore: [%s] Cannot load keystore -- %s", ksPath, ex.getMessage());
        }
        return null;
    }

    private void finishInit()   { }
    
    /**
     * A null argument falls back to the provider's own generator. In FIPS mode a caller-supplied
     * generator from another provider is refused with CitrixSSLException, which engineInit
     * catches, leaving the context uninitialized.
     */
    private void setSecureRandom(SecureRandom r) throws CitrixSSLException {
        if (r == null) {
            r = CitrixProvider.getSecureRandom();
        } else if (CCK.isFIPSMode() && !CitrixProvider.sameAs(r.getProvider())) {
            throw new CitrixSSLException("SecureRandom must be from provider CitrixJCE");
        }
        
        this.secureRandom = r;
        r.nextInt();
    }
    
    /**
     * Managers already of the extended type are added first, unchanged, ahead of the wrapped
     * entries. The second loop wraps every X509KeyManager in X509KeyManagerExtender. Other
     * KeyManager kinds are ignored, and a null array adds nothing.
     */
    private void addKeyManagers(ArrayList<X509KeyManager> toList, KeyManager[] fromList) {
        if (fromList != null) {
            for (KeyManager other : fromList) {
                if (other instanceof X509ExtendedKeyManager) {
                    toList.add((X509KeyManager)other);
                }
            }
            
            for (KeyManager other : fromList) {
                if (other instanceof X509KeyManager) {
                    toList.add(new X509KeyManagerExtender((X509KeyManager)other));
                }
            }
        }
    }
    
    /**
     * Same ordering as addKeyManagers: extended trust managers go in as given first, then every
     * X509TrustManager is wrapped in X509TrustManagerExtender, and other kinds are skipped.
     */
    private void addTrustManagers(ArrayList<X509TrustManager> toList, TrustManager[] fromList) {
        if (fromList != null) {
            for (TrustManager other : fromList) {
                if (other instanceof X509ExtendedTrustManager) {
                    toList.add((X509TrustManager)other);
                }
            }
            
            for (TrustManager other : fromList) {
                if (other instanceof X509TrustManager) {
                    toList.add(new X509TrustManagerExtender((X509TrustManager)other));
                }
            }
        }
    }

    /**
     * A null array means use defaults: for keys the store named by javax.net.ssl.keyStore, for
     * trust the javax.net.ssl.trustStore file and then the factory's default trust managers.
     * Non-null arrays are used as given. Both lists are cleared and refilled, so a second
     * engineInit discards managers added earlier.
     */
    private void loadManagers(KeyManager kMgrs[], TrustManager tMgrs[]) {
        if (kMgrs == null) {
            try {
                String ksloc = System.getProperty("javax.net.ssl.keyStore");
                if (ksloc != null) {
                    String ksType = System.getProperty("javax.net.ssl.keyStoreType");
                    String ksPasswd = System.getProperty("javax.net.ssl.keyStorePassword");
                    // The type and password properties are optional; without a type, the platform
                    // default KeyStore type is used.
                    KeyStore keyStore = KeyStore.getInstance((ksType == null) ? KeyStore.getDefaultType() : ksType);
                    FileInputStream fs = null;
                    try {
                        fs = new FileInputStream(ksloc);
                        keyStore.load(fs, ((ksPasswd != null) ? ksPasswd.toCharArray() : null));
                    } catch (Exception e) {
                        Debug.loge("Could not load the system key store: " + e.getMessage());
                    } finally {
                        if (fs != null) {
                            fs.close();
                        }
                    }
                    KeyManagerFactory kmFact = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                    kmFact.init(keyStore, (ksPasswd == null ? null : ksPasswd.toCharArray()));
                    kMgrs = kmFact.getKeyManagers();
                }
            } catch (Exception e) {
                Debug.loge("Couldn't load the system key store: " + e.getMessage());
            }
        }

        // Without the property, or after any failure, kMgrs is still null and the list ends up
        // empty. No client certificate can then be offered unless addKeyManager is called later.
        synchronized (keyManagers) {
            keyManagers.clear();
            if (kMgrs != null) {
                addKeyManagers(keyManagers, kMgrs);
            }
        }

        if (tMgrs == null) {
            try {
                String tsloc = System.getProperty("javax.net.ssl.trustStore");
                if (tsloc != null) {
                    String tsType = System.getProperty("javax.net.ssl.trustStoreType");
                    String tsPasswd = System.getProperty("javax.net.ssl.trustStorePassword");
                    KeyStore trustStore = KeyStore.getInstance((tsType == null) ? KeyStore.getDefaultType() : tsType);
                    FileInputStream fs = new FileInputStream(tsloc);
                    try {
                        trustStore.load(fs, ((tsPasswd != null) ? tsPasswd.toCharArray() : null));
                    } finally {
                        fs.close();
                    }
                    TrustManagerFactory tmFact = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmFact.init(trustStore);
                    tMgrs = tmFact.getTrustManagers();
                }
            } catch (Exception e) {
                Debug.loge("Couldn't load the system trust store: " + e.getMessage());
            }
            
            // Reached when the property is unset or loading failed; initialising with a null
            // KeyStore gives the factory's built-in default trust material.
            if (tMgrs == null) {
                try {
                    TrustManagerFactory tmFact = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    tmFact.init((KeyStore)null);
                    tMgrs = tmFact.getTrustManagers();
                } catch (Exception e) {
                    Debug.logw("CitrixSSLContext.engineInit: cannot get default trust managers", e);
                }
            }
        }

        // Rebuilt like the key list, but acceptedCACerts is left as it was, so issuers recorded by
        // addTrustManager still reach buildConfig.
        trustManagers.clear();
        if (tMgrs != null) {
            addTrustManagers(trustManagers, tMgrs);
        }
    }

    /**
     * Only the two listed features are forwarded, and any other value throws
     * IllegalArgumentException. Native code receives the enum ordinal, so reordering the
     * CCKFeature constants changes which feature it acts on.
     */
    public static void featureConfig(CCKFeature feat, int value) {
        switch (feat) {
        case FEATURE_RSA_KEYSIZE_1536:
        case FEATURE_TLS13_IN_FIPS:
            nativeFeatureCtrl(feat.ordinal(), value);
            break;
        default:
            throw new IllegalArgumentException();
        }
    }
    private static native void nativeFeatureCtrl(int feature, int value);

    /**
     * Gets the default SSL context instance initialised to all the
     * available protocols.
     * 
     * @return The default SSL context
     */
    public synchronized static CitrixSSLContext getDefault() {
        // Lazily builds one shared context with every protocol bit. Because the method is static
        // synchronized, concurrent first calls still create only one instance. If its init failed,
        // that same uninitialized instance keeps being returned.
        if (instance == null) {
            instance = new CitrixSSLContext(CCKConfig.SSL_PROTOCOL_VERSION_TLS_ALL);
        }
        return instance;
    }

    private static CitrixSSLContext instance;

    /**
     * Obtains the system wide store of trusted CA certificates, loading it
     * on first use.
     * 
     * @return The system's trusted CA authority key store
     */
    public static synchronized KeyStore getSystemCAStore() {
        // Loaded once and cached; later calls only log the count. The AndroidCAStore type is tried
        // first, and any Throwable, for example KeyStore.getInstance failing where that type is
        // absent, switches to the file list.
        if (systemCAStore == null) {
            try {
                Debug.logd("TrustStore: Trying to load Android ICS+ keystore...");
                KeyStore androidStore = KeyStore.getInstance("AndroidCAStore");
                androidStore.load(null, null);
                systemCAStore = androidStore;
                Debug.logw("TrustStore: Loaded Android ICS+ keystore. Implementation provided by "+systemCAStore.getProvider().getName());
            } catch (Throwable exc) {
                Debug.logd("TrustStore: Trying to load keystore from pre-defined locations...");
                // Stops at the first candidate that loads. For example, if the first file is
                // missing, loadKeyStore returns null and the loop tries the second path with the
                // type from javax.net.ssl.trustStoreType or the platform default. When
                // javax.net.ssl.trustStore is set, every pass tries that same path, and only the
                // type changes with the index.
                for (int i = 0; (systemCAStore == null) && (i < defaultTrustStorePaths.length); i++) {
                    String ksPath = System.getProperty("javax.net.ssl.trustStore", defaultTrustStorePaths[i])
                            .replace("/", File.separator);

                    Debug.logd("TrustStore: Trying [%s]...", ksPath);
                    systemCAStore = loadKeyStore(ksPath, defaultTrustStoreTypes[i]
                        , System.getProperty("javax.net.ssl.trustStorePassword", null));
                }
            }
            
            if (systemCAStore == null) {
                Debug.loge("TrustStore: could not load trusted CAs");
            }
        }
        
        try {
            Debug.logd("TrustStore: %d cert loaded.", systemCAStore != null ? systemCAStore.size() : 0);
        } catch (KeyStoreException e) {
            Debug.logd("TrustStore: 0 cert loaded.");
        }
        return systemCAStore;
    }

    /**
     * Returns the DER bytes of each certificate in the system CA store as an Object array whose
     * elements are byte[]. An alias whose certificate cannot be encoded is logged and skipped.
     * Null comes back when the store is unavailable or listing it fails.
     */
    public static Object[] getSystemCAs() {
        KeyStore caKeyStore = getSystemCAStore();
        if (caKeyStore != null) {
            try {
                if (CCK.isDebugEnabled()) Debug.logd("TrustStore: Encoding %d certs from system keystore.", caKeyStore.size());
                Enumeration<String> aliases = caKeyStore.aliases();
                ArrayList<byte[]> certs = new ArrayList<byte[]>();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    try {
                        byte[] data = caKeyStore.getCertificate(alias).getEncoded();
                        certs.add(data);
                    } catch (CertificateEncodingException e) {
                        Debug.loge("TrustStore: *** could not add cert with alias: [%s] due to \"%s\"", alias, e.getMessage());
                    }
                }
                
                if (CCK.isDebugEnabled()) Debug.logd("TrustStore: %s certificates encoded.", certs.size());
                return certs.toArray();
            } catch (Throwable t) {
                Debug.loge("Problem getting CAs: " + t);
                t.printStackTrace(System.err);
            }
        }
        return null;
    }

    /**
     * Gets the encoded certificates the peer presented on the given native connection.
     */
    private static native byte[][] nativeGetPeerCerts(long nativeContext); 

    private static native byte[] nativeGetSessionID(long nativeContext);

    private static native int nativeSetIdentity(long nativeContext, byte[] cert, byte[] key);

    /**
     * Looks up the session by the id the native layer reports for this connection, and builds and
     * caches a new one on a miss. The peer certificates are read on every call; on a hit they are
     * handed to the cached session with the config and socket. Being synchronized on the context
     * keeps removeSession and other lookups from interleaving with the cache update.
     */
    synchronized CitrixSSLSession getOrCreateSession(CCKConfig config, CitrixSSLSocket socket) {
        CitrixSSLSession r;
        long ctx = socket.getNativeContext();
        byte[] sid = nativeGetSessionID(ctx);
        // The id bytes become the map key through the platform default charset; removeSession
        // converts the same way, so the keys match.
        String sidstr = new String(sid);
        r = sessionCache.get(sidstr);
        byte[][] peerCerts = nativeGetPeerCerts(ctx);
        
        if (r == null) {
            r = new CitrixSSLSession(this, sid, peerCerts, config, socket);
            sessionCache.put(sidstr, r);
            if (CCK.isDebugEnabled()) Debug.logd("Session added, java-side cache has "+sessionCache.size());
        } else {
            r.setConnection(peerCerts, config, socket);
            if (CCK.isDebugEnabled()) Debug.logd("Session reused, java-side cache has "+sessionCache.size());
        }
        return r;
    }

    synchronized void removeSession(byte[] sid){
        String sidstr = new String(sid);
        // Removing an id that is not cached leaves the map unchanged.
        sessionCache.remove(sidstr);
        if (CCK.isDebugEnabled()) Debug.logd("Session removed, java-side cache has "+sessionCache.size());
    }
    
    /**
     * Asks each key manager in list order for an RSA client alias, passing the CA hints the server
     * sent, or an empty array when there were none. The first alias found wins: its certificate
     * and private key go to the native layer, the returned status is checked by the socket, and
     * the chain is recorded as the socket's local certificates. Returns false when no manager
     * offers an alias.
     */
    boolean setClientCertFromKeyManagers(CitrixSSLSocket socket, long ctx)
                throws CitrixSSLException, SSLPeerUnverifiedException {
        
        Principal[] hints = socket.nativeGetPeerCAHints(ctx);
        // getKeyManagers returns a copy, so managers added or removed during this loop do not
        // disturb it.
        for (X509KeyManager keym : getKeyManagers()) {
            String alias = keym.chooseClientAlias(new String[]{"RSA"}, hints != null ? hints : new Principal[0], socket);
            if (alias != null) {
                try {
                    X509Certificate[] chain = keym.getCertificateChain(alias);
                    // Only chain[0], the end-entity certificate, is passed here; the rest of the
                    // chain is not sent through this call.
                    int status = nativeSetIdentity(ctx, chain[0].getEncoded()
                            , keym.getPrivateKey(alias).getEncoded());
                    socket.checkHandshakeStatus(status);

                    socket.setLocalCertificates(chain);
                    if (CCK.isDebugEnabled()) {
                        Debug.logd("setClientCertFromKMs: chosen alias ("+alias+") DN: "+chain[0].getSubjectDN().getName());
                    }
                    
                    return true;
                } catch (CertificateEncodingException e) {
                    Debug.loge("Encoding exception on identity with alias "+alias+": "+e);
                    // Encoding failures are rethrown wrapped rather than moving on to the next key
                    // manager.
                    throw new CitrixSSLException(e);
                }
            }
        }
        return false;
    }

    /**
     * Add a key manager to the list the SSL sockets generated by this factory
     * will use when performing authentication against an SSL server.
     * @param km_ the key manager to add
     */
    public void addKeyManager(KeyManager km_) {
        // Unlike engineInit, the manager is stored as given, without the extender wrapper. A null
        // or non-X509 manager fails the instanceof test and is only logged.
        synchronized (keyManagers) {
            if (km_ instanceof X509KeyManager) {
                keyManagers.add((X509KeyManager) km_);
            } else {
                Debug.loge("Trying to add a null or otherwise invalid key manager!");
            }
        }
    }

    /**
     * Add a trust manager to the list the SSL sockets generated by this factory
     * will use for server certificate validation.
     * @param tm_ The trust manager to be added
     */
    public synchronized void addTrustManager(X509TrustManager tm_) {
        if (CCK.isDebugEnabled()) Debug.logd("CitrixSSLSocketFactory.addTrustManager() called");
        // Appends without wrapping and also records the DER form of each accepted issuer for
        // buildConfig. A null issuer array skips that step, and certificates that fail to encode
        // are logged and skipped.
        trustManagers.add(tm_);
        X509Certificate accepted[] = tm_.getAcceptedIssuers();
        if( accepted == null ) { return; }
        for (X509Certificate cert : accepted) {
            try {
                byte cert_der[] = cert.getEncoded();
                if (cert_der == null) {
                    Debug.loge("addTrustManager: You are passing a null cert!");
                } else {
                    acceptedCACerts.add(cert_der);
                }
            } catch (Exception e) {
                Debug.loge("addTrustManager: Cert passed cannot be encoded!");
            }
        }
    }

    /**
     * Builds a fresh CCKConfig from the current fields on every call, so setter calls made
     * afterwards apply only to configs built later. Each accepted CA certificate is added through
     * its own native call, in the order the certificates were recorded.
     */
    synchronized CCKConfig buildConfig() throws CitrixSSLException {
        CCKConfig cfg = new CCKConfig(protocolMask);
        
        cfg.setCipherSuites(cipherSuites);
        cfg.setRevocationPolicy(revocationPolicy);
        cfg.setChainBuildingPolicy(chainBuildingPolicy);
        
        // The selector is only set when present, leaving the config's own default otherwise.
        if (clientCertificateSelector != null) {
            cfg.setClientCertificateSelector(clientCertificateSelector);
        }
        
        if (acceptedCACerts.size() > 0) {
            Debug.logd("Applying %d accepted CA certificates to policy...", acceptedCACerts.size());
            for (byte cert[] : acceptedCACerts) {
                cfg.nativePolicyAddCA(cert);
            }
        }
        
        cfg.setAllowLegacyHelloMessages(allowLegacyHelloMessages);
        return cfg;
    }

    /**
     * Clear all the registered key managers
     */
    public void clearKeyManagers() {
        synchronized (keyManagers) {
            // Trust managers, accepted CAs and cached sessions are left untouched.
            keyManagers.clear();
        }
    }

    /**
     * Clear the list of trust managers and the accepted CA certificates
     * 
     * @see #addTrustManager(X509TrustManager)
     */
    public synchronized void clearTrustManagers() {
        // Both are cleared together so that buildConfig stops sending issuers from removed
        // managers; managers installed by engineInit are dropped too.
        trustManagers.clear();
        acceptedCACerts.clear();
    }

    /**
     * Disable or enable session reuse.
     */
    public void enableSessionReuse(boolean enable) {
        sessionReuseEnabled = enable;
    }

    @Override
    protected SSLEngine engineCreateSSLEngine() {
        if (CCK.isDebugEnabled()) Debug.logd("engineCreateSSLEngine");
        return null;
    }

    @Override
    protected SSLEngine engineCreateSSLEngine(String host, int port) {
        if (CCK.isDebugEnabled()) Debug.logd("engineCreateSSLEngine (host:%s port:%d)", host, port);
        return null;
    }

    @Override
    protected SSLSessionContext engineGetClientSessionContext() {
        if (CCK.isDebugEnabled()) Debug.logd("engineGetClientSessionContext");
        return null;
    }

    @Override
    protected SSLParameters engineGetDefaultSSLParameters() {
        if (CCK.isDebugEnabled()) Debug.logd("engineGetDefaultSSLParameters");
        // The defaults come from CitrixSSLParameters, not from this context's protocol mask or
        // cipher setting.
        return CitrixSSLParameters.getDefault();
    }

    @Override
    protected SSLSessionContext engineGetServerSessionContext() {
        if (CCK.isDebugEnabled()) Debug.logd("engineGetServerSessionContext: server role not supported!");
        return null;
    }

    @Override
    protected SSLServerSocketFactory engineGetServerSocketFactory() {
        if (CCK.isDebugEnabled()) Debug.logd("engineGetServerSocketFactory: server role not supported!");
        return null;
    }

    @Override
    protected synchronized SSLSocketFactory engineGetSocketFactory() {
        if (CCK.isDebugEnabled()) Debug.logd("engineGetSocketFactory");
        // initialized is only true after a complete engineInit, so a context whose init failed
        // throws here instead of handing out a factory. Each call returns a new factory bound to
        // this context.
        if (!initialized) {
            throw new IllegalStateException("SSLContextImpl is not initialized");
        }
        return new CitrixSSLSocketFactory(this);
    }

    @Override
    protected SSLParameters engineGetSupportedSSLParameters() {
        if (CCK.isDebugEnabled()) Debug.logd("engineGetSupportedSSLParameters");
        return new SSLParameters(); 
    }

    @Override
    public synchronized void engineInit(KeyManager kMgrs[], TrustManager tMgrs[], SecureRandom r)
            throws KeyManagementException {
        // Cleared first so that, if this call fails, the context reports itself uninitialized even
        // after an earlier successful init.
        initialized = false;
        if (CCK.isDebugEnabled()) {
            Debug.logd("engineInit");
            Debug.logd("  keyManagers  : %s", kMgrs != null ? kMgrs.length : "null");
            Debug.logd("  trustManagers: %s", tMgrs != null ? tMgrs.length : "null");
            Debug.logd("  secureRandom : %s", r != null ? r.getClass().getSimpleName() : "null");
        }
        
        // CCK.init must have run first. Otherwise KeyManagementException is thrown before the
        // manager lists change.
        if (!CitrixSSLSocketFactory.isInitialized()) {
            Debug.loge("CCK is NOT initialized! Call CCK.init(?) before accessing SSL contexts");
            throw new KeyManagementException("SSLSDK not initialized!");
        }

        try {
            // Managers are loaded before the random source, so a FIPS rejection in setSecureRandom
            // leaves the new managers in place while initialized stays false.
            loadManagers(kMgrs, tMgrs);
            setSecureRandom(r);
            finishInit();
            initialized = true;
        } catch (CitrixSSLException e) {
            Debug.loge("engineInit: error initializing: "+e.getMessage());
        }
    }

    /**
     * Gets the client certificate selector.
     * 
     * @see #setClientCertificateSelector(ClientCertificateSelector)
     * 
     * @return The selector
     */
    public ClientCertificateSelector getClientCertificateSelector() {
        return clientCertificateSelector;
    }

    /**
     * Get the key managers installed in this Java SSL socket factory
     * 
     * @return the key managers
     */
    public X509KeyManager[] getKeyManagers() {
        synchronized (keyManagers) {
            // Returns a copy taken under the list lock, so callers can iterate it while other
            // threads add or remove managers.
            return keyManagers.toArray(new X509KeyManager[0]);
        }
    }

    /**
     * Is session re-use enabled
     * 
     * @see #enableSessionReuse(boolean)
     * 
     * @return whether session re-use is enabled
     */
    public boolean isSessionReuseEnabled() {
        return sessionReuseEnabled;
    }

    /**
     * Remove a key manager from the Java context
     * @param km the key manager to remove
     * @return true if it has been removed, false if it wasn't present.
     */
    public boolean removeKeyManager(X509KeyManager km) {
        synchronized (keyManagers) {
            // A null argument returns false without touching the list; otherwise the first entry
            // equal to km is removed.
            return (km != null) && keyManagers.remove(km);
        }
    }

    /**
     * Allow or disallow legacy hello messages
     * 
     * @param on Whether to enable it true/false
     */
    public void setAllowLegacyHelloMessages(boolean on) {
        allowLegacyHelloMessages = on;
    }

    /**
     * Sets the chain building policy. Defaults to CHAIN_BUILD_SERVER_OR_OS.
     * 
     * @param newPolicy The policy to apply
     */
    public void setChainBuildingPolicy(CCKConfig.ChainBuildingPolicy newPolicy) {
        chainBuildingPolicy = newPolicy;
    }

    /**
     * Set the acceptable cipher suites.
     * 
     * @param cipherSuites_ the list of cipher suites to support.
     */
    public void setCipherSuites(CCKConfig.CipherSuites cipherSuites_) {
        cipherSuites = cipherSuites_;
    }

    /**
     * Sets a client certificate selector. It can then chose which certificate
     * to send to the server.
     * 
     * @param selector The selector
     */
    public void setClientCertificateSelector(ClientCertificateSelector selector) {
        clientCertificateSelector = selector;
    }

    /**
     * Set the SSL version we will offer to the other party
     * @param proto the protocol version to support
     */
    public void setProtocolVersion(int proto) throws CitrixSSLException {
        // Bits outside SSL_PROTOCOL_VERSION_TLS_ALL are dropped. If none remain, for example when
        // proto is 0, CitrixSSLException is thrown and the previous mask stays in place.
        int mask = proto & CCKConfig.SSL_PROTOCOL_VERSION_TLS_ALL;
        if (mask == 0) {
            Debug.loge("Invalid protocols [%s] passed to setProtocolVersion!", mask);
            throw new CitrixSSLException("Invalid protocol "+mask+". Valid protos are SSL_PROTOCOL_VERSION_TLS10, "
                    + "SSL_PROTOCOL_VERSION_TLS11, SSL_PROTOCOL_VERSION_TLS12. They can be ORed.");
        }
        protocolMask = mask;
        if (CCK.isDebugEnabled()) Debug.logd("this SocketFactory is using proto mask "+protocolMask);
    }

    public void setRevocationPolicy(CCKConfig.RevocationPolicy policy) {
        // Outside SP 800-52 compliance any policy is accepted. In that mode only MUST_CHECK and
        // MUST_CHECK_ALL are accepted; anything else is logged and ignored, keeping the current
        // policy.
        if (CCK.getCurrentCompliance() != CCKConfig.ComplianceMode.SSLSDK_SP_800_52
                || policy == CCKConfig.RevocationPolicy.MUST_CHECK
                || policy == CCKConfig.RevocationPolicy.MUST_CHECK_ALL) {
            revocationPolicy = policy;
        } else {
            Debug.loge("Revocation policy can only be changed to MUST_CHECK or MUST_CHECK_ALL in SP800-52 mode. Ignoring "
                    + policy + "...");
        }
    }

    /**
     * Sets whether the server certificate should be trusted without checking
     * @param trustAll_ check the server certificate normally(false) or don't check it at all (true)
     */
    public void setTrustAll(boolean trustAll_) {
        trustAll = trustAll_;
    }


    /**
     * Implementation used to support default SSL protos.
     */
    public static class ProtoDefault extends CitrixSSLContext {
        public ProtoDefault() {
            // Uses whatever mask CCKConfig reports as the default protocols, filtered through
            // setProtocolVersion like any other value.
            super(CCKConfig.getDefaultProtocols());
        }
    }

    /**
     * Implementation used to support TLS 1.0.
     */
    public static class ProtoTLS10 extends CitrixSSLContext {
        public ProtoTLS10() {
            // Each fixed-version subclass passes a single protocol bit, which setProtocolVersion
            // masks with SSL_PROTOCOL_VERSION_TLS_ALL before storing it.
            super(1);
        }
    }
    
    /**
     * Implementation used to support TLS 1.1.
     */
    public static class ProtoTLS11 extends CitrixSSLContext {
        public ProtoTLS11() {
            super(2);
        }
    }
    
    /**
     * Implementation used to support TLS 1.2.
     */
    public static class ProtoTLS12 extends CitrixSSLContext {
        public ProtoTLS12() {
            super(4);
        }
    }
    
    /**
     * Implementation used to support TLS 1.3.
     */
    public static class ProtoTLS13 extends CitrixSSLContext {
        public ProtoTLS13() {
            // This runs the base constructor like the other subclasses, so if the bit is rejected
            // the error is only logged and the default all-versions mask remains.
            super(8);
        }
    }
}
