package com.pelvaro.cck.jsse.ssl;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * <code>CitrixSSLSocketFactory</code> is a concrete implementation of an SSLSocketFactory creating
 * {@link CitrixSSLSocket CitrixSSLSockets} configured from its {@link CitrixSSLContext}.
 * 
 * @see CitrixSSLContext
 */
public class CitrixSSLSocketFactory extends SSLSocketFactory {

	// Global initialization state of the native library.
	// init_status = -2 means "not initialized" (never initialized or already terminated)
	private static volatile int initStatus = -2;
	/**
	 * Null until the first setupSSLSDK call that reaches the native init.
	 */
	private static CCKConfig.ComplianceMode complianceMode = null;
	private static CitrixSSLSocketFactory instance = null;
	
	private final ArrayList<X509KeyManager> keyManagers;
	private ArrayList<byte[]> caCerts;
	private ArrayList<X509TrustManager> trustManagers;
	@Deprecated
	private X509HostnameVerifier hostnameVerifier;
	private final CitrixSSLContext context;

	private static final String [] trustStorePaths = { 	
		System.getProperty("java.home") + "/lib/security/cacerts", 
		System.getProperty("java.home") + "/lib/security/jssecacerts", 
		"/data/system/security/cacerts.bks", 
	};
	
	// keystore formats matching the entries of trustStorePaths
	private static final String [] trustStoreTypes =  { 
		"JKS", // this is a keystore as used in desktop Java
		System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()),
		"BKS" // this is Bouncy Castle keystore for Android
	};

	/**
	 * Lazily filled by getSystemCAStore and shared by all callers.
	 */
	private static KeyStore systemCAStore = null;

    static boolean isInitialized() {
		return (initStatus == /* CKR_OK */ 0x00000000);
	}

	public static CCKConfig.ComplianceMode getCurrentCompliance() {
		return complianceMode;
	}

	/**
	 * Gets the default socket factory (hides the one of {@link javax.net.SocketFactory SocketFactory}).
	 * 
	 * @return an instance of CitrixSSLSocketFactory that you can retrieve or create any sockets.
	 */
	public static SocketFactory getDefault() {
		return getSocketFactory();
	}
	
	/**
	 * @return Returns the current FIPS validation status (1 on, 0 off)
	 * @deprecated use {@link CCK#isFIPSMode()} instead
	 */
	@Deprecated
	public static int getFIPSMode() {
		return CCK.isFIPSMode() ? 1 : 0;
	}

	/**
	 * Gets the single instance of SSL socket factory, created on first use with the default context.
	 * 
	 * @return the shared CitrixSSLSocketFactory.
	 * @throws RuntimeException
	 *             if the CCK has not been initialized or was already terminated.
	 * @see CitrixSSLContext#getDefault()
	 */
	public static synchronized CitrixSSLSocketFactory getSocketFactory() {

		// Only status 0 counts as initialized. A setup that ended with any other status, including
		// the one setupSSLSDK tolerates, still fails here.
		if (!isInitialized()) {
			Debug.loge("CCK is NOT initialized! Call CCK.init(?) before accessing SSL contexts");
			throw new RuntimeException("Citrix Crypto Kit not initialized!");
		}
		if (instance == null) {
			// Created once with the default context and cached for the life of the process.
			// terminateSSLSDK keeps this instance, and it is returned again after a later
			// successful setup.
			instance = new CitrixSSLSocketFactory(); // context will get its default implementation
		}
		return instance;
	}

	/**
	 * Get the system CA store, trying the Android CA store first and then the pre-defined keystore locations.
	 * 
	 * @return the system trusted CA keystore, or null if none could be loaded
	 */
	public static KeyStore getSystemCAStore() {

		// The loaded store is cached. A null result is not cached, so every later call retries the
		// whole search.
		if (systemCAStore == null) {
			// Android ICS+ CA store
			try {
				Debug.logd("TrustStore: Trying to load Android ICS+ keystore...");
				// Loaded with a null stream. Any Throwable, including the store type being unknown
				// on a desktop JVM, falls through to the file list.
				systemCAStore = KeyStore.getInstance("AndroidCAStore");
				systemCAStore.load(null, null);
				Debug.logw("TrustStore: Loaded Android ICS+ keystore. Implementation provided by " + systemCAStore.getProvider().getName());
			} catch (Throwable t) {
				systemCAStore = null;
				Debug.logd("TrustStore: Trying to load keystore from pre-defined locations...");
				// Stops at the first candidate that loads. loadKeyStore returns null both for a
				// missing file and for a failed load, so the next path and type is tried.
				for (int i = 0; systemCAStore == null && i < trustStorePaths.length; i++) {
					// When javax.net.ssl.trustStore is set it replaces every candidate path, so
					// each iteration reads that same file with a different store type.
					String trustStorePath = System.getProperty("javax.net.ssl.trustStore", trustStorePaths[i]);
					// The candidate paths are written with '/' and are converted to the platform
					// separator here.
					trustStorePath = trustStorePath.replace("/", File.separator);
					Debug.logd("TrustStore: Trying [%s]...", trustStorePath);
					String trustStoreType = trustStoreTypes[i];
					String trustStorePassword = System.getProperty("javax.net.ssl.trustStorePassword", null);
					try {
						systemCAStore = loadKeyStore(trustStorePath, trustStoreType, trustStorePassword);
					} catch (IOException e) {
						Debug.loge("Failed to load keystore @ %s due to: %s", trustStorePath, e.getMessage());
					}
				}
			}

			if (systemCAStore == null) {
				Debug.loge("TrustStore: could not load trusted CAs");
			}
		}
		
		// Only logs the count. The return value is the cached store or null either way.
		try {
			Debug.logd("TrustStore: %d cert loaded.", systemCAStore != null ? systemCAStore.size() : 0);
		} catch (KeyStoreException kse) {
			Debug.logd("TrustStore: 0 cert loaded.");
		}

		return systemCAStore;
	}

	/**
	 * Returns null for a missing file and for any load error, which is logged. Callers treat null
	 * as "try the next candidate".
	 */
	private static KeyStore loadKeyStore(String filePath, String storeType, String storePass) throws IOException {
		KeyStore ks = null;
		FileInputStream fis = null;
		
		try {
			File fKeyStore = new File(filePath);
			if (!fKeyStore.exists())
				return null;

			ks = KeyStore.getInstance(storeType);
			fis = new FileInputStream(fKeyStore);
			// A null password loads the store without an integrity check.
			ks.load(fis, (storePass != null ? storePass.toCharArray() : null));
			fis.close();
			if (CCK.isDebugEnabled())
				Debug.logd("TrustStore: %d certificated loaded from [%s]", ks.size(), filePath);
		} catch (Throwable e) {
			Debug.loge("TrustStore: [%s] Cannot load keystore -- %s", filePath, e.getMessage());
			ks = null;
		} finally {
			if (fis != null) {
				try { fis.close(); } catch (Exception e) { }
			}
		}
		return ks;
	}

	/**
	 * Returns the DER encodings of all certificates in the system store, or null if there is no
	 * store or enumeration fails. Certificates that fail to encode are skipped.
	 */
	public static byte[][] getSystemCAs() {
		KeyStore ks = getSystemCAStore();
		if (ks == null) return null;

		try {
			if (CCK.isDebugEnabled())
				Debug.logd("TrustStore: Encoding %d certs from system keystore.", ks.size());

			Enumeration<String> aliases = ks.aliases();
			ArrayList<byte[]> listCAs = new ArrayList<byte[]>();
			while (aliases.hasMoreElements()) {
				String al = aliases.nextElement();
				try {
					Certificate cert = ks.getCertificate(al);
					listCAs.add(cert.getEncoded());
				} catch (CertificateEncodingException cee) {
					Debug.loge("TrustStore: *** could not add cert with alias: [%s] due to \"%s\"", al, cee.getMessage());
				}
			}
			if (CCK.isDebugEnabled())
				Debug.logd("TrustStore: %s certificates encoded.", listCAs.size());

			// An empty store yields an empty array, not null.
			return listCAs.toArray(new byte[0][]);
		} catch (Throwable t) {
			Debug.loge("Problem getting CAs: " + t);
			t.printStackTrace(System.err);
		}

		return null;
	}

	private static native int nativeGetFIPSMode();

	private static native int nativeInitNative(Object[] root_cert_list, int complianceMode);

	private static native int nativeInitPKCS11(long function_list_ptr, SmartcardPINCallback callback);

	private static native int nativeTerminate();

	/**
	 * @return true when the native library reports the requested mode afterwards
	 */
	public static boolean setFIPSMode(int enabled) {
		CCK.setFIPSMode(enabled != 0);
		return nativeGetFIPSMode() == enabled;
	}
	
	/**
	 * Sets up a PKCS#11 device as a crypto provider.
	 * 
	 * @param pkcs11FunctionList
	 *            The PKCS#11 function list pointer (a CK_FUNCTION_LIST memory structure pointer - {@code CK_FUNCTION_LIST*})
	 * @param callback
	 *            A {@link SmartcardPINCallback SmartcardPINCallback} used to gain access to private keys that are normally protected by PIN or
	 *            pattern unlock
	 * @throws RuntimeException
	 *             if the CCK is not initialized, or the pointer or callback is null
	 */
	public static synchronized void setupPKCS11(long pkcs11FunctionList, SmartcardPINCallback callback) {
		if (CCK.isDebugEnabled())
			Debug.logd("calling CitrixSSLSocketFactory.setupPKCS11 with " + pkcs11FunctionList);
		if (!isInitialized()) {
			Debug.loge("Citrix Crypto Kit is NOT initialized! Call CCK.init() before setting up PKCS11!");
			throw new RuntimeException("Citrix Crypto Kit is NOT initialized!");
		}
		// 0 stands for a NULL CK_FUNCTION_LIST pointer.
		if (pkcs11FunctionList == 0L) {
			Debug.loge("PKCS11 function table pointer cannot be NULL!");
			throw new RuntimeException("PKCS11 function table pointer cannot be NULL!");
		}
		if (callback == null) {
			Debug.loge("PKCS11 PIN Callback cannot be NULL!");
			throw new RuntimeException("PKCS11 PIN Callback cannot be NULL!");
		}
		nativeInitPKCS11(pkcs11FunctionList, callback);
	}

	/**
	 * Sets up the Citrix crypto library with the system-wide list of trusted CAs and the default compliance mode.
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static synchronized void setupSSLSDK() {
		setupSSLSDK(null, CCK.DEFAULT_COMPLIANCE_MODE);
	}

	/**
	 * Sets up the Citrix crypto library with the given list of trusted CAs and the default compliance mode.
	 * 
	 * @param root_cert_list
	 *            the trusted CA root certificates as byte array of byte arrays
	 * @deprecated
	 */
	@Deprecated
	public static synchronized void setupSSLSDK(byte[][] root_cert_list) {
		setupSSLSDK(root_cert_list, CCK.DEFAULT_COMPLIANCE_MODE);
	}

	/**
	 * Sets up the Citrix crypto library with the given list of trusted CAs and uses the given compliance mode. If no list of root
	 * certificates is provided, the system-wide list will be used.
	 * 
	 * @param rootCertList
	 *            A byte array of byte arrays representing the CA root certificates, in DER format. If null, the system-wide list of trusted
	 *            certificates is used.
	 * @param compliance
	 *            The compliance mode to use.
	 * @deprecated
	 */
	@Deprecated
	public static synchronized void setupSSLSDK(byte[][] rootCertList, CCKConfig.ComplianceMode compliance) {

		if (CCK.isDebugEnabled())
			Debug.logd("setupSSLSDK(compliance=%s) with %d CAs ", compliance.toString(), rootCertList != null ? rootCertList.length : 0);
		// Setup is one-shot. After a status-0 init, terminateSSLSDK must run before this can be
		// called again.
		if (isInitialized()) {
			Debug.loge("SSLSDK was already initialized, can't initialize again");
			throw new RuntimeException("Already initialized! Don't call setupSSLSDK more than once!");
		}

		// If no custom list of CAs provided, fall back to system keystore.
		if (rootCertList == null) {
			if (CCK.isDebugEnabled())
				Debug.logd("TrustStore: No CAs provided -- using system keystore.");

			rootCertList = CitrixSSLSocketFactory.getSystemCAs();
			// Only a null result is fatal. An empty array from an empty system store is passed on
			// to the native init.
			if (rootCertList == null) {
				Debug.loge("SSLSDK could not initialize! No system CA store");
				throw new RuntimeException("TrustStore: No system CA store!");
			} else {
				if (CCK.isDebugEnabled())
					Debug.logd("TrustStore: Using " + rootCertList.length + " CAs provided by System.");
			}
		} else {
			if (CCK.isDebugEnabled())
				Debug.logd("TrustStore: Using " + rootCertList.length + " CAs provided by application.");
		}

		try { 
			// The ordinal is the wire value the native side sees, so reordering the ComplianceMode
			// constants changes what is sent.
			initStatus = nativeInitNative(rootCertList, compliance.ordinal());
			// Set as soon as the native call returns, before its status is checked, so it records
			// the last attempted mode even when the status check below throws.
			complianceMode = compliance;
		} catch (Throwable t) {
			Debug.loge("SSLSDK could not initialize due to unexpected exception! Rethrowing RT from " + t);
			t.printStackTrace(System.err);
			// Catches Throwable so that errors from the native call, such as an unlinked native
			// method, surface as a RuntimeException.
			throw new RuntimeException(t);
		}
		// Any status other than 0 or 0x89 throws. 0x89 returns without an error, but initStatus is
		// not 0, so getSocketFactory and createSslSocket still refuse, and setupSSLSDK may be
		// called again.
		if (initStatus != 0x00000000 && initStatus != 0x00000089) {
			throw new RuntimeException("SSLSDK could not initialize. Status is " + initStatus);
		} else if (initStatus == 0x00000000) {
			Debug.logd("Crypto Kit initialized successfully.");
		}
		Debug.logw(getFIPSMode() == 1 ? "Current FIPS status is ENABLED" : "Current FIPS status is DISABLED");
	}

	/**
	 * Terminates the Citrix crypto library.
	 * 
	 * @deprecated
	 */
	@Deprecated
	public static synchronized void terminateSSLSDK() {
		if (CCK.isDebugEnabled())
			Debug.logd("calling terminateSSLSDK when init_status = " + initStatus);
		if (!isInitialized())
			Debug.loge("CCK was not initialized or already terminated");
		// The native terminate runs even when not initialized, where it is only logged. Resetting
		// to -2 makes every init check fail until the next setup.
		nativeTerminate();
		initStatus = -2;
	}

	/** Instantiates a socket factory using the default context. */
	CitrixSSLSocketFactory() {
		this.keyManagers = new ArrayList<X509KeyManager>();
		this.caCerts = new ArrayList<byte[]>();
		this.trustManagers = new ArrayList<X509TrustManager>();
		this.hostnameVerifier = null;
		this.context = CitrixSSLContext.getDefault();
	}

	/**
	 * Instantiates a socket factory using an existing CitrixSSLContext.
	 * 
	 * @param context
	 *            the context to use.
	 */
	CitrixSSLSocketFactory(CitrixSSLContext context) {
		this.keyManagers = new ArrayList<X509KeyManager>();
		this.caCerts = new ArrayList<byte[]>();
		this.trustManagers = new ArrayList<X509TrustManager>();
		this.hostnameVerifier = null;
		this.context = context;
	}

	/**
	 * Creates a configured CitrixSSLSocket based on the provided lower-layer socket and SSL configuration.
	 * 
	 * @param s
	 *            The lower-layer socket to use as a base.
	 * @param config
	 *            The SSL configuration to apply to the socket.
	 * @return A configured CitrixSSLSocket.
	 * @throws IOException
	 *             if the CCK is not initialized.
	 */
	protected SSLSocket createSslSocket(Socket s, CCKConfig config) throws IOException {
		SSLSocket ssls;
		// Same condition as isInitialized(). It is checked for every socket, so sockets cannot be
		// created after terminateSSLSDK.
		if (initStatus != 0x00000000) {
			Debug.loge("Citrix Crypto Kit is NOT initialized! Call CCK.init() before creating sockets!");
			throw new CitrixSSLException("Citrix Crypto Kit is not initialized!");
		}
		ssls = new CitrixSSLSocket(s, config, context.trustAll, this);

		if (CCK.isDebugEnabled()) {
			if (citrix.java.net.Socket.isConnected(s)) {
				InetAddress clientAddr = citrix.javax.net.ssl.SSLSocket.getInetAddress(ssls);
				if (clientAddr != null) {
					Debug.logd("createSslSocket [host addr = %s]", clientAddr.getHostAddress());
					Debug.logd("createSslSocket [host name = %s]", clientAddr.getHostName());
				} else {
					Debug.logw("createSslSocket [no host/address??]");
				}
			} else {
				Debug.logd("lower socket NOT connected yet");
			}
		}
		return ssls;
	}

	/**
	 * Adds a new authentication manager to the list of managers.
	 * 
	 * @param km
	 *            A KeyManager (must be X509KeyManager)
	 */
	public void addKeyManager(KeyManager km) {
		synchronized (this.keyManagers) {
			X509KeyManager _km = null;
			// A non-X509 KeyManager fails this cast with ClassCastException. A null passes the
			// cast and is rejected below.
			_km = (X509KeyManager) km;
			if (_km == null) {
				Debug.loge("Trying to add a null key manager!");
				return;
			}
			this.keyManagers.add(_km);
		}
	}

	/**
	 * Adds a new trust manager to the factory and records the encoded certificates of its accepted issuers.
	 * 
	 * @param tm
	 *            the trust manager to add.
	 */
	public void addTrustManager(X509TrustManager tm) {
		if (CCK.isDebugEnabled())
			Debug.logd("CitrixSSLSocketFactory.addTrustManager() called");

		this.trustManagers.add(tm);

		// tm must not be null. Issuers are encoded when the manager is added, so changes to the
		// manager's issuers afterwards are not reflected in caCerts.
		X509Certificate[] trusted = tm.getAcceptedIssuers();
		if (trusted == null)
			return;

		// Duplicates are not filtered. Issuers from every added manager accumulate until
		// clearTrustManagers.
		for (int i = 0; i < trusted.length; i++) {
			try {
				byte[] encodedCert = trusted[i].getEncoded();
				if (encodedCert == null)
					Debug.loge("addTrustManager: You are passing a null cert!");
				else
					caCerts.add(encodedCert);
			} catch (Exception e) {
				Debug.loge("addTrustManager: Cert passed cannot be encoded!");
			}
		}
	}

	/**
	 * Empties the key manager list.
	 */
	public void clearKeyManagers() {
		this.keyManagers.clear();
	}

	/**
	 * Empties the trust manager list and reset the list of certificates to trust.
	 */
	public void clearTrustManagers() {
		this.trustManagers.clear();
		this.caCerts.clear();
	}

	/**
	 * Creates an SSL-protected unconnected socket.
	 * 
	 * @return a configured, unconnected SSLSocket.
	 */
	@Override
	public Socket createSocket() throws IOException {
		if (CCK.isDebugEnabled()) {
			Debug.logd("createSocket 0 [not connected]");
		}
		CCKConfig cfg = this.context.buildConfig();
		Socket s = citrix.java.net.Socket.createObject();
		return createSslSocket(s, cfg);
	}

	/**
	 * Creates an SSL-protected socket and connect to the specified address.
	 * 
	 * @return a configured, connected SSLSocket.
	 */
	@Override
	public Socket createSocket(String host, int port) throws IOException {
		if (CCK.isDebugEnabled()) {
			Debug.logd("createSocket 1 to host [" + host + ":" + port + "]");
		}
		Socket s = citrix.java.net.Socket.createObject(host, port);
		boolean done = false;
		try {
			CCKConfig cfg = this.context.buildConfig();
			// The peer common name is the host string as given. Only a null host falls back to the
			// host name of the connected address.
			cfg.setPeerCommonName((host == null) ? citrix.java.net.Socket.getInetAddress(s).getHostName() : host);
			SSLSocket ssls = createSslSocket(s, cfg);
			done = true;
			return ssls;
		} finally {
			if (!done) {
				try { s.close(); } catch (IOException ce) { }
			}
		}
	}

	/**
	 * Creates an SSL-protected socket and connect to the specified address.
	 * 
	 * @return a configured, connected SSLSocket.
	 */
	@Override
	public Socket createSocket(String host, int port, InetAddress localAddr, int localPort) throws IOException {
		if (CCK.isDebugEnabled()) {
			Debug.logd("createSocket 2 to host [" + host + "]");
		}
		Socket s = citrix.java.net.Socket.createObject(host, port, localAddr, localPort);
		try {
			CCKConfig cfg = this.context.buildConfig();
			cfg.setPeerCommonName((host == null) ? citrix.java.net.Socket.getInetAddress(s).getHostName() : host);
			return createSslSocket(s, cfg);
		} catch (IOException e) {
			s.close();
			throw e;
		}
	}

	/**
	 * Creates a SSL-protected socket and connect to the specified address.
	 * 
	 * @return a configured, connected SSLSocket.
	 */
	@Override
	public Socket createSocket(InetAddress addr, int port) throws IOException {
		if (CCK.isDebugEnabled()) {
			Debug.logd("createSocket 3 to InetAddress " + addr + " and port " + port);
		}
		// Sockets created from an InetAddress get no peer common name.
		Socket s = citrix.java.net.Socket.createObject(addr, port);
		try {
			CCKConfig cfg = this.context.buildConfig();
			return createSslSocket(s, cfg);
		} catch (IOException e) {
			s.close();
			throw e;
		}
	}

	/**
	 * Creates a SSL-protected socket and connect to the specified address.
	 * 
	 * @return a configured, connected SSLSocket.
	 */
	@Override
	public Socket createSocket(InetAddress addr, int port, InetAddress localAddr, int localPort) throws IOException {
		if (CCK.isDebugEnabled()) {
			Debug.logd("createSocket 4 to InetAddress " + addr + " and port " + port);
		}
		Socket s = citrix.java.net.Socket.createObject(addr, port, localAddr, localPort);
		try {
			CCKConfig cfg = this.context.buildConfig();
			return createSslSocket(s, cfg);
		} catch (IOException e) {
			s.close();
			throw e;
		}
	}

	/**
	 * Creates an SSL-protected socket and connect to the specified address over an already established TCP connection.
	 * 
	 * @return a configured, connected SSLSocket.
	 */
	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		if (CCK.isDebugEnabled()) {
			if (socket != null && citrix.java.net.Socket.isConnected(socket)) {
				InetAddress clientAddr = citrix.java.net.Socket.getInetAddress(socket);
				if (clientAddr != null) {
					Debug.logd("createSocket 5 (lower already connected) to host [%s:%d]", clientAddr.getHostName(), citrix.java.net.Socket
							.getPort(socket));
				} else {
					Debug.logd("createSocket 5 (lower already connected but no info about where)");
				}
			} else {
				Debug.logd("createSocket 5 (lower disconnected)");
			}
			Debug.logd("createSocket 5 (reaching %s:%d)", host, port);
			Debug.logd("createSocket 5 (auto-close:%s)", autoClose ? "true" : "false");
		}
		Socket s;
		// A null socket opens a new connection to host:port. A given but unconnected socket is
		// connected here, so the lower socket is always connected before wrapping.
		if (socket == null) {
			s = citrix.java.net.Socket.createObject(host, port);
		} else {
			s = socket;
			if (!citrix.java.net.Socket.isConnected(s)) {
				citrix.java.net.Socket.connect(s, new InetSocketAddress(host, port));
			}
		}
		try {
			CCKConfig cfg = this.context.buildConfig();
			// Built after the lower socket exists, so the null-host fallback can read the connected
			// address.
			cfg.setPeerCommonName((host == null) ? citrix.java.net.Socket.getInetAddress(s).getHostName() : host);
			return createSslSocket(s, cfg);
		} catch (IOException e) {
			if (socket == null) {
				s.close();
			}
			throw e;
		}
	}

	/**
	 * @deprecated use the prefered <code>context.enableSessionReuse()</code> method instead
	 */
	@Deprecated
	public void enableSessionReuse(boolean enabled) {
		this.context.enableSessionReuse(enabled);
	}

	/**
	 * Gets the currently installed <code>ClientCertificateSelector</code>, if any.
	 * 
	 * @return The selector, or <code>null</code> if there is none.
	 * @deprecated use the prefered <code>context.getClientCertificateSelector()</code> method instead
	 */
	@Deprecated
	public ClientCertificateSelector getClientCertificateSelector() {
		return this.context.getClientCertificateSelector();
	}

	/**
	 * Returns the CitrixSSLContext associated with this object.
	 * 
	 * @return The CitrixSSLContext associated with this object.
	 */
	public CitrixSSLContext getContext() {
		return this.context;
	}

	/**
	 * Gets the default (and supported) cipher suites in this implementation.
	 * 
	 * @return An array of supported cipher suites.
	 */
	@Override
	public String[] getDefaultCipherSuites() {
		return CCKConfig.CTX_SUPPORTED_CIPHERSUITES;
	}

	/**
	 * Gets the current hostname verifier.
	 * 
	 * @return the current hostname verifier.
	 */
	@Deprecated
	public X509HostnameVerifier getHostnameVerifier() {
		return this.hostnameVerifier;
	}

	/**
	 * Gets the currently installed key managers.
	 * 
	 * @return An array of X509KeyManagers.
	 */
	public X509KeyManager[] getKeyManagers() {
		synchronized (this.keyManagers) {
			return this.keyManagers.toArray(new X509KeyManager[this.keyManagers.size()]);
		}
	}

	/**
	 * Gets a list of supported cipher suites. Actually the same as {@link #getDefaultCipherSuites()}.
	 * 
	 * @return An array of supported cipher suites.
	 */
	@Override
	public String[] getSupportedCipherSuites() {
		return CCKConfig.CTX_SUPPORTED_CIPHERSUITES;
	}

	/**
	 * @deprecated use <code>getContext().isSessionReuseEnabled()</code> instead
	 */
	@Deprecated
	public boolean isSessionReuseEnabled() {
		return this.context.isSessionReuseEnabled();
	}

	/**
	 * Removes an X509KeyManager from the list of managers.
	 * 
	 * @param km
	 *            The key manager to remove.
	 * @return True if the manager has been removed, false otherwise.
	 */
	public boolean removeKeyManager(X509KeyManager km) {
		synchronized (this.keyManagers) {
			// Removes the first entry equal to km. A manager added twice stays listed once.
			if (km != null && this.keyManagers.remove(km))
				return true;
			else
				return false;
		}
	}

	/**
	 * Allows or disallows legacy hello messages on the context.
	 * 
	 * @deprecated
	 */
	@Deprecated
	public void setAllowLegacyHelloMessages(boolean allow) {
		this.context.setAllowLegacyHelloMessages(allow);
	}

	/**
	 * Sets the chain building policy on the context.
	 * 
	 * @deprecated
	 * @param policy
	 */
	@Deprecated
	public void setChainBuildingPolicy(CCKConfig.ChainBuildingPolicy policy) {
		this.context.setChainBuildingPolicy(policy);
	}

	/**
	 * Sets the cipher suites to use for generated sockets.
	 * 
	 * @param cipherSuites
	 * @deprecated use <code>CitrixSSLSocket.setEnabledCipherSuites</code> instead
	 */
	@Deprecated
	public void setCipherSuites(CCKConfig.CipherSuites cipherSuites) {
		this.context.setCipherSuites(cipherSuites);
	}

	/**
	 * Sets the client certificate selector.
	 * 
	 * @param ccs
	 *            The client certificate selector to set (can be null).
	 * @deprecated use <code>context.setClientCertificateSelector</code> instead
	 */
	@Deprecated
	public void setClientCertificateSelector(ClientCertificateSelector ccs) {
		this.context.setClientCertificateSelector(ccs);
	}

	/**
	 * Sets the current hostname verifier.
	 * 
	 * @param verifier
	 *            An <code>X509HostnameVerifier</code> (can be set to <code>null</code>).
	 */
	@Deprecated
	public void setHostnameVerifier(X509HostnameVerifier verifier) {
		this.hostnameVerifier = verifier;
	}

	/**
	 * Sets the protocol version on the context.
	 * 
	 * @deprecated
	 * @param version
	 * @throws CitrixSSLException
	 */
	@Deprecated
	public void setProtocolVersion(int version) throws CitrixSSLException {
		this.context.setProtocolVersion(version);
	}

	/**
	 * Sets the revocation policy on the context.
	 * 
	 * @deprecated
	 * @param policy
	 */
	@Deprecated
	public void setRevocationPolicy(CCKConfig.RevocationPolicy policy) {
		this.context.setRevocationPolicy(policy);
	}

	/**
	 * Enables or disables authentication of the server.
	 * 
	 * @param enabled
	 * @deprecated
	 */
	@Deprecated
	public void setTrustAll(boolean enabled) {
		this.context.setTrustAll(enabled);
	}

}
