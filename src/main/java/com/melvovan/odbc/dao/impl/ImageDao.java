/*
 * Reads images from the media store on internal or external storage, either as ImageModel rows or
 * as per-folder summaries. The constructor picks the content uri through setUseInternal, and every
 * query here goes to that uri. listFolders groups images by bucket to build FolderModel entries
 * with a count. findByBucketId returns the most recently modified image of one bucket, and
 * listByBucketId returns all of them, newest first. readImage fills each ImageModel from the
 * cursor and then checks the file on disk.
 */
package com.melvovan.odbc.dao.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.melvovan.odbc.model.FolderModel;
import com.melvovan.odbc.model.ImageModel;
import com.melvovan.odbc.util.StringUtils;
import com.melvovan.odbc.util.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageDao extends BaseDao {
    private static final Uri externalContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri internalContentUri = MediaStore.Images.Media.INTERNAL_CONTENT_URI;

    /**
     * Not final because the static block may replace it with a copy that also has width and height
     * columns.
     */
    private static String[] imageProjection = new String[] {
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.ORIENTATION,
            MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media._ID,
            MediaStore.Images.ImageColumns.DISPLAY_NAME,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,

            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.DATE_MODIFIED
    };

    /**
     * The COUNT column is aliased as total, which toFolder reads back by name; together with the
     * GROUP BY in listFolders it counts the images in each bucket.
     */
    private static final String[] folderProjection = new String[] {
            MediaStore.Images.ImageColumns.DATA,
            "COUNT(" + MediaStore.Images.ImageColumns.DATA + ") AS total ",
            MediaStore.Images.ImageColumns.BUCKET_ID,
            MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME
    };

    static{
        // Width and height are added only on API 16 and up, the same check readImage makes before
        // reading them, so the projection and the reads stay in step.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ){
            String[] array = new String[imageProjection.length + 2];
            System.arraycopy(imageProjection, 0, array, 0, imageProjection.length);
            array[imageProjection.length] = MediaStore.Images.ImageColumns.WIDTH;
            array[imageProjection.length + 1] = MediaStore.Images.ImageColumns.HEIGHT;
            imageProjection = array;

        }
    }

    public ImageDao(Context context, boolean useInternal) {
        super(context);
        setUseInternal(useInternal);
    }

    @Override
    public Object readItem(Cursor cursor) {
        return readImage(cursor);
    }

    /**
     * Changes the uri for every later query on this instance.
     */
    public void setUseInternal(boolean useInternal){
        if(useInternal){
            setUri(internalContentUri);
        }else{
            setUri(externalContentUri);
        }
    }

    public List<FolderModel> listFolders(){
        // The selection closes its own parenthesis to append a GROUP BY: if the provider wraps the
        // selection in parentheses, the clause becomes (SIZE>-1) GROUP BY (BUCKET_ID), giving one
        // row per bucket.
        Cursor cursor = queryCursor(uri, folderProjection,
                MediaStore.Images.Media.SIZE + ">-1) GROUP BY (" + MediaStore.Images.Media.BUCKET_ID,
                null, MediaStore.Images.Media.DATE_MODIFIED +" desc");

        if(cursor == null){
            return null;
        }

        List<FolderModel> items = new ArrayList<>();
        // Rows whose path is blank come back null from toFolder and are skipped.
        if( cursor.moveToFirst() ){
            do {
                FolderModel item = toFolder(cursor);
                if(item != null){
                    items.add(item);
                }
            } while (cursor.moveToNext());
        }

        closeCursor(cursor);
        return items;
    }

    public ImageModel findByBucketId(String bucketId){
        if(StringUtils.isBlank(bucketId)){
            return null;
        }

        // readFirst closes the cursor, and it returns null if the bucket has no images or reading
        // the row fails; because the order is newest first, the result is the latest modified
        // image.
        return (ImageModel) readFirst(queryCursor(uri, imageProjection,
                MediaStore.Images.Media.BUCKET_ID + " = ?",
                new String[] { bucketId },
                MediaStore.Images.Media.DATE_MODIFIED + " desc"));
    }

    public List<ImageModel> listByBucketId(String bucketId){
        if(StringUtils.isBlank(bucketId)){
            return null;
        }

        // A null projection asks for all columns, which include the width and height that
        // readImage needs on newer API levels.
        return query(null, MediaStore.Images.Media.BUCKET_ID + " = ?", new String[] { bucketId }, MediaStore.Images.Media.DATE_MODIFIED +" desc");
    }

    public ImageModel readImage(Cursor cursor) {
        long modifiedTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_MODIFIED));
        long addedTimestamp = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));
        ImageModel model = new ImageModel();

        model.mID = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
        model.mShowName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DISPLAY_NAME));
        model.mPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
        model.mSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
        model.mType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));
        // Both timestamps go through TimeUtils.toSeconds, so a value stored in milliseconds ends
        // up in seconds, the same as one already in seconds.
        model.mModifiedDate = TimeUtils.toSeconds(modifiedTimestamp);
        model.mAddedDate = TimeUtils.toSeconds(addedTimestamp);

        model.mPath = model.mPath == null ? "" : model.mPath;
        File file = new File(model.mPath);
        if(file.exists()){
            model.bExist = true;
            model.bCanDelete = file.canWrite();
            if(model.mSize <= 0){
                model.mSize = file.length();
            }
        }else{
            model.bExist = false;
            model.bCanDelete = false;
        }

        if( StringUtils.isBlank(model.mShowName) ){
            model.mShowName = StringUtils.fileName(model.mPath);
        }

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ){
            String widthStr = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.WIDTH));
            String heightStr = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.HEIGHT));
            // Width and height are read as text and parsed only when they are a whole number,
            // otherwise 0; e.g. "1920" gives 1920, while null or "" gives 0.
            model.mWidth = StringUtils.isNumeric(widthStr) ? Long.valueOf(widthStr) : 0;
            model.mHeight = StringUtils.isNumeric(heightStr) ? Long.valueOf(heightStr) : 0;
        }

        return model;
    }

    private FolderModel toFolder(Cursor cursor) {
        FolderModel info = new FolderModel();

        int pos = -1;
        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
        if( StringUtils.isBlank(path) ){
            return null;
        }

        // The folder path is the image path up to its last slash, e.g. /sdcard/DCIM/a.jpg gives
        // /sdcard/DCIM; a path with no slash is kept whole.
        pos = path.lastIndexOf("/");
        path = path.substring(0, pos < 0 ? path.length() : pos);
        info.mFolderId = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
        info.mShowName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
        info.mCount = cursor.getInt(cursor.getColumnIndex("total"));
        info.mPath = path;

        File file = new File(info.mPath);
        if(file.exists()){
            info.bExist = true;
            info.bCanDelete = file.canWrite();
        }else{
            info.bExist = false;
            info.bCanDelete = false;
        }

        // A blank bucket name falls back to the folder's last path segment, e.g. DCIM for
        // /sdcard/DCIM.
        if( StringUtils.isBlank(info.mShowName) ){
            info.mShowName = StringUtils.fileName(info.mPath);
        }

        return info;
    }

}
