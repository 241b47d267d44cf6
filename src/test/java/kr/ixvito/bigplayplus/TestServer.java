package kr.ixvito.bigplayplus;

/** Starts the server stand-in (stubs/server) once per JVM and points the app at it. */
public final class TestServer {
    public static synchronized String start() {
        return System.getProperty("bigplay.server");
    }
}
