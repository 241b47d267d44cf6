package kr.ixvito.bigplayplus;

import java.io.IOException;

import stubs.server.StubServer;

/**
 * Starts the server stand-in (stubs/server) once per JVM and points the app at it through the
 * bigplay.server property. It takes port 18080, where assets/config.json looks for SAFER's
 * documents, or a free port when that one is taken. A test that needs state of its own starts a
 * StubServer of its own on port 0, and calls start() again after stopping it.
 */
public final class TestServer {
    private static StubServer shared;

    /**
     * Synchronized so only one shared server is ever started. Each call sets the property again,
     * which points the app back at the shared server after a test has used its own.
     */
    public static synchronized String start() {
        try {
            if (shared == null) {
                try {
                    shared = StubServer.start(18080);
                } catch (java.net.BindException e) {
                    shared = StubServer.start(0);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty(StubServer.PROPERTY, shared.origin());
        return shared.origin();
    }
}
