package com.pelvaro.mvpn.proxy2;

import android.content.Context;
import android.net.TrafficStats;

import com.pelvaro.cck.CCK;
import com.pelvaro.cck.jsse.provider.CitrixJSSEProvider;
import com.pelvaro.cck.jsse.ssl.CitrixSSLSocketFactory;
import com.pelvaro.mvpn.connection.ClientConnectionHandler;
import com.pelvaro.mvpn.connection.ExecutorHolder;
import com.pelvaro.mvpn.connection.SslContextHolder;
import com.pelvaro.mvpn.exceptions.TunnelException;
import com.pelvaro.mvpn.mitm.ProxyHelper;
import com.pelvaro.sdk.appcore.model.TunnelConfiguration;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.Security;

/**
 * Class which opens server socket which listens on the local address. In fact it is re-direction of
 * the incoming requests.
 */
public class ProxyServer {

  private static final String TAG = "MITMv2-ProxyServer";

  private static final MitmLogger logger = MitmLogger.getInstance();

  private static ProxyServer instance = null;

  private static ServerSocket serverSocket = null;

  private boolean libraryLoaded = false;
  private static String userAgentSuffix;

  private ClientConnectionHandler connectionHandler;

  private static void setUserAgentSuffix(String userAgentSuffix) {
    ProxyServer.userAgentSuffix = userAgentSuffix;
  }

  /**
   * Returns an instance of the proxy server.
   * @return instance of a proxy server.
   */
  public static synchronized ProxyServer getInstance() {

    if (instance == null) {
      instance = new ProxyServer();
    }

    return instance;
  }

  /**
   * Starts a background task that accepts incoming client connections on the server socket
   * and hands them to the connection handler.
   */
  private void startAcceptLoop(final Context appContext) {

    logger.infoMasked(TAG,"Proxy Server is now waiting for requests on: ",
            citrix.java.net.ServerSocket.getLocalSocketAddress(getServerSocket()) + ":"
                    + citrix.java.net.ServerSocket.getLocalPort(getServerSocket()));

    final ServerSocket server = getServerSocket();

    Runnable listener = new Runnable() {
      @Override
      public void run() {
        // Tags this thread's network traffic with its id, cast down to int, for traffic
        // accounting.
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());

        // Starts as an unconnected placeholder so the port lookup in the IOException branch and
        // the closes below never see null.
        Socket client = citrix.java.net.Socket.createObject();
        // The loop ends only when this thread is interrupted or its own server socket is closed; a
        // failure on one client never stops the listener.
        while (!Thread.interrupted() && !citrix.java.net.ServerSocket.isClosed(server)) {
          try {
            client = citrix.java.net.ServerSocket.accept(server);
            // 60 seconds timeout
            citrix.java.net.Socket.setSoTimeout(client, 60000);
            connectionHandler.handle(client, appContext);
            // On success the handler now owns the accepted socket: a fresh placeholder takes its
            // place, so the close below, reached only by iterations that threw, never closes it.
            client = citrix.java.net.Socket.createObject();
            continue;
          } catch (SocketTimeoutException e) {
            // drop client, continue serving
            logger.debugMasked(TAG, "Handled common socket timeout exception: " + e.getMessage(), null);
          } catch (SocketException e) {
            // drop client, continue serving
            logger.debugMasked(TAG, "Failed to set socket option - read timeout: ", e.getMessage());
          } catch (IOException e) {
            logger.infoMasked(TAG,"Connection with: " + citrix.java.net.Socket.getPort(client)
                    + " dropped:  " + e.getMessage(), null);
          }
          ProxyHelper.closeQuietly(client);
        }

        ProxyHelper.closeQuietly(client);
      }
    };

