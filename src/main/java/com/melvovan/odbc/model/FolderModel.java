/*
 * A plain holder for one folder's id, name, path and image count.
 */
package com.melvovan.odbc.model;

/**
 * One image bucket (folder) with the number of images in it.
 */
public class FolderModel {
    public String mFolderId;
    public String mShowName;
    public int mCount;
    public String mPath;
    public boolean bExist;
    public boolean bCanDelete;

    /**
     * Lists every field by name, for logging.
     */
    @Override
    public String toString() {
        return "FolderModel{mFolderId=" + mFolderId + ", mShowName=" + mShowName + ", mCount=" + mCount
                + ", mPath=" + mPath + ", bExist=" + bExist + ", bCanDelete=" + bCanDelete + "}";
    }
}
