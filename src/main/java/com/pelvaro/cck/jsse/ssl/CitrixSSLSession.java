/*
 * Implements SSLSession over a CitrixSSLSocket and draws most live facts from it. Cipher suite,
 * protocol, local certificates, peer port and protocol overhead come from the socket. The peer
 * host and peer principal come from the CCKConfig's common name, and the local principal comes
 * from its handle. Peer certificates are kept as raw encoded byte arrays and parsed on each
 * request, so an encoding error surfaces as SSLPeerUnverifiedException only then. invalidate
 * delegates to the owning CitrixSSLContext by session id.
 */
package com.pelvaro.cck.jsse.ssl;

import citrix.javax.net.ssl.SSLSocket;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.Debug;

import java.io.ByteArrayInputStream;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

public class CitrixSSLSession implements SSLSession {
	private CitrixSSLContext context;
	private long creationTime;
	private long lastAccessedTime;
	private byte[] id;
	/**
	 * One encoded certificate per entry; null means no chain, which both certificate getters turn
	 * into an empty array rather than an exception.
	 */
	private byte[][] certChain;
	/**
	 * Application key-value store behind putValue, getValue and removeValue; a plain HashMap with
	 * no locking, and no binding-listener callbacks are made.
	 */
	private HashMap<String, Object> values;
	private CCKConfig config;
	private CitrixSSLSocket socket;

	CitrixSSLSession(CitrixSSLContext context, byte[] id, byte[][] certChain, CCKConfig config, CitrixSSLSocket socket) {
		this.context = context;

		// Creation and last-access times start equal, in epoch milliseconds; nothing in this class
		// later updates lastAccessedTime.
		this.creationTime = new Date().getTime();
		this.lastAccessedTime = this.creationTime;

		this.id = id;
		this.certChain = certChain;
		this.values = new HashMap<String, Object>();

		this.config = config;
		this.socket = socket;
	}

	/**
	 * Rebinds this session to a new connection without changing its id, creation time or stored
	 * values.
	 */
	void setConnection(byte[][] certChain, CCKConfig config, CitrixSSLSocket socket) {
		this.certChain = certChain;
		this.config = config;
		this.socket = socket;
	}

	@Override
	public int getApplicationBufferSize() {
		// Reports the same fixed size as the packet buffer.
		return getPacketBufferSize();
	}

	@Override
	public String getCipherSuite() {
		// Before the socket connects, this reports the standard null cipher suite name instead of
		// asking the native side.
		if (false == SSLSocket.isConnected(socket)) {
			return "SSL_NULL_WITH_NULL_NULL";
		}

		return socket.nativeGetActiveCipher();
	}

	@Override
	public long getCreationTime() {
		return this.creationTime;
	}

	@Override
	public byte[] getId() {
		return this.id;
	}

	@Override
	public long getLastAccessedTime() {
		return this.lastAccessedTime;
	}

	@Override
	public Certificate[] getLocalCertificates() {
		return socket.getLocalCertificates();
	}

	@Override
	public Principal getLocalPrincipal() {
		String handle = config.getHandle();
		// The config handle is used as both arguments of the principal.
		return new CitrixPrincipal(handle, handle);
	}

	@Override
	public int getPacketBufferSize() {
		// A fixed value, not derived from the socket's protocol overhead.
		return 18432;
	}