    ExecutorHolder.init();
    ExecutorHolder.getExecutor().submit(listener);
  }

  /**
   * Get the port on which the proxy server is listening.
   *
   * @return The port on which the proxy is listening.
   */
  public static int getPort() {
    // Returns -1 when no server socket exists.
    return getServerSocket() != null ? citrix.java.net.ServerSocket.getLocalPort(getServerSocket()) : -1;
  }

  /**
   * Get the user agent suffix.
   *
   * @return The user agent string suffix.
   */
  public static String getUserAgentSuffix() {
    return userAgentSuffix;
  }

  private static ServerSocket getServerSocket()
  {
    return serverSocket;
  }

  /**
   * Check whether proxy is running and accepting client connections.
   *
   * @return {@code true} if there's no open server socket waiting for client connections,
   *         {@code false} otherwise.
   */
  public static boolean isServerClosed() {
    // A null socket counts as closed, so after stopServer() the next start() creates a fresh
    // socket.
    return getServerSocket() != null ? citrix.java.net.ServerSocket.isClosed(getServerSocket()) : true;
  }

  /**
   * Creates instance of {@link ServerSocket}.
   *
   * @throws IOException on IO errors
   */
  private static void createServerSocket() throws IOException {
    serverSocket = citrix.java.net.ServerSocket.createObject(0, 1000, InetAddress.getByName("127.0.0.1"));

    // Increase input buffer to 80kb
    citrix.java.net.ServerSocket.setReceiveBufferSize(serverSocket, 1024 * 80);
  }

  /**
   * Shuts down proxy server.
   *
   * @return {@code true} if proxy server was stopped successfully, {@code false} - otherwise.
   */
  public static boolean stopServer() {
    ProxyHelper.closeQuietly(serverSocket);
    serverSocket = null;

    ExecutorHolder.getExecutor().shutdown();

    return isServerClosed();
  }

  public void enableFipsMode() {
    int fipsMode;

    try {
      fipsMode = CitrixSSLSocketFactory.getFIPSMode();
    } catch (UnsatisfiedLinkError e) {
      logger.debugMasked(TAG, "Failed to getFIPSMode: " + e.getMessage(), null);
      fipsMode = -1;
    }

    if (fipsMode != 1) {
      boolean result = CitrixSSLSocketFactory.setFIPSMode(1);
      logger.debugMasked(TAG, "Enabling FIPS result = " + result, null);
      fipsMode = CitrixSSLSocketFactory.getFIPSMode();
    } else {
      logger.debugMasked(TAG, "FIPS mode is already enabled.", null);
    }

    // Mode 1 is the only value accepted; any other value after the attempt aborts startup.
    if (fipsMode != 1) {
      throw new RuntimeException("Failed to enable FIPS mode.");
    }
  }

  /**
   * Start new Proxy (server) instance if previous wasn't created yet or closed.
   *
   * @param tunnelConfiguration {@code TunnelConfiguration}
   * @throws IOException
   */
  public void start(final Context appContext, final TunnelConfiguration tunnelConfiguration,
                    final String userAgentSuffix)
          throws TunnelException, IOException, UnsatisfiedLinkError {
    setUserAgentSuffix(userAgentSuffix);

    // The suffix and handler are replaced on every call, even when the server is already running;
    // the accept loop reads the handler field on each accept, so new clients use the latest one.
    connectionHandler = new ClientConnectionHandler(tunnelConfiguration, ProxyServer.userAgentSuffix);

    if (isServerClosed()) {
      logger.infoMasked(TAG, "Starting Proxy Server...", null);
      createServerSocket();
      if (getServerSocket() != null) {
        // each start builds the gateway TLS afresh, from what it read (FIPS mode, trust), resuming no earlier session
        SslContextHolder.reset();
        if (tunnelConfiguration.isFipsMode()) {
          logger.debugMasked(TAG, "Using FIPS configuration.", null);
          // The native library and provider must be ready before FIPS mode is switched on and the
          // SSL context is obtained.
          loadSslLibrary();
          CitrixJSSEProvider provider = new CitrixJSSEProvider("v14.2.2.171") {};
          Security.insertProviderAt(provider, 1);
          enableFipsMode();
          if (SslContextHolder.getSslContext(appContext) != null) {
            logger.debugMasked(TAG, "Initialize SSL socket factory for FIPS mode.", null);
          }
        } else {
          logger.debugMasked(TAG, "Using non-FIPS configuration.", null);
        }

        // Runs on both the FIPS and non-FIPS paths, after the SSL context has been obtained.
        Security.removeProvider("CitrixJSSE");

        startAcceptLoop(appContext);
      }
    }
  }

  public void loadSslLibrary() throws UnsatisfiedLinkError {
    // Loads at most once per instance; the flag is set last, so a failure before it allows a retry
    // on the next call.
    if (!libraryLoaded) {
      System.loadLibrary("cck");
      logger.debugMasked(TAG, "Successfully loaded SSL library.", null);
      CCK.enableTraces(false);
      CitrixSSLSocketFactory.setupSSLSDK();
      libraryLoaded = true;
    }
  }

}
