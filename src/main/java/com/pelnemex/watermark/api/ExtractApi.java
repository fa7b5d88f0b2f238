/*
 * Posts a share link as the form field url to the extraction endpoint, and OkHttpUtils hands the
 * reply body or the failure to the given StringCallback.
 */
package com.pelnemex.watermark.api;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

/**
 * Asks the extraction server for the video behind a share link. The reply is an ExtractResponse in
 * JSON.
 */
public class ExtractApi {

    private static final String EXTRACT_URL = "https://extract-server.example/api/extract";

    public static void extract(String url, StringCallback callback) {
        OkHttpUtils.post()
                .url(System.getProperty("pelnemex.extract.url", EXTRACT_URL))
                .addParams("url", url)
                .build()
                .execute(callback);
    }
}
