/*
 * Provides a client-mode TLS socket that runs a native TLS engine on top of an ordinary TCP
 * socket, and forwards plain socket options, addresses and state queries to that wrapped socket
 * through static helpers. The constructor allocates the native context. connect records the peer
 * address in the config and passes the connection parameters to the native side. startHandshake or
 * doRenegotiation then drives the native handshake loop, exchanging raw bytes through the shared
 * inputBuffer and outputBuffer fields, and ends by fetching a session from the factory's context
 * and notifying listeners. The operationInProgress and destroyPending flags, guarded by the
 * instance lock, put off destroying the native context while a handshake is running.
 */
package com.pelvaro.cck.jsse.ssl;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Works in client mode only: getUseClientMode always returns true, both client-auth getters return
 * false, and the matching setters do nothing.
 */
public class CitrixSSLSocket extends SSLSocket {

    /**
     * Wrapped TCP socket; each socket-option, address and state query below is forwarded to it.
     */
    private Socket lowerSocket;
    /**
     * Raw streams of the wrapped socket, or null while it is unconnected; the handshake loop reads
     * and writes them directly, and the SSL streams are built on top of them.
     */
    private InputStream lowerInputStream;
    private OutputStream lowerOutputStream;
    /**
     * Created lazily by getInputStream and getOutputStream, or eagerly after a successful
     * startHandshake, and closed by close.
     */
    private CitrixSSLInputStream sslInputStream;
    private CitrixSSLOutputStream sslOutputStream;
    private CCKConfig config;
    /**
     * Stays null until a handshake completes; ensureHandshaken and isConnected treat null as "not
     * yet handshaken".
     */
    private CitrixSSLSession session;
    private boolean trustAll;
    private CitrixSSLSocketFactory factory;

    /* cipher suites reported as enabled */
    String cipherSuites[] = CCKConfig.CTX_SUPPORTED_CIPHERSUITES;

    /* Pointer to the context control native structure */
    private long nativeContext = 0;
    /**
     * Receives peer bytes in performHandshake after nativeHandshake returns -1; inputLength then
     * holds the count read, or 0 after a certificate request.
     */
    private byte[] inputBuffer = new byte[8192];
    private int inputLength = 0;    /* the number of bytes available to read */
    /**
     * Java code never assigns outputLength, but performHandshake reads it after every
     * nativeHandshake call and sends that many bytes of outputBuffer to the peer.
     */
    private byte[] outputBuffer = new byte[8192];
    private int outputLength = 0;   /* the number of bytes that may be written */

    private X509Certificate[] localCertificates;

    private ArrayList<HandshakeCompletedListener> handshakeListeners = null;
    /**
     * True for the whole of a handshake or renegotiation; while it is set, destroyContext only
     * records destroyPending, and destroyPendingContext does the real destroy afterwards.
     */
    private boolean operationInProgress = false;
    private boolean destroyPending = false;
    /**
     * Cleared before each handshake and checked after it; a non-null value aborts the handshake.
     * Because CertificateException is not an IOException, it reaches the caller wrapped in a new
     * IOException.
     */
    CertificateException trustException = null;

