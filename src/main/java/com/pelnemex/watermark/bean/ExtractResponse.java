/*
 * A read-only holder for the parsed reply; with no setters, status stays 0 and data stays null
 * unless the parser fills those fields.
 */
package com.pelnemex.watermark.bean;

/**
 * The extraction server's reply: status 1 with data.video_url when the link held a video.
 */
public class ExtractResponse {

    private int status;
    private DataBean data;

    public int getStatus() {
        return status;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String video_url;

        public String getVideo_url() {
            return video_url;
        }
    }
}
