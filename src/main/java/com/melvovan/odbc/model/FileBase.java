/*
 * A plain holder with public fields and no logic. The media models extend it with type-specific
 * columns.
 */
package com.melvovan.odbc.model;

/**
 * The fields every media row shares, as the DAOs fill them from MediaStore.
 */
public class FileBase {
    public String mID;
    public String mShowName;
    public String mPath;
    public long mSize;
    public String mType;
    public long mModifiedDate;
    public long mAddedDate;
    public boolean bExist;
    public boolean bCanDelete;
}