    /**
     * Class constructor.  Wraps the given socket and initialises the native context.
     * @param s The (TCP) socket to wrap; it may not be connected yet.
     * @param config The configuration to use when making this connection.
     * @param trustAll Specifies whether any certificate the peer provides is trusted.
     * @param factory The SocketFactory that instantiated us.
     */
    CitrixSSLSocket(Socket s, CCKConfig config, boolean trustAll, CitrixSSLSocketFactory factory)
    throws IOException {
        // Does not connect anything; the lower stream fields are filled only when the wrapped
        // socket is already connected, and otherwise connect fetches them.
        if (CCK.isDebugEnabled())
            Debug.logd("CitrixSSLSocket() enter");

        lowerSocket = s;
        if (citrix.java.net.Socket.isConnected(lowerSocket)) {
            lowerInputStream  = citrix.java.net.Socket.getInputStream(lowerSocket);
            lowerOutputStream = citrix.java.net.Socket.getOutputStream(lowerSocket);
        }

        sslInputStream = null;
        sslOutputStream = null;
        this.config = config;
        this.session = null;
        this.trustAll = trustAll;
        this.factory = factory;

        // A non-zero status from native initialisation makes checkHandshakeStatus destroy the
        // context and throw, so construction fails.
        CitrixSSLException.checkStatus(nativeContextInitialise());

        if (CCK.isDebugEnabled()) {
            Debug.logd("creating socket based on lower Socket@%s",
                       System.identityHashCode(lowerSocket));
            Debug.logd("context      0x%08X", nativeContext);
            Debug.logd("common name  %s", config.getCommonName());
            Debug.logd("cert handle  %s", config.getHandle());
            Debug.logd("trust all    %s", trustAll ? "yes" : "no");
            Debug.logd("factory      %s", factory);
            Debug.logd("config       com.pelvaro.jsse.ssl.CCKConfig@%s",
                       System.identityHashCode(config));
            Debug.logd("lower        %s (%s)", lowerSocket,
                       citrix.java.net.Socket.isConnected(lowerSocket) ?
                       "connected" : "NOT connected");
        }

        // Lower streams are set again after native initialisation, and nulled when unconnected so
        // that connect knows to fetch them.
        if (citrix.java.net.Socket.isConnected(lowerSocket)) {
            lowerInputStream  = citrix.java.net.Socket.getInputStream(lowerSocket);
            lowerOutputStream = citrix.java.net.Socket.getOutputStream(lowerSocket);
        } else {
            lowerInputStream  = null;
            lowerOutputStream = null;
        }

        if (CCK.isDebugEnabled()) {
            Debug.logd("new native context is 0x%08X", nativeContext);
        }

        return;
    }

    /**
     * Does a handshake or renegotiation.  Calls nativeHandshake repeatedly until it completes.
     * @param ctx context to use.
     * @param in input stream to use.
     * @param out output stream to use.
     * @return the final non-negative status returned by nativeHandshake
     */
    private int performHandshake(long ctx, InputStream in, OutputStream out) throws IOException {
        // Loops while nativeHandshake returns a negative status: -1 reads peer data, -2 supplies a
        // client certificate, -3 throws, and any other negative value calls again without reading.
        // Example: a first call returning -1 with outputLength 200 writes those 200 bytes, reads
        // up to 8192 bytes into inputBuffer, and loops. The first non-negative status is returned
        // unchecked.
        int result = 0;

        /* loop while we need to read and write, or to enumerate certs */
        do {
            // The native call runs under the instance lock so it cannot overlap synchronized
            // members such as destroyContext; the blocking socket I/O that follows runs outside
            // the lock.
            synchronized (this) {
                result = nativeHandshake(ctx);
            }

            if (CCK.isDebugEnabled()) {
                logHandshakeStatus(result, outputLength);
            }

            // Pending output is sent on every pass, whatever the status, so bytes produced
            // alongside a read request or the final status go out before the loop blocks on a read
            // or returns.
            if (outputLength > 0) {
                if (CCK.isDebugEnabled()) {
                    Debug.logd("[writing out %d bytes]", outputLength);
                }
                out.write(outputBuffer, 0, outputLength);
            }

            /* -1: native needs more data from the peer */
            if (result == -1) {
                if (CCK.isDebugEnabled()) {
                    Debug.logd("[Reading from lower]");
                }
                // A read may return fewer bytes than the native side needs; it then returns -1
                // again and another read follows. End of stream (a negative count) aborts the
                // handshake.
                inputLength = in.read(inputBuffer, 0, inputBuffer.length);
                if (inputLength < 0) {
                    throw new CitrixSSLException("Reading from peer failed");
                }
            } else if (result == -2) {
                /* -2: native wants a client certificate */
                if (CCK.isDebugEnabled()) {
                    Debug.logd("Native reported a cert is wanted");
                }
                // Key managers are tried first; only when they supply nothing does native
                // enumeration run, and a non-zero status from it destroys the context and throws.
                if (!factory.getContext().setClientCertFromKeyManagers(this, ctx)) {
                    if (CCK.isDebugEnabled()) {
                        Debug.logd("Key managers didn't offer any, give enumeration a chance");
                    }
                    checkHandshakeStatus(nativeDoCertEnumeration(ctx));
                }
                // Reset to 0 so the next nativeHandshake call is not handed the byte count of an
                // earlier read.
                inputLength = 0;
            } else if (result == -3) {
                throw new CitrixSSLException("[internal] native cannot find fields");
            }
        } while (result < 0);

        return result;
    }

