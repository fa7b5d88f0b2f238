// Stand-in for the extraction server (which can't be had), written for this project: a local HTTP
// server that resolves a share link for ExtractApi. It fetches the page the link names and answers
// {"status":1,"data":{"video_url":...}} with the video address the page holds, or {"status":0}
// when the page can't be fetched or holds none. Point the app at it with the system property
// pelnemex.extract.url = url().
package com.pelnemex.stub;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExtractServer extends LocalServer {

    /** Where a page names its video, most specific first: og:video, video/source src, any video file. */
    private static final Pattern[] VIDEO_PATTERNS = {
            Pattern.compile("<meta[^>]+property=[\"']og:video(?::url|:secure_url)?[\"'][^>]*content=[\"']([^\"']+)", Pattern.CASE_INSENSITIVE),
            Pattern.compile("<(?:video|source)\\b[^>]*\\ssrc=[\"']([^\"']+)", Pattern.CASE_INSENSITIVE),
            Pattern.compile("[\"']((?:https?:)?[^\"'\\s<>]+\\.(?:mp4|mov|m4v|webm|flv|m3u8)(?:\\?[^\"'\\s<>]*)?)[\"']", Pattern.CASE_INSENSITIVE),
    };


    @Override
    protected String path() {
        return "/api/extract";
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String link = param(body, "url");
        if (link == null) {
            link = param(query, "url");
        }
        JsonObject reply = new JsonObject();
        String video = link == null ? null : resolve(link);
        if (video != null) {
            JsonObject data = new JsonObject();
            data.addProperty("video_url", video);
            reply.addProperty("status", 1);
            reply.add("data", data);
        } else {
            reply.addProperty("status", 0);
            reply.addProperty("msg", link == null ? "no url given" : "no video found at the link");
        }
        sendJson(exchange, 200, reply.toString());
    }

    /** The absolute address of the video on the page link leads to, or null. */
    private static String resolve(String link) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setInstanceFollowRedirects(true);
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            String page = new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8);
            // Relative addresses are taken from the page reached after any redirects.
            URL base = connection.getURL();
            for (Pattern pattern : VIDEO_PATTERNS) {
                Matcher matcher = pattern.matcher(page);
                if (matcher.find()) {
                    String found = matcher.group(1).replace("\\/", "/").replace("&amp;", "&");
                    return new URL(base, found).toString();
                }
            }
        } catch (IOException e) {
            // An unreachable or unreadable page holds no video.
        }
        return null;
    }

    private static String param(String form, String name) {
        if (form == null) {
            return null;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                try {
                    return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
