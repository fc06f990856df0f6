/*
 * Adapts a CitrixSSLSocket to the java.net.SocketImpl contract by forwarding stream, bind, connect
 * and close calls to it. create has to run first: it builds the wrapped socket from the factory
 * field, and every other forwarding method dereferences that socket. After each connect variant,
 * the peer address, peer port and local port are copied into the inherited SocketImpl fields.
 * Server operations throw, and option and urgent-data calls are only logged.
 */
package com.pelvaro.cck.jsse.ssl;

import citrix.javax.net.ssl.SSLSocket;
import citrix.javax.net.ssl.SSLSocketFactory;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketImpl;

import javax.net.ssl.SSLException;

public class CitrixSSLSocketImpl extends SocketImpl {

	/**
	 * Package-visible; read only by create, which passes it to the static SSLSocketFactory helper,
	 * and by getFactory.
	 */
	CitrixSSLSocketFactory factory;
	/**
	 * Null until create succeeds, so calls made before create throw a NullPointerException.
	 */
	private CitrixSSLSocket socket;

	@Override
	protected void accept(SocketImpl s) throws IOException {
		throw new IOException("Server sockets are not supported");
	}

	@Override
	protected int available() throws IOException {
		return socket.available();
	}

	@Override
	protected void bind(InetAddress host, int port) throws IOException {
		InetSocketAddress addr = new InetSocketAddress(host, port);
		SSLSocket.bind(socket, addr);
	}

	@Override
	protected void close() throws IOException {
		SSLSocket.close(socket);
	}

	@Override
	protected void connect(String host, int port) throws IOException {
		InetAddress addr = InetAddress.getByName(host);
		SSLSocket.connect(socket, new InetSocketAddress(addr, port));
		// Copies the resolved endpoint into the inherited SocketImpl fields so the owning Socket
		// reports the actual peer and local port.
		this.address = SSLSocket.getInetAddress(socket);
		this.port = SSLSocket.getPort(socket);
		this.localport = socket.getLocalPort();
	}

	@Override
	protected void connect(InetAddress address, int port) throws IOException {
		SSLSocket.connect(socket, new InetSocketAddress(address, port));
		this.address = SSLSocket.getInetAddress(socket);
		this.port = SSLSocket.getPort(socket);
		this.localport = socket.getLocalPort();
	}

	@Override
	protected void connect(SocketAddress address, int timeout) throws IOException {
		SSLSocket.connect(socket, address, timeout);
		this.address = SSLSocket.getInetAddress(socket);
		this.port = SSLSocket.getPort(socket);
		this.localport = socket.getLocalPort();
	}

	@Override
	protected void create(boolean stream) throws IOException {

		// stream is false for datagram sockets, and those are rejected before any wrapped socket
		// is made.
		if (!stream)
			throw new SSLException("UDP sockets are not supported");

		if (CCK.isDebugEnabled())
			Debug.logd("CitrixSSLSocketImpl.create() enter");
		// The cast throws ClassCastException if the factory returns anything other than a
		// CitrixSSLSocket.
		socket = (CitrixSSLSocket) SSLSocketFactory.createSocket(factory);

		if (CCK.isDebugEnabled()) {
			CCKConfig cfg = socket.getConfig();
			Debug.logd("creating socket based on lower CitrixSSLSocket@%s", System.identityHashCode(socket));
			Debug.logd("config       CCKConfig@%s", System.identityHashCode(cfg));
			Debug.logd("common name  %s", cfg.getCommonName());
			Debug.logd("cert handle  %s", cfg.getHandle());
			Debug.logd("lower is %sconnected", SSLSocket.isConnected(socket) ? "" : "NOT ");
		}
	}

	public CitrixSSLSocketFactory getFactory() {
		return factory;
	}

	@Override
	protected InputStream getInputStream() throws IOException {
		return SSLSocket.getInputStream(socket);
	}

	@Override
	public Object getOption(int optID) {
		Debug.logd("Trying to get option (%d)", optID);
		// Every option id yields null, so callers get no option values.
		return null;
	}

	@Override
	protected OutputStream getOutputStream() throws IOException {
		return SSLSocket.getOutputStream(socket);
	}

	public CitrixSSLSocket getSocket() {
		return socket;
	}

	@Override
	protected void listen(int limit) throws IOException {
		throw new IOException("Server sockets are not supported");

	}

	@Override
	protected void sendUrgentData(int data) {
		Debug.logd("Trying to send urgent data (%d)", data);
	}

	@Override
	public void setOption(int optID, Object value) {
		// The value is discarded; only the id is logged.
		Debug.logd("Trying to set option (%d)", optID);
	}

}
