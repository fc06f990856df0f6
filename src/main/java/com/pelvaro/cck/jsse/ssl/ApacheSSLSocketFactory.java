/*
 * Adapts the SSL socket factory to Apache HttpClient's socket factory interfaces so that HTTP
 * connections run over CitrixSSLSocket. A plain socket, either passed in or opened through
 * PlainSocketFactory, is wrapped by createSslSocket using a config built from the context. An
 * existing CitrixSSLSocket is instead connected and handshaken in place. Any throwable from these
 * steps is rethrown through sneakyThrow, since these methods declare no checked exceptions.
 */
package com.pelvaro.cck.jsse.ssl;

import citrix.javax.net.ssl.SSLSocket;
import citrix.javax.net.ssl.SSLSocketFactory;
import citrix.org.apache.http.conn.scheme.PlainSocketFactory;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.Debug;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpParams;

public class ApacheSSLSocketFactory extends CitrixSSLSocketFactory implements SocketFactory, LayeredSocketFactory, SchemeSocketFactory
{
    /* (non-Javadoc)
     * @see org.apache.http.conn.scheme.SocketFactory#connectSocket(java.net.Socket, java.lang.String, int, java.net.InetAddress, int, org.apache.http.params.HttpParams)
     */
    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
    {
        // Packs host, port and local endpoint into socket addresses and delegates to the
        // four-argument overload, so both entry points share one path.
        return connectSocket(sock, new InetSocketAddress(host, port), new InetSocketAddress(localAddress, localPort), params);
    }

    /* (non-Javadoc)
     * @see org.apache.http.conn.scheme.SchemeSocketFactory#connectSocket(java.net.Socket, java.net.InetSocketAddress, java.net.InetSocketAddress, org.apache.http.params.HttpParams)
     */
    
    public Socket connectSocket(Socket sock, InetSocketAddress remoteAddress, InetSocketAddress localAddress, HttpParams params)
    {
        try
        {
            if (CCK.isDebugEnabled())
                Debug.logd("connectSocket -- lower %s connected to [%s:%d]",
                    sock != null && citrix.java.net.Socket.isConnected(sock) ? "already" : "NOT",
                    remoteAddress.getHostName(), remoteAddress.getPort());

            Socket lowerSock = sock;
            // With no socket passed in, a plain one is opened here, and this method then owns it.
            if (lowerSock == null)
            {
                /* connect to a socket and start tls */
                lowerSock = PlainSocketFactory.connectSocket(PlainSocketFactory.getSocketFactory(), sock,
                    remoteAddress.getHostName(), remoteAddress.getPort(),
                    localAddress.getAddress(), localAddress.getPort(), params);
            }
            
            if (!(lowerSock instanceof CitrixSSLSocket))
            {
                try
                {
                    CCKConfig config = getContext().buildConfig();
                    // The remote host name becomes the config's peer common name before the socket
                    // is wrapped.
                    config.setPeerCommonName(remoteAddress.getHostName());
                    return createSslSocket(lowerSock, config);
                }
                catch (Throwable t)
                {
                    // Only a socket opened above is closed on failure; a socket supplied by the
                    // caller is left for the caller to handle.
                    if (sock == null)
                    {
                        try
                        {
                            lowerSock.close();
                        }
                        catch (Throwable ignored)
                        {
                        }
                    }
                    throw t;
                }
            }
            else
            {
                CitrixSSLSocket tls = (CitrixSSLSocket) lowerSock;
                
                final String commonName = tls.getPeerCommonName();
                // A common name already set on the socket is kept; the remote host name only fills
                // in a missing one.
                if (commonName == null)
                    tls.setPeerCommonName(remoteAddress.getHostName());
                
                // The socket must be connected before the handshake can start on it.
                SSLSocket.connect(tls, remoteAddress);
                SSLSocket.startHandshake(tls);
                return tls;
                
            }
        }
        catch (Throwable t)
        {
            // sneakyThrow never returns; the throw keyword only lets the compiler accept a method
            // that must return a Socket.
            throw sneakyThrow(t);
        }
    }


    /* (non-Javadoc)
     * @see org.apache.http.conn.scheme.SchemeSocketFactory#createSocket(org.apache.http.params.HttpParams)
     */
    @Override
    public Socket createSocket(HttpParams params)
    {
        try
        {
            return SSLSocketFactory.createSocket(this);
        }
        catch (Throwable t)
        {
            throw sneakyThrow(t);
        }
    }

    /* (non-Javadoc)
     * @see org.apache.http.conn.scheme.SocketFactory#isSecure(java.net.Socket)
     */
    @Override
    public boolean isSecure(Socket sock)
    {
        // Only CitrixSSLSocket instances count as secure, so a plain socket or null gives false.
        return sock instanceof CitrixSSLSocket;
    }

    /** rethrows any throwable, checked ones included, without declaring it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
