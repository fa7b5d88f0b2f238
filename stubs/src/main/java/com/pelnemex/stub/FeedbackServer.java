// Stand-in for the vendor's feedback server (which can't be had), written for this project: a local
// HTTP server that takes the multipart form FeedbackApi.submit posts and stores it. Each submission
// gets its own numbered folder under the store folder, holding each text field as <name>.txt and
// each file under its own file name. It answers {"status":"1"}. Point the app at it with the
// system property pelnemex.feedback.url = url().
package com.pelnemex.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FeedbackServer extends LocalServer {

    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");

    private File storeDir;
    private int count;

    /** Starts on a free port of 127.0.0.1, storing into storeDir, and returns the address to give the app. */
    public String start(File storeDir) throws IOException {
        this.storeDir = storeDir;
        return start();
    }

    @Override
    protected String path() {
        return "/api/feedback";
    }

    @Override
    protected synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        int code = 400;
        String reply = "{\"status\":\"0\"}";
        if ("POST".equals(exchange.getRequestMethod()) && at >= 0) {
            File dir = new File(storeDir, String.valueOf(++count));
            dir.mkdirs();
            store(body, ("--" + type.substring(at + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1), dir);
            code = 200;
            reply = "{\"status\":\"1\"}";
        }
        sendJson(exchange, code, reply);
    }

    /** Writes each part between the boundaries: its headers end at a blank line, its data before the CRLF of the next boundary. */
    private static void store(byte[] body, byte[] boundary, File dir) throws IOException {
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headersStart);
            if (next < 0) {
                return;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd > 0 && headersEnd < next) {
                String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
                Matcher name = NAME.matcher(headers);
                Matcher fileName = FILE_NAME.matcher(headers);
                String target = fileName.find() ? new File(fileName.group(1)).getName()
                        : (name.find() ? name.group(1) : "part") + ".txt";
                try (OutputStream out = new FileOutputStream(new File(dir, target))) {
                    out.write(body, headersEnd + 4, next - 2 - (headersEnd + 4));
                }
            }
            start = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