    /**
     * Logs the result of nativeHandshake.
     * @param status the nativeHandshake status code
     * @param bytes byte count
     */
    private static void logHandshakeStatus(int status, int bytes) {
        // Used only for debug output; any status other than 0, -1 or -2 is logged as "Unknown".
        String result = "Unknown";
        switch (status) {
        case 0:
            result = "Complete";
            break;
        case -1:
            result = "Success";
            break;
        case -2:
            result = "WantClientCert";
            break;
        }

        Debug.logd("nativeHandshake returned %d bytes and status \"%s\" (%d)", bytes,
                   result, status);
        return;
    }

    private synchronized void setOperationInProgress(boolean value) {
        operationInProgress = value;
        return;
    }

    /**
     * When no handshake is running, it calls nativeContextDestroy and invalidates the session if
     * that returns a positive value. During a handshake it only sets destroyPending, and the
     * handshake's finally block later calls destroyPendingContext to finish the job.
     */
    private synchronized void destroyContext() {
        if (nativeContext != 0) {
            if (!operationInProgress) {
                if (CCK.isDebugEnabled())
                    Debug.logd("CitrixSSLSocket.destroyContext() destroying context...");
                int result = nativeContextDestroy();
                if (result > 0 && session != null) {
                    session.invalidate();
                }
            } else {
                if (CCK.isDebugEnabled())
                    Debug.logd("CitrixSSLSocket.destroyContext() postponing destruction of context");
                destroyPending = true;
            }
        } else {
            if (CCK.isDebugEnabled())
                Debug.logd("CitrixSSLSocket.destroyContext(): context is already destroyed. Do nothing");
        }
    }

    /**
     * Listeners run on the handshaking thread, in the order they were added, and each receives an
     * event carrying the session just obtained.
     */
    private void notifyHandshakeCompleted() {
        if (handshakeListeners != null) {
            HandshakeCompletedEvent event = new HandshakeCompletedEvent(this, session);
            for (HandshakeCompletedListener h : handshakeListeners) {
                h.handshakeCompleted(event);
            }
        }
    }

    private native int nativeContextSetParams(long ctx, boolean trustAll,
                                              CitrixSSLSocketFactory factory);

    private native int nativeContextInitialise();

    private native int nativeContextDestroy();

    /**
     * A non-negative result ends the performHandshake loop; checkHandshakeStatus then treats 0 as
     * success and any positive value as an error code.
     */
    private native int nativeHandshake(long ctx);

    private native int nativeDoCertEnumeration(long ctx);

    /**
     * Static, so the context must be passed in explicitly.
     */
    private static native int nativeGetSessionByteOverhead(long ctx);

    native String nativeGetActiveProtocol();

    native String nativeGetActiveCipher();

    native java.security.Principal[] nativeGetPeerCAHints(long ctx);

    /**
     * Acts only when a destroy was put off during a handshake. Callers clear operationInProgress
     * first, so destroyContext proceeds instead of deferring again.
     */
    synchronized void destroyPendingContext() {
        if (destroyPending) {
            destroyContext();
        }
    }

