/*
 * Adds pixel width and height to the shared media fields.
 */
package com.melvovan.odbc.model;

/**
 * One image row of MediaStore.Images.
 */
public class ImageModel extends FileBase {
    public long mWidth;
    public long mHeight;
}
