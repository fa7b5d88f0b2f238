/*
 * Lists videos from internal or external media-store storage as VideoModel objects, newest
 * modification first. The constructor sets the content uri through setUseInternal, and listVideos
 * runs BaseDao.queryList on it. readItem hands each row to readVideo, which copies the cursor
 * columns and then checks the file on disk for existence, deletability and a fallback size.
 */
package com.melvovan.odbc.dao.impl;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.melvovan.odbc.model.VideoModel;
import com.melvovan.odbc.util.StringUtils;

import java.io.File;
import java.util.List;

public class VideoDao extends BaseDao {
    private static final Uri externalContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private static final Uri internalContentUri = MediaStore.Video.Media.INTERNAL_CONTENT_URI;

    private static final String[] folderProjection = new String[] {
            MediaStore.Video.VideoColumns.DATA,
            "COUNT(" + MediaStore.Video.VideoColumns.DATA + ") AS total ",
            MediaStore.Video.VideoColumns.BUCKET_ID,
            MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME
    };
    /**
     * Not final, so the static block can swap in a copy with width and height appended on API 16
     * and up.
     */
    private static String[] videoProjection = new String[] {
            MediaStore.Video.Media.DATA,            //视频的绝对路径
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DURATION,        //视频的时间
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.DATE_MODIFIED,
            MediaStore.Video.Media.DATE_ADDED,
    };

    static{
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            String[] array = new String[videoProjection.length + 2];
            System.arraycopy(videoProjection, 0, array, 0, videoProjection.length);
            array[videoProjection.length] = MediaStore.Video.VideoColumns.WIDTH;
            array[videoProjection.length + 1] = MediaStore.Video.VideoColumns.HEIGHT;
            videoProjection = array;
        }
    }

    public VideoDao(Context context, boolean useInternal) {
        super(context);

        setUseInternal(useInternal);
    }

    @Override
    public Object readItem(Cursor cursor) {
        return readVideo(cursor);
    }

    public void setUseInternal(boolean useInternal){
        if(useInternal){
            setUri(internalContentUri);
        }else{
            setUri(externalContentUri);
        }
    }

    public List<VideoModel> listVideos(){
        // queryList passes a null projection, so every column comes back; the result is null if
        // the resolver returns no cursor.
        return queryList(MediaStore.Video.Media.DATE_MODIFIED +" desc");
    }

    public VideoModel readVideo(Cursor cursor) {
        VideoModel info = new VideoModel();
        info.mID = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
        info.mShowName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
        info.mPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
        info.mSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
        info.mType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
        // Unlike ImageDao, the dates are stored exactly as read, without passing through
        // TimeUtils.toSeconds.
        info.mModifiedDate = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_MODIFIED));
        info.mAddedDate = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED));
        info.mDuration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));

        // A null path becomes empty so new File does not throw, and the video is then reported as
        // missing and not deletable.
        info.mPath = info.mPath == null ? "" : info.mPath;
        File file = new File(info.mPath);
        if(file.exists()){
            info.bExist = true;
            info.bCanDelete = file.canWrite();
            // A stored size of zero or less is replaced with the length on disk.
            if(info.mSize <= 0){
                info.mSize = file.length();
            }
        }else{
            info.bExist = false;
            info.bCanDelete = false;
        }

        // Width and height are parsed only when the text is numeric, otherwise 0; below API 16
        // they keep the model's default.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ){
            String widthStr = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.WIDTH));
            String heightStr = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.HEIGHT));
            info.mWidth = StringUtils.isNumeric(widthStr) ? Long.valueOf(widthStr) : 0;
            info.mHeight = StringUtils.isNumeric(heightStr) ? Long.valueOf(heightStr) : 0;
        }

        return info;
    }

}