    /**
     * The two issuer-certificate statuses become SSLPeerUnverifiedException; every other non-zero
     * status becomes CitrixSSLException carrying that status.
     */
    void checkHandshakeStatus(int status) throws CitrixSSLException, SSLPeerUnverifiedException {
        // Any non-zero status destroys the context before throwing.
        if (status == 0) {
            return;
        }

        // The context is destroyed before throwing so a failed step leaves no native state behind.
        // When this runs inside the handshake loop (after certificate enumeration), destroyContext
        // only sets destroyPending, and destruction happens once the loop's finally block runs.
        destroyContext();

        switch (status) {
        case CitrixSSLException.SSL_STATUS_UNABLE_TO_GET_ISSUER_CERT_LOCALLY:
        case CitrixSSLException.SSL_STATUS_UNABLE_TO_GET_ISSUER_CERT:
            throw new SSLPeerUnverifiedException(
                                                 "Check that all CAs are compliant and are installed properly");
        default:
            throw new CitrixSSLException("Status check failed (status " + status + ")", null,
                                         status);
        }
    }

    /**
     * The array reference is stored as given, and getLocalCertificates returns that same
     * reference.
     */
    void setLocalCertificates(X509Certificate[] certs) {
        localCertificates = certs;
    }

    /* *************************************************************************
     * SSLSocket class methods below
     **************************************************************************/

