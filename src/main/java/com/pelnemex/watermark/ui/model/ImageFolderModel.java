/*
 * Adds a cover path to the folder model; copy takes the inherited fields from another FolderModel
 * and leaves mCoverPath as it was, so the cover must be set separately.
 */
package com.pelnemex.watermark.ui.model;

import com.melvovan.odbc.model.FolderModel;

/**
 * An album row: a bucket and the path of its newest image, shown as the cover.
 */
public class ImageFolderModel extends FolderModel {
    public String mCoverPath;

    public void copy(FolderModel folder) {
        mFolderId = folder.mFolderId;
        mShowName = folder.mShowName;
        mCount = folder.mCount;
        mPath = folder.mPath;
        bExist = folder.bExist;
        bCanDelete = folder.bCanDelete;
    }
}
