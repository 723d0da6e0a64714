package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Base of the local stand-in servers in stubs/ (not any real service): an HTTP server on
 * 127.0.0.1 at a free port, handing each request under its path to handle.
 */
public abstract class LocalServer {
    private HttpServer server;

    public void start() throws IOException {
        start("/");
    }

    protected void start(String path) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    protected int port() {
        return server.getAddress().getPort();
    }

    protected abstract void handle(HttpExchange ex) throws IOException;
}
