package kr.ixvito.bigplayplus;

import java.io.IOException;

import stubs.server.StubServer;

/**
 * Starts the server stand-in (stubs/server) once per JVM and points the app at it through the
 * bigplay.server property. It takes port 18080, where assets/config.json looks for SAFER's
 * documents, or a free port when that one is taken.
 */
public final class TestServer {
    public static synchronized String start() {
        String origin = System.getProperty(StubServer.PROPERTY);
        if (origin != null)
            return origin;
        try {
            try {
                return StubServer.start(18080).origin();
            } catch (java.net.BindException e) {
                return StubServer.start(0).origin();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