    @Override
    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        // Null listeners are ignored, and the list is created on first use. A listener added twice
        // is stored twice and so notified twice.
        synchronized (this) {
            if (listener != null) {
                if (handshakeListeners == null)
                    handshakeListeners = new ArrayList<HandshakeCompletedListener>(
                                                                                   1);
                handshakeListeners.add(listener);
            }
        }
    }

    /**
     * Counts raw bytes waiting on the wrapped stream, not decrypted plaintext; returns 0 before
     * the lower streams exist.
     */
    int available() throws IOException {
        if (lowerInputStream != null)
            return lowerInputStream.available();
        return 0;
    }

    @Override
    public void bind(SocketAddress localAddr) throws IOException {
        citrix.java.net.Socket.bind(lowerSocket, localAddr);
    }

    /**
     * Runs the same handshake loop as startHandshake but on the existing context, without setting
     * the address or parameters and without creating the SSL streams. Checked exceptions escape
     * through sneakyThrow without being declared.
     */
    void doRenegotiation() {
        try {
            setOperationInProgress(true);
            // operationInProgress is set before the context is read, so a close that happens
            // meanwhile defers destruction instead of freeing the context under the running
            // handshake.
            long ctx = nativeContext;
            if (0 == ctx) {
                // The flag is cleared by hand on this early exit because the finally block below
                // has not been entered yet.
                setOperationInProgress(false);
                Debug.loge("CitrixSSLSocket.doRenegotiation() attempt to renegotiate on closed socket!");
                throw new SocketException("attempt to renegotiate on closed socket");
            }

            int status = 0;

            try {
                trustException = null;
                status = performHandshake(ctx, lowerInputStream, lowerOutputStream);
                if (trustException != null) {
                    if (CCK.isDebugEnabled())
                        Debug.logd("CitrixSSLSocket.doRenegotiation() a CertificateException was thrown by trust managers. Rethrowing...");
                    throw trustException;
                }
            } catch (Exception ex) {
                // operationInProgress is still true here, so this call only sets destroyPending;
                // the finally block then clears the flag and destroyPendingContext frees the
                // context.
                destroyContext();
                Debug.loge("CitrixSSLSocket.doRenegotiation() Exception thrown during renego. Rethrowing inside IOException (if necessary): " +
                           ex);
                if (ex instanceof IOException) {
                    throw (IOException) ex;
                } else {
                    throw new IOException(ex);
                }
            } finally {
                setOperationInProgress(false);
                destroyPendingContext();
            }
            // Runs after the finally block, so a failing status destroys the context at once
            // instead of deferring.
            checkHandshakeStatus(status);

            // Each successful renegotiation replaces the session with whatever the factory's
            // context returns for this config and socket.
            session = factory.getContext().getOrCreateSession(config, this);

            notifyHandshakeCompleted();
        } catch (Throwable t) {
            // The original throwable is rethrown unchanged; the throw keyword only satisfies the
            // compiler, because sneakyThrow never returns.
            throw sneakyThrow(t);
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (CCK.isDebugEnabled())
            Debug.logd("CitrixSSLSocket.close() closing socket and invalidating session");

        if (session != null && session.isValid()) {
            session.invalidate();
        }

        if (sslInputStream != null) {
            sslInputStream.close();
        }

        if (sslOutputStream != null) {
            sslOutputStream.close();
        }

        citrix.java.net.Socket.close(lowerSocket);

        if (CCK.isDebugEnabled())
            Debug.logd("destroying context...");
        destroyContext();
    }

    @Override
    public void connect(SocketAddress remoteAddr) throws IOException {
        citrix.javax.net.ssl.SSLSocket.connect(this, remoteAddr, -1);
    }

    @Override
    public void connect(SocketAddress remoteAddr, int timeout) throws IOException {
        if (remoteAddr == null) {
            throw new IllegalArgumentException("Invalid remote address provided");
        }
        // Any address that is not an InetSocketAddress fails this cast with ClassCastException.
        InetSocketAddress inetAddr = (InetSocketAddress) remoteAddr;

        if (CCK.isDebugEnabled()) {
            Debug.logd("CitrixSSLSocket.connect1() lower %s connected",
                       citrix.java.net.Socket.isConnected(lowerSocket) ? "already" : "NOT");
            Debug.logd("connecting to [%s:%d]...", inetAddr.getHostString(), inetAddr.getPort());
        }

        // If there is no commonName, default it to the host string.
        if (config.getCommonName() == null) {
            // The peer common name falls back to the host string only when the config has none
            // yet.
            config.setPeerCommonName(inetAddr.getHostString());
        }

        // The raw address bytes (4 for IPv4, 16 for IPv6) and the port are recorded against the
        // native context. For an unresolved address getAddress() returns null, so this line throws
        // NullPointerException.
        config.setContextAddress(nativeContext, inetAddr.getAddress().getAddress(),
                                 inetAddr.getPort());

        citrix.java.net.Socket.connect(lowerSocket, remoteAddr);

        // Streams are fetched only if the constructor left them null because the socket was not
        // yet connected.
        if (lowerInputStream == null)
            lowerInputStream = citrix.java.net.Socket.getInputStream(lowerSocket);
        if (lowerOutputStream == null)
            lowerOutputStream = citrix.java.net.Socket.getOutputStream(lowerSocket);

        if (CCK.isDebugEnabled())
            Debug.logd(String.format("Socket is %sconnected",
                                     (lowerInputStream == null ||
                                      lowerOutputStream == null) ?
                                     "NOT " : ""));

        // Parameters are pushed to the native context only after the TCP connect succeeds; a
        // non-zero status destroys the context and throws.
        checkHandshakeStatus(nativeContextSetParams(nativeContext, trustAll, factory));
    }

    synchronized long getNativeContext() {
        return nativeContext;
    }

    X509Certificate[] getLocalCertificates() {
        return localCertificates;
    }

    /**
     * Runs under the instance lock, so concurrent callers queue up; a later caller skips the
     * handshake if the first one set the session.
     */
    synchronized void ensureHandshaken() throws IOException {
        // a null session means no handshake has completed yet
        if (session == null) {
            citrix.javax.net.ssl.SSLSocket.startHandshake(this);
        }
    }

    @Override
    public SocketChannel getChannel() {
        return citrix.java.net.Socket.getChannel(lowerSocket);
    }

    public CCKConfig getConfig() {
        return config;
    }

    @Override
    public boolean getEnableSessionCreation() {
        return true;
    }

    @Override
    public String[] getEnabledCipherSuites() {
        // Returns an empty array while nativeContext is 0; otherwise it returns the field's array
        // itself.
        if (0 == nativeContext) {
            Debug.loge("CitrixSSLSocket.getEnabledCipherSuites() attempt to get ciphersuites on invalid context!");
            return new String[0];
        }
        return cipherSuites;
    }

    @Override
    public String[] getEnabledProtocols() {
        // Reflects whatever setEnabledProtocols last stored in the config.
        return config.getProtocolNames();
    }

    @Override
    public InetAddress getInetAddress() {
        return citrix.java.net.Socket.getInetAddress(lowerSocket);
    }

    @Override
    public synchronized InputStream getInputStream() {
        // Created once and cached, wrapping whatever lowerInputStream holds at the first call,
        // which is null before connect.
        if (sslInputStream == null)
            sslInputStream = new CitrixSSLInputStream(this, lowerInputStream);
        return sslInputStream;
    }

    @Override
    public boolean getKeepAlive() throws SocketException {
        return citrix.java.net.Socket.getKeepAlive(lowerSocket);
    }

    @Override
    public InetAddress getLocalAddress() {
        return citrix.java.net.Socket.getLocalAddress(lowerSocket);
    }

    @Override
    public int getLocalPort() {
        return citrix.java.net.Socket.getLocalPort(lowerSocket);
    }

    @Override
    public SocketAddress getLocalSocketAddress() {
        return citrix.java.net.Socket.getLocalSocketAddress(lowerSocket);
    }

    @Override
    public boolean getNeedClientAuth() {
        return false;
    }

    @Override
    public boolean getOOBInline() throws SocketException {
        return citrix.java.net.Socket.getOOBInline(lowerSocket);
    }

    @Override
    public synchronized OutputStream getOutputStream() {
        // Created once and cached, like the input stream, wrapping lowerOutputStream as it stands
        // at the first call.
        if (sslOutputStream == null)
            sslOutputStream = new CitrixSSLOutputStream(this, lowerOutputStream);
        return sslOutputStream;
    }

    public Principal[] getPeerCAHints(long context) {
        return nativeGetPeerCAHints(context);
    }

    public String getPeerCommonName() {
        return config.getCommonName();
    }

    @Override
    public int getPort() {
        return citrix.java.net.Socket.getPort(lowerSocket);
    }

    public int getProtocolOverhead() {
        // The current nativeContext is read without the lock and passed straight to the native
        // overhead query.
        return nativeGetSessionByteOverhead(nativeContext);
    }

    @Override
    public synchronized int getReceiveBufferSize() throws SocketException {
        return citrix.java.net.Socket.getReceiveBufferSize(lowerSocket);
    }

    @Override
    public SocketAddress getRemoteSocketAddress() {
        return citrix.java.net.Socket.getRemoteSocketAddress(lowerSocket);
    }

    @Override
    public boolean getReuseAddress() throws SocketException {
        return citrix.java.net.Socket.getReuseAddress(lowerSocket);
    }

    @Override
    public synchronized int getSendBufferSize() throws SocketException {
        return citrix.java.net.Socket.getSendBufferSize(lowerSocket);
    }

    @Override
    public SSLSession getSession() {
        // A handshake failure is only logged, so callers get a null session rather than an
        // exception.
        try {
            ensureHandshaken();
        } catch (IOException ex) {
            Debug.loge(String.format("citrixsslsocket: getSession: handshake failed due to: %s", ex));
        }
        return session;
    }

    @Override
    public int getSoLinger() throws SocketException {
        return citrix.java.net.Socket.getSoLinger(lowerSocket);
    }

    @Override
    public synchronized int getSoTimeout() throws SocketException {
        return citrix.java.net.Socket.getSoTimeout(lowerSocket);
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return CCKConfig.CTX_SUPPORTED_CIPHERSUITES;
    }

    @Override
    public String[] getSupportedProtocols() {
        return CCKConfig.PROTOCOL_NAMES;
    }

    @Override
    public boolean getTcpNoDelay() throws SocketException {
        return citrix.java.net.Socket.getTcpNoDelay(lowerSocket);
    }

    @Override
    public int getTrafficClass() throws SocketException {
        return citrix.java.net.Socket.getTrafficClass(lowerSocket);
    }

    @Override
    public boolean getUseClientMode() {
        return true;
    }

    @Override
    public boolean getWantClientAuth() {
        return false;
    }

    @Override
    public boolean isBound() {
        return citrix.java.net.Socket.isBound(lowerSocket);
    }

    @Override
    public boolean isClosed() {
        return citrix.java.net.Socket.isClosed(lowerSocket);
    }

    @Override
    public boolean isConnected() {
        // True only when the TCP socket is connected, the native context is live and a handshake
        // has produced a session.
        return citrix.java.net.Socket.isConnected(lowerSocket) && nativeContext != 0 && session != null;
    }

    @Override
    public boolean isInputShutdown() {
        return citrix.java.net.Socket.isInputShutdown(lowerSocket);
    }

    @Override
    public boolean isOutputShutdown() {
        return citrix.java.net.Socket.isOutputShutdown(lowerSocket);
    }

    @Override
    public void removeHandshakeCompletedListener(
                                                 HandshakeCompletedListener listener) {
        synchronized (this) {
            // Does nothing for null or unknown listeners; ArrayList.remove drops only the first
            // occurrence of a listener that was added twice.
            if (handshakeListeners != null && listener != null)

            {
                handshakeListeners.remove(listener);
            }
        }
    }

    @Override
    public void sendUrgentData(int value) throws IOException {
        // Always throws, whatever the argument.
        throw new IOException("sendUrgentData not supported");
    }

    public void setCommonName(String name) throws CitrixSSLException {
        config.setPeerCommonName(name);
    }

    @Override
    public void setEnableSessionCreation(boolean setting) {
        // ignored; session creation is always enabled
    }

    @Override
    public void setEnabledCipherSuites(String[] suites) {
        if (CCK.isDebugEnabled())
            Debug.logd("CitrixSSLSocket.setEnabledCipherSuites() enter");

        // Each requested suite is only logged as a warning; the enabled list stays the fixed
        // cipherSuites field.
        if (suites != null) {
            int len = suites.length;
            for (int i = 0; i < len; i++) {
                Debug.logw("client trying to enable cipher suite [%s]. Ignored by the Crypto Kit",
                           suites[i]);
            }
        }
    }

    @Override
    public void setEnabledProtocols(String[] protos) {
        if (CCK.isDebugEnabled())
            Debug.logd("CitrixSSLSocket.setEnabledProtocols() enter");

        // Null is rejected here; any check of the names themselves is left to config.setProtocols.
        if (protos == null) {
            throw new IllegalArgumentException("Null protocols list");
        }
        config.setProtocols(protos);
    }

    @Override
    public void setKeepAlive(boolean on) throws SocketException {
        citrix.java.net.Socket.setKeepAlive(lowerSocket, on);
    }

    @Override
    public void setNeedClientAuth(boolean need) {
        // client mode only; ignored
    }

    @Override
    public void setOOBInline(boolean on) throws SocketException {
        citrix.java.net.Socket.setOOBInline(lowerSocket, on);
    }

    public void setPeerCommonName(String name) throws CitrixSSLException {
        config.setPeerCommonName(name);
    }

    @Override
    public void setPerformancePreferences(int connectionTime, int latency,
                                          int bandwidth) {
        citrix.java.net.Socket.setPerformancePreferences(lowerSocket, connectionTime, latency, bandwidth);
    }

    @Override
    public synchronized void setReceiveBufferSize(int size) throws SocketException {
        citrix.java.net.Socket.setReceiveBufferSize(lowerSocket, size);
    }

    @Override
    public void setReuseAddress(boolean on) throws SocketException {
        citrix.java.net.Socket.setReuseAddress(lowerSocket, on);
    }

    @Override
    public synchronized void setSendBufferSize(int size) throws SocketException {
        citrix.java.net.Socket.setSendBufferSize(lowerSocket, size);
    }

    @Override
    public void setSoLinger(boolean on, int timeout) throws SocketException {
        citrix.java.net.Socket.setSoLinger(lowerSocket, on, timeout);
    }

    @Override
    public synchronized void setSoTimeout(int timeout) throws SocketException {
        citrix.java.net.Socket.setSoTimeout(lowerSocket, timeout);
    }

    @Override
    public void setTcpNoDelay(boolean on) throws SocketException {
        citrix.java.net.Socket.setTcpNoDelay(lowerSocket, on);
    }

    @Override
    public void setTrafficClass(int value) throws SocketException {
        citrix.java.net.Socket.setTrafficClass(lowerSocket, value);
    }

    @Override
    public void setUseClientMode(boolean mode) {
        // client mode only; ignored
    }

    @Override
    public void setWantClientAuth(boolean want) {
        // client mode only; ignored
    }

    @Override
    public void startHandshake() {
        try {
            if (CCK.isDebugEnabled())
                Debug.logd("CitrixSSLSocket.startHandshake() initiating TLS handshake...");

            int status = 0;

            // The same deferral protocol as doRenegotiation: the flag is raised before the context
            // check, and cleared by hand on the early exit.
            setOperationInProgress(true);
            if (0 == nativeContext) {
                setOperationInProgress(false);
                Debug.loge("attempt to handshake on invalid context!");
                throw new SSLHandshakeException("attempt to handshake on invalid context");
            }

            /* if the factory lets us set the ip/port, do so */
            boolean ctxSet = factory.isSessionReuseEnabled();
            config.setContextAddress(nativeContext, ctxSet ? getInetAddress().getAddress() : null,
                                     ctxSet ? getPort() : 0);

            nativeContextSetParams(nativeContext, trustAll, factory);

            try {
                trustException = null;
                // The handshake always works on the lower streams fetched during construction or
                // connect.
                status = performHandshake(nativeContext, lowerInputStream, lowerOutputStream);
                if (trustException != null) {
                    if (CCK.isDebugEnabled())
                        Debug.logd("a CertificateException was thrown by trust managers. Rethrowing...");
                    throw trustException;
                }
            } catch (Exception ex) {
                // operationInProgress is still set, so this only marks destroyPending; the finally
                // block clears the flag and destroyPendingContext then frees the context.
                destroyContext();
                Debug.loge("Exception thrown during handshake. Rethrowing inside IOException (if necessary): " +
                           ex);
                if (ex instanceof IOException) {
                    throw (IOException) ex;
                } else {
                    throw new IOException(ex);
                }
            } finally {
                setOperationInProgress(false);
                destroyPendingContext();
            }

            // Checked after the finally block, so a failing status destroys the context
            // immediately.
            checkHandshakeStatus(status);

            /* Create the SSL input/output streams now rather than at first use. */
            if (sslInputStream == null) {
                sslInputStream = new CitrixSSLInputStream(this, lowerInputStream);
            }
            if (sslOutputStream == null) {
                sslOutputStream = new CitrixSSLOutputStream(this, lowerOutputStream);
            }

            // Once the session is set, isConnected can report true and ensureHandshaken stops
            // starting new handshakes.
            session = factory.getContext().getOrCreateSession(config, this);

            notifyHandshakeCompleted();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /* Rethrows any throwable, checked or not, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so it performs no check, and the throwable propagates as-is
        // even when it is a checked exception.
        throw (T) thrown;
    }
}
