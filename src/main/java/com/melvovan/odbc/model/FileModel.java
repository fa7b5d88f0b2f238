/*
 * Adds a directory flag and the path's extension to the shared media fields.
 */
package com.melvovan.odbc.model;

/**
 * One row of MediaStore.Files, with the extension of its path.
 */
public class FileModel extends FileBase {
    public boolean bDirectory;
    public String mExt;
}
