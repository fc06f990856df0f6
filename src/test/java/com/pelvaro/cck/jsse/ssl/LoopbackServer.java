/*
 * Starts a background thread that accepts one connection on a free loopback port, reads one ASCII
 * line and writes back "pong:" plus that line, then closes that client socket. A test connects to
 * getPort, calls ping to send "ping" and read the reply, and then calls close, which shuts the
 * listening socket and waits for the thread.
 */
package com.pelvaro.cck.jsse.ssl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** A one-client server on 127.0.0.1 that answers the first line it reads with "pong:" + that line. */
class LoopbackServer implements AutoCloseable {
    private final ServerSocket server;
    private final Thread thread;

    LoopbackServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 1 fits the single client this
        // server serves.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        thread = new Thread(() -> {
            try (Socket client = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII));
                OutputStream out = client.getOutputStream();
                // If the client closes before sending a line, readLine returns null and the reply
                // becomes "pong:null".
                out.write(("pong:" + in.readLine() + "\n").getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } catch (IOException ignored) {
            }
        });
        thread.start();
    }

    int getPort() {
        return server.getLocalPort();
    }

    /** Sends "ping" over the socket and returns the line that comes back. */
    static String ping(Socket socket) throws IOException {
        socket.getOutputStream().write("ping\n".getBytes(StandardCharsets.US_ASCII));
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII)).readLine();
    }

    @Override
    public void close() throws Exception {
        server.close();
        // Closing the socket first makes an accept that is still blocked throw, so the thread can
        // end within join's 5000 ms limit.
        thread.join(5000);
    }
}
