package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

    /** The request body as UTF-8 text. */
    protected static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return buf.toString("UTF-8");
    }

    /** Sends the status and the body; an empty body is sent as none. */
    protected static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
