package com.milezo.jwsl.launcher;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Listens on a local port for a single connection and then writes a byte to it
 * every second. If no connection is made before the socket timeout, it gives
 * up (ending the program if requested). Once the agent is connected, it reads
 * from the socket and does nothing with the data. If the socket shuts down,
 * the agent ends the program.
 */
public class Listener implements Runnable {
    private static final Logger log = LogManager.getLogger(Listener.class);

    /**
     * Applies only to accept(). Writes have no timeout.
     */
    private static final int SO_TIMEOUT = 10000;

    private final ServerSocket serverSocket;
    private final boolean exit;

    public Listener(boolean exit) {
        this.exit = exit;
        try {
            serverSocket = new ServerSocket();
            bind();
        } catch (IOException e) {
            throw new RuntimeException("Error creating socket - " + e.getMessage(), e);
        }
    }

    private void bind() throws IOException {
        try {
            InetAddress localhost = InetAddress.getByName(null);
            // Port 0 lets the OS pick a free port, and getPort() reports it. Binding to loopback
            // keeps the port local.
            InetSocketAddress address = new InetSocketAddress(localhost, 0);
            log.info("localhost: " + address);
            serverSocket.bind(address);
            // Set before run() calls accept(), so the wait for the agent is bounded at 10 seconds.
            serverSocket.setSoTimeout(SO_TIMEOUT);
        } catch (UnknownHostException e) {
            throw new RuntimeException("Localhost is unknown. Shenanigans." + e.getMessage(), e);
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    @Override
    public void run() {
        Socket clientSocket;
        try {
            log.debug("accept. . .");
            // Only one connection is ever accepted. A timeout or any other failure counts as "no
            // connection".
            clientSocket = serverSocket.accept();
            log.debug("accepted");
        } catch (Exception e) {
            // No connection
            log.info("No client connection after " + SO_TIMEOUT + " milliseconds. Exit.");
            if (exit)
                System.exit(1);
            return;
        } finally {
            // No second connection is accepted, so the port is released here.
            try {
                serverSocket.close();
            } catch (IOException e) {
                log.debug(e.getMessage());
            }
        }
        try (OutputStream out = clientSocket.getOutputStream()) {
            while (true) {
                // One byte per second keeps the link busy. Once the peer closes, a write fails and
                // the catch below ends the loop.
                out.write(1);
                out.flush();

                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            log.info("Listener Interrupted:" + getPort() + ":" + exit);
        } catch (Throwable t) {
            log.error(t.getMessage());
        } finally {
            // With exit true, the JVM ends with status 1 however the loop ends, including after an
            // interruption.
            if (exit)
                System.exit(1);
        }
    }
}
