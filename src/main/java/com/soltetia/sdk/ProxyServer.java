/*
 * Thread that binds a ServerSocket to an ephemeral port and publishes that port through
 * PeerConfig.setServerPort. Each accepted socket gets a 20-second read timeout and is handed to a
 * ConnectionHandler on a pool of 6 threads. It loops until interrupted, logging accept errors.
 * When the server socket turns out to be closed, it re-enters run, which binds a new port and
 * publishes that one instead.
 */
package com.soltetia.sdk;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ProxyServer extends Thread {

    private final int poolSize = 6;
    private final ExecutorService executor = Executors.newScheduledThreadPool(poolSize);
    private final ProxyController controller;

    ProxyServer(ProxyController proxyController) {
        this.controller = proxyController;

    }

    public final void run() {
        Logger.info("HttpServer Start");


        try {
            // Port 0 lets the operating system pick any free port.
            ServerSocket ss = new ServerSocket(0);
            Logger.debug("Server thread listening on port " + ss.getLocalPort());
            PeerConfig.setServerPort(ss.getLocalPort());

            while (!interrupted()) {
                try {
                    Socket sock = ss.accept();
                    // Sets a 20-second timeout on reads from the client, such as parsing its
                    // request.
                    sock.setSoTimeout(20 * 1000);
                    ConnectionHandler handler = new ConnectionHandler(sock, controller);
                    executor.submit(handler);
                } catch (Exception error) {
                    Logger.logException(error);

                    if(ss.isClosed()){
                        // restart the server
                        this.run();
                    }
                }
            }

            if (isInterrupted()) {
                Logger.error("Interrupted HttpServer");
            }
        } catch (Exception ioe) {
            Logger.debug("In exception handler of run on the http server");
            Logger.logException(ioe);
        }
    }
}
