package com.pelnemex.watermark.download;

import android.text.TextUtils;

import com.pelnemex.common.hash.HashUtil;

/**
 * 图片，视频，音频，文档
 */


public class NodeBean {
    String url;
    String content;
    String tmpName;
    String fileName;


    public NodeBean(String url) {
        this.url = url;
        // The query is cut off before the path is split, so a slash inside it is not taken for
        // the file name.
        int queIndex = url.indexOf('?');
        String path = queIndex != -1 ? url.substring(0, queIndex) : url;
        // Without a slash, fileName stays null and the fallback below runs.
        if (path.lastIndexOf('/') != -1) {
            String urlEl[] = path.split("/");
            fileName = urlEl[urlEl.length - 1];
            tmpName = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
        } else {
            fileName = null;
        }
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(tmpName)) {
            tmpName = url.substring(url.lastIndexOf(".") + 1, url.length());
            fileName = HashUtil.hash(url) + "." + tmpName;
        }
    }

    public boolean isInvalid(){
        return fileName == null || tmpName == null;
    }

    /**
     * Matches tmpName exactly and case-sensitively, so "JPG" is not an image; the other type
     * checks work the same way.
     */
    public boolean isImage(){

        if(fileName != null){
            if ("bmp".equals(tmpName) || "gif".equals(tmpName)
                    || "jpg".equals(tmpName) || "jpeg".equals(tmpName)
                    || "png".equals(tmpName)
            ){
                return true;
            }
        }

        return false;
    }

    public String getUrl() {
        return url;
    }

    public boolean isVideo(){

        if(fileName != null){
            if("avi".equals(tmpName) || "mov".equals(tmpName)
                    || "qt".equals(tmpName)|| "mpeg".equals(tmpName)
                    || "mpg".equals(tmpName)|| "flv".equals(tmpName)
                    || "wmv".equals(tmpName)|| "mp4".equals(tmpName)){
                return true;
            }
        }
        return false;
    }

    /**
     * getUrl, getOriginalUrl, getLink and getSourceUrl all return the same url.
     */
    public String getOriginalUrl() {
        return url;
    }

    public boolean isAudio(){

        if(fileName != null){
            if("wav".equals(tmpName)|| "aiff".equals(tmpName)
                    || "aif".equals(tmpName)|| "mp3".equals(tmpName)){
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
            if("txt".equals(tmpName)|| "doc".equals(tmpName)
                    || "xls".equals(tmpName)|| "rar".equals(tmpName)
                    || "zip".equals(tmpName)|| "pdf".equals(tmpName)
                    || "ppt".equals(tmpName)){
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
                ", tmpName='" + tmpName + '\'' +
                "}";
    }
}
