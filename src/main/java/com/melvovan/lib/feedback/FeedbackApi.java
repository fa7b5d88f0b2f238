/*
 * Builds a multipart POST with OkHttp and reports only whether the server answered with a success
 * status.
 */
package com.melvovan.lib.feedback;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends a user's feedback (e-mail, text and an optional zip of logs) to the feedback server, whose
 * address is the setting pelnemex.feedback.url.
 */
public class FeedbackApi {
    /**
     * One shared client, so repeated submissions reuse its connection pool and threads.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Posts the feedback as a multipart form (email, content, and the file "log" when zipPath names
     * an existing file) and waits for the answer, so it must run off the main thread; async is not
     * used (its only caller passes false). True when the server accepted it.
     */
    public static boolean submit(String email, String content, String zipPath, boolean async) {
        // A system property overrides the built-in address, so a build or test can send the upload
        // elsewhere.
        String url = System.getProperty("pelnemex.feedback.url", "https://www.vendor.example/api/feedback");
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("email", email)
                .addFormDataPart("content", content);
        // A directory or a missing path sends the form without the log part rather than failing.
        if (zipPath != null && new File(zipPath).isFile()) {
            File zip = new File(zipPath);
            body.addFormDataPart("log", zip.getName(), RequestBody.create(MediaType.parse("application/zip"), zip));
        }
        Request request = new Request.Builder().url(url).post(body.build()).build();
        // isSuccessful means a 2xx status. Try-with-resources closes the response body in either
        // case.
        try (Response response = client.newCall(request).execute()) {
            return response.isSuccessful();
        } catch (Exception e) {
            // Network, DNS and timeout failures all end here as false, so the caller cannot tell
            // them from a rejection.
            e.printStackTrace();
            return false;
        }
    }
}
