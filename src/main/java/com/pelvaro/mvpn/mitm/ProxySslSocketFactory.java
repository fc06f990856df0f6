/*
 * An SSLSocketFactory whose only working method, createSocket(host, port), opens a socket through
 * the wrapped SocketFactory to the host and port held in the current ConnectionParams record. The
 * other overloads and the cipher-suite queries return null. ConnectionParams.install must have run
 * first, because getInstance returns null until then.
 */
package com.pelvaro.mvpn.mitm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpHost;

public class ProxySslSocketFactory extends SSLSocketFactory {

    private SocketFactory socketFactory;

    public ProxySslSocketFactory(SocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return null;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return null;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException,
            UnknownHostException {

        // Always connects to the configured gateway host, ignoring the requested one
        HttpHost targetHost = ConnectionParams.getInstance().getHttpHost();
        // A port of -1 means the HttpHost was built without an explicit port, so 443 is used; for
        // example, port 8443 stays 8443 and port -1 becomes 443.
        int targetPort = targetHost.getPort() != -1 ? targetHost.getPort()
                : 443;

        // The static helper receives the wrapped factory together with the host name and port
        // resolved above, so the connection goes through that factory and not through a default
        // one.
        return citrix.javax.net.SocketFactory.createSocket(socketFactory, targetHost.getHostName(), targetPort);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        return null;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress,
            int localPort) throws IOException {
        return null;
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return null;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
            throws IOException, UnknownHostException {
        return null;
    }
}
