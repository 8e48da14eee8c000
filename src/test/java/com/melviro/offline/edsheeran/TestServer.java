/*
 * Binds an HttpServer to port 0 on the loopback, so the system picks a free port, which url reads
 * back. serve adds one handler per path, and a path with no handler answers 404.
 */
package com.melviro.offline.edsheeran;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/** A small HTTP server on 127.0.0.1 that serves fixed bodies to the tests. */
public class TestServer implements AutoCloseable {
    private final HttpServer server;

    public TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    /** Serves body at path; a null body answers 404. */
    public TestServer serve(String path, String contentType, byte[] body) {
        // createContext matches by path prefix and throws if the same path is registered twice.
        server.createContext(path, exchange -> {
            if (body == null) {
                // -1 means no response body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", contentType);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // stop(0) does not wait for exchanges in progress.
        server.stop(0);
    }
}
