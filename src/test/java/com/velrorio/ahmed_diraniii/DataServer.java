package com.velrorio.ahmed_diraniii;

import com.sun.net.httpserver.HttpServer;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** The loopback server of the screens' remote entries, on the port that their data names (http://localhost:8765/). */
final class DataServer {
    private DataServer() {
    }

    /** A server bound to the port, not started yet; waits while another run on this machine holds the port. */
    static HttpServer create() throws Exception {
        for (int tries = 0; ; tries++) {
            try {
                return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
            } catch (BindException e) {
                if (tries == 600) {
                    throw e;
                }
                Thread.sleep(300);
            }
        }
    }
}