	@Override
	public X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException {
		if (CCK.isDebugEnabled()) {
			Debug.logd("CitrixSSLSession.getPeerCertificateChain() enter");
		}

		X509Certificate[] chain = null;

		if (null == certChain) {
			if (CCK.isDebugEnabled()) {
				Debug.logd("no certificate chain, exiting...");
			}
			return new X509Certificate[0];
		}

		if (CCK.isDebugEnabled()) {
			Debug.logd("processing %d certs", certChain.length);
		}

		chain = new X509Certificate[certChain.length];

		for (int i = 0; i < certChain.length; ++i) {
			try {
				// Uses the legacy javax.security.cert parser; the first entry that fails aborts
				// the whole call with SSLPeerUnverifiedException.
				chain[i] = X509Certificate.getInstance(certChain[i]);

				if (CCK.isDebugEnabled()) {
					Debug.logd("Certificate %d", i + 1);
					Debug.logd("  Subject:   %s", chain[i].getSubjectDN());
					Debug.logd("  Issuer:    %s", chain[i].getIssuerDN());
					Debug.logd("  Serial No: %s", chain[i].getSerialNumber().toString());
				}
			} catch (javax.security.cert.CertificateException cex) {
				Debug.loge("Cannot obtain cert from encoded!");
				throw new SSLPeerUnverifiedException("Cannot obtain cert from encoded in peer chain due to: " + cex);
			}
		}

		return chain;
	}

	@Override
	public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException {
		if (CCK.isDebugEnabled()) {
			Debug.logd("CitrixSSLSession.getPeerCertificates() enter");
		}

		Certificate[] chain = null;

		if (null == certChain) {
			if (CCK.isDebugEnabled()) {
				Debug.logd("no certificate chain, exiting...");
			}
			return new Certificate[0];
		}

		if (CCK.isDebugEnabled()) {
			Debug.logd("processing %d certs", certChain.length);
		}

		chain = new Certificate[certChain.length];
		try {
			// Parses with the java.security.cert factory; a failure on any entry discards the
			// partly filled array and throws.
			CertificateFactory cf = CertificateFactory.getInstance("X509");

			for (int i = 0; i < certChain.length; ++i) {
				ByteArrayInputStream bais = new ByteArrayInputStream(certChain[i]);
				chain[i] = cf.generateCertificate(bais);

				if (CCK.isDebugEnabled()) {
					Debug.logd("Certificate %d", i + 1);
					try {
						// reset rewinds to the start because a new ByteArrayInputStream's mark is
						// position 0, so the same bytes can be parsed again with the legacy class
						// just for logging; a failure there only logs.
						bais.reset();
						X509Certificate x509cert = X509Certificate.getInstance(bais);
						Debug.logd("  Subject:   %s", x509cert.getSubjectDN());
						Debug.logd("  Issuer:    %s", x509cert.getIssuerDN());
						Debug.logd("  Serial No: %s", x509cert.getSerialNumber().toString());
					} catch (javax.security.cert.CertificateException cex) {
						Debug.logd("No information available");
					}
				}
			}
		} catch (java.security.cert.CertificateException cex) {
			throw new SSLPeerUnverifiedException("Cannot obtain cert from encoded in peer chain due to: " + cex);
		}

		return chain;
	}

	@Override
	public String getPeerHost() {
		// Reports the configured common name, not the host the socket connected to.
		return config.getCommonName();
	}

	@Override
	public int getPeerPort() {
		// The port is read through the static SSLSocket helper rather than from the config.
		return SSLSocket.getPort(socket);
	}

	@Override
	public Principal getPeerPrincipal() {
		String handle = config.getCommonName();
		return new CitrixPrincipal(handle, handle);
	}

	@Override
	public String getProtocol() {
		return socket.nativeGetActiveProtocol();
	}

	public int getProtocolOverhead() {
		return socket.getProtocolOverhead();
	}

	@Override
	public SSLSessionContext getSessionContext() {
		// No session context is exposed, so callers get null.
		return null;
	}

	@Override
	public Object getValue(String name) {
		return values.get(name);
	}

	@Override
	public String[] getValueNames() {
		return values.keySet().toArray(new String[0]);
	}

	@Override
	public void invalidate() {
		// Only removes the session from the context by id; this object keeps its fields and
		// values.
		context.removeSession(id);
	}

	@Override
	public boolean isValid() {
		// Always true, whether or not invalidate has been called.
		return true;
	}

	@Override
	public void putValue(String name, Object value) {
		values.put(name, value);
	}

	@Override
	public void removeValue(String name) {
		values.remove(name);
	}
}
