// Stand-in for the licence server (which can't be had), written for this project: a local HTTP
// server that answers every licence request (LicenseRequest.fetchLicenseInfo) with a refusal,
// {"status":"0","data":""}, so no licence is ever granted through it. Point the app at it with the
// system property pelnemex.license.url = url().
package com.pelnemex.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;

public class LicenseServer extends LocalServer {

    private int requests;

    @Override
    protected String path() {
        return "/api/account";
    }

    /** How many requests it has answered. */
    public synchronized int requestCount() {
        return requests;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            while (in.read() >= 0) {
                // The request is read and not looked at: every request is refused.
            }
        }
        sendJson(exchange, 200, "{\"status\":\"0\",\"data\":\"\"}");
        synchronized (this) {
            requests++;
        }
    }
}
