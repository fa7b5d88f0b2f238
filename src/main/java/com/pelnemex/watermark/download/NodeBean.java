/*
 * Derives a local file name and extension from a download URL and classifies the file by that
 * extension. The constructor does all the derivation, and the getters and type checks only read
 * the stored fields.
 */
package com.pelnemex.watermark.download;

import android.text.TextUtils;

import com.pelnemex.common.hash.HashUtil;

/**
 * 图片，视频，音频，文档
 */


public class NodeBean {
    String url;
    String content;
    String extension;
    String fileName;


    /**
     * url must be non-null. Example: "a/b/photo.jpg?v=2" is cut to "a/b/photo.jpg", split to
     * "photo.jpg", and "jpg" is taken after the last dot.
     */
    public NodeBean(String url) {
        this.url = url;
        // The query is cut off before the path is split, so a slash inside it is not taken for
        // the file name.
        int queryIndex = url.indexOf('?');
        String path = queryIndex != -1 ? url.substring(0, queryIndex) : url;
        // A name without a dot keeps itself as extension: "a/b/readme" gives extension "readme".
        // String.split drops trailing empty parts, so "a/b/" yields name "b".
        if (path.lastIndexOf('/') != -1) {
            String[] segments = path.split("/");
            fileName = segments[segments.length - 1];
            extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
        } else {
            fileName = null;
        }
        // Fallback when either field is empty: the extension comes after the last dot of the whole
        // URL, query included, and the name is its hash plus that extension. E.g. "photo.png"
        // gives "png" and hash(url) + ".png"; "photo.png?v=1" gives extension "png?v=1".
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(extension)) {
            extension = url.substring(url.lastIndexOf(".") + 1, url.length());
            fileName = HashUtil.hash(url) + "." + extension;
        }
    }

    public boolean isInvalid(){
        return fileName == null || extension == null;
    }

    /**
     * Matches extension exactly and case-sensitively, so "JPG" is not an image; the other type
     * checks work the same way.
     */
    public boolean isImage(){

        if(fileName != null){
            if ("bmp".equals(extension) || "gif".equals(extension)
                    || "jpg".equals(extension) || "jpeg".equals(extension)
                    || "png".equals(extension)
            ){
                return true;
            }
        }

        return false;
    }

    /**
     * getOriginalUrl, getLink and getSourceUrl return this same url.
     */
    public String getUrl() {
        return url;
    }

    public boolean isVideo(){

        if(fileName != null){
            if("avi".equals(extension) || "mov".equals(extension)
                    || "qt".equals(extension)|| "mpeg".equals(extension)
                    || "mpg".equals(extension)|| "flv".equals(extension)
                    || "wmv".equals(extension)|| "mp4".equals(extension)){
                return true;
            }
        }
        return false;
    }

    public String getOriginalUrl() {
        return url;
    }

    public boolean isAudio(){

        if(fileName != null){
            if("wav".equals(extension)|| "aiff".equals(extension)
                    || "aif".equals(extension)|| "mp3".equals(extension)){
                return true;
            }
        }
        return false;
    }

    public String getLink() {
        return url;
    }

    public String getSourceUrl() {
        return url;
    }

    public boolean isDocument(){

        if(fileName != null){
            if("txt".equals(extension)|| "doc".equals(extension)
                    || "xls".equals(extension)|| "rar".equals(extension)
                    || "zip".equals(extension)|| "pdf".equals(extension)
                    || "ppt".equals(extension)){
                return true;
            }
        }
        return false;
    }


    public String getFileName() {
        return fileName;
    }

    @Override
    public String toString() {
        return "NodeBean{" +
                "url='" + url + '\'' +
                ", content='" + content + '\'' +
                ", Filename='" + fileName + '\'' +
                ", extension='" + extension + '\'' +
                "}";
    }
}
