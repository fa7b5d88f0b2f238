// Stand-in for the licence server (which can't be had), written for this project: a local HTTP
// server that answers every licence request (LicenseRequest.fetchLicenseInfo) with a refusal,
// {"status":"0","data":""}, so no licence is ever granted through it. Point the app at it with the
// system property pelnemex.license.url = url().
package com.pelnemex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenseServer {

    private HttpServer server;
    private int requests;

    /** Starts on a free port of 127.0.0.1 and returns the address to give the app. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/account";
    }

    public void stop() {
        server.stop(0);
    }

    /** How many requests it has answered. */
    public synchronized int requestCount() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            while (in.read() >= 0) {
                // The request is read and not looked at: every request is refused.
            }
        }
        byte[] bytes = "{\"status\":\"0\",\"data\":\"\"}".getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        synchronized (this) {
            requests++;
        }
    }
}
