/*
 * Supplies TLS sockets to the Apache HttpClient connection layer, either as new sockets or layered
 * over an existing connection. Both createSocket variants draw their socket factory from one
 * SSLContext, built on first use from the key managers given at construction, with a
 * TrustAllManager as the trust manager when trustAll is set. connectSocket takes the socket passed
 * in or creates one, binds it locally if asked, connects with the connect timeout from HttpParams,
 * and then applies the read timeout.
 */
package com.pelvaro.media.server;

import citrix.javax.net.ssl.SSLSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CustomSSLSocketFactory implements SocketFactory, LayeredSocketFactory
{
	private static final String TLS = "TLS";
	/**
	 * Cached after the first successful build, and read and written only inside the synchronized
	 * getSSLContext.
	 */
	private SSLContext sslcontext = null;
	private KeyManager[] mKeyManager = null;
	private boolean bTrustAll;

	public CustomSSLSocketFactory(KeyManager[] keyManagers, boolean trustAll)
	{
		mKeyManager = keyManagers;
		bTrustAll = trustAll;
	}

	/**
	 * If init fails, the field stays null, so the next call tries again. The cause is wrapped in
	 * an IOException that carries only its message.
	 */
	private synchronized SSLContext getSSLContext() throws IOException
	{
		if (this.sslcontext == null)
		{
			try
			{
				SSLContext context = SSLContext.getInstance(TLS);
				citrix.javax.net.ssl.SSLContext.init(context, mKeyManager, bTrustAll ? new TrustManager[] { new TrustAllManager()} : null, null);
				this.sslcontext = context;
			}
			catch (Exception ex)
			{
				throw new IOException(ex.getMessage());
			}
		}

		return this.sslcontext;
	}

	public Socket connectSocket(final Socket sock, final String host, final int port, final InetAddress localAddress, int localPort, final HttpParams params) throws IOException, UnknownHostException,
			ConnectTimeoutException
	{

		int timeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);

		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
		// A socket passed in must already be an SSLSocket, normally one from createSocket(), or
		// this cast throws ClassCastException.
		SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock : createSocket());

		// A bind happens only when a local address or a positive port is given. For example, null
		// and 0 skip the bind, while an address with port -1 binds to that address on port 0.
		if ((localAddress != null) || (localPort > 0))
		{
			// we need to bind explicitly
			if (localPort < 0)
				localPort = 0; // indicates "any"

			InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
			citrix.javax.net.ssl.SSLSocket.bind(sslsock, isa);
		}

		citrix.javax.net.ssl.SSLSocket.connect(sslsock, remoteAddress, timeout);
		// The read timeout is set after the connect, so the connect itself is bounded only by the
		// connect timeout.
		citrix.javax.net.ssl.SSLSocket.setSoTimeout(sslsock, soTimeout);

		return sslsock;

	}

	public Socket createSocket() throws IOException
	{
		return SSLSocketFactory.createSocket(getSSLContext().getSocketFactory());
	}

	public Socket createSocket(final Socket socket, final String host, final int port, final boolean autoClose) throws IOException, UnknownHostException
	{
		return SSLSocketFactory.createSocket(getSSLContext().getSocketFactory(), socket, host, port, autoClose);
	}

	/**
	 * Because the exact class is compared, a subclass instance is never equal. Two factories with
	 * different key managers or trustAll flags still compare equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		// all factories of this type are treated as the same
		return ((obj != null) && obj.getClass().equals(CustomSSLSocketFactory.class));
	}

	@Override
	public int hashCode()
	{
		// This constant keeps hashCode consistent with equals, because every equal instance yields
		// the same value.
		return CustomSSLSocketFactory.class.hashCode();
		// see equals
	}

	public boolean isSecure(Socket socket) throws IllegalArgumentException
	{
		// All sockets created by this factory are SSL sockets.
		return true;
	}
}
