/*
 * Accepts plain HTTP requests in proxy form on a free local port and records each one's
 * Proxy-Authorization header. It replays the request with HttpURLConnection straight to the
 * target, then copies status, content type and body back. authorizations is written on the
 * server's handler threads and read by the test, hence the copy-on-write list.
 */
package com.appdynamics.voltron.rest.client;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A forward HTTP proxy on 127.0.0.1 that records each request's Proxy-Authorization header.
 */
class TestProxy implements AutoCloseable {
    /**
     * A request without the header is recorded as the string "null" by String.valueOf.
     */
    final List<String> authorizations = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    TestProxy() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                authorizations.add(String.valueOf(exchange.getRequestHeaders().getFirst("Proxy-Authorization")));
                // Relies on the request line holding an absolute URI, as clients send to a proxy;
                // NO_PROXY keeps the forwarded call from going through any system proxy.
                HttpURLConnection target = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
                target.setRequestMethod(exchange.getRequestMethod());
                for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                    // Proxy headers belong to this hop only, so they are not passed to the target;
                    // only the first value of each other header is copied.
                    if (!header.getKey().startsWith("Proxy")) {
                        target.setRequestProperty(header.getKey(), header.getValue().get(0));
                    }
                }
                byte[] body = ByteStreams.toByteArray(exchange.getRequestBody());
                // The body is forwarded only when there is one, so bodiless requests open no
                // output stream.
                if (body.length > 0) {
                    target.setDoOutput(true);
                    try (OutputStream out = target.getOutputStream()) {
                        out.write(body);
                    }
                }
                int status = target.getResponseCode();
                // For status 400 and up HttpURLConnection serves the body from the error stream,
                // which can be null when there is none.
                InputStream in = status < 400 ? target.getInputStream() : target.getErrorStream();
                byte[] reply = in == null ? new byte[0] : ByteStreams.toByteArray(in);
                String type = target.getContentType();
                if (type != null) {
                    exchange.getResponseHeaders().add("Content-Type", type);
                }
                // For HttpServer a length of -1 means no body, while 0 would mean a chunked body
                // of any length.
                exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            }
        });
        server.start();
    }

    int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
