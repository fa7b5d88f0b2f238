/*
 * Adds duration and pixel size to the shared media fields.
 */
package com.melvovan.odbc.model;

/**
 * One video row of MediaStore.Video; the duration is in milliseconds.
 */
public class VideoModel extends FileBase {
    public long mDuration;
    public long mWidth;
    public long mHeight;
}
