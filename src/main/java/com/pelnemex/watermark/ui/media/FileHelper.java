/*
 * Provides a singleton gateway to the device media database for the gallery screens. Image and
 * video listings go through lazily created DAOs that are cached in the instance and have their
 * internal-storage switch reset on each call. Optional existence checks drop rows whose files are
 * missing and pass those paths to MediaStoreUtil.scanFiles. Folder listing builds folder models
 * that carry a cover image and moves folders named in a bundled properties file to the front.
 */
package com.pelnemex.watermark.ui.media;

import android.content.Context;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.pelnemex.common.PropertyLoader;
import com.pelnemex.common.storage.MediaStoreUtil;
import com.pelnemex.watermark.ui.model.ImageFolderModel;
import com.melvovan.odbc.dao.impl.ImageDao;
import com.melvovan.odbc.dao.impl.VideoDao;
import com.melvovan.odbc.model.FolderModel;
import com.melvovan.odbc.model.ImageModel;
import com.melvovan.odbc.model.VideoModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileHelper {

    private String tag = "FileHelper";
    private ImageDao imageDao;
    private VideoDao videoDao;
    private final String sortOrder = MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc";
    /**
     * Pages hold 300 rows; listImagesPage substitutes the row offset for %s, so offset 600 asks
     * for the third page.
     */
    private final String pagedSortOrder = MediaStore.Images.ImageColumns.DATE_MODIFIED + " desc limit 300 offset %s";

    private FileHelper() {
    }

    /**
     * Creates the DAO once and reuses it; later calls only update its useInternal setting, so
     * every caller shares one instance and its latest setting.
     */
    private ImageDao getImageDao(Context context, boolean useInternal) {
        if(imageDao == null){
            imageDao = new ImageDao(context, useInternal);
        }else{
            imageDao.setUseInternal(useInternal);
        }
        return imageDao;
    }

    private VideoDao getVideoDao(Context context, boolean useInternal) {
        if(videoDao == null){
            videoDao = new VideoDao(context, useInternal);
        }else{
            videoDao.setUseInternal(useInternal);
        }
        return videoDao;
    }

    /**
     * The holder class delays creating the instance until getInstance first loads it.
     */
    private static class FileHelperHolder {
        public static final FileHelper INSTANCE = new FileHelper();
    }

    public static FileHelper getInstance() {
        return FileHelperHolder.INSTANCE;
    }

    /**
     * offset counts rows, not pages. A null or empty query result is returned as is, so callers
     * must handle null. With needCheck, entries flagged as not existing are removed from the
     * returned list in place, and all their paths go to MediaStoreUtil.scanFiles in one call.
     */
    public List<ImageModel> listImagesPage(Context context, int offset, boolean needCheck) {
        String sortOrderWithLimit = pagedSortOrder.replace("%s", offset + "");
        List<ImageModel> resultList = getImageDao(context, false).query(null, null, null, sortOrderWithLimit);
        if (resultList == null || resultList.size() == 0) {
            return resultList;
        }

        if (needCheck) {
            List<ImageModel> removeList = new ArrayList<ImageModel>();
            List<String> pathList = new ArrayList<String>();
            for(ImageModel imageModel : resultList){
                if(!imageModel.bExist){
                    removeList.add(imageModel);
                    pathList.add(imageModel.mPath);
                }
            }
            //删除
            if (removeList.size() > 0) {
                resultList.removeAll(removeList);
                MediaStoreUtil.scanFiles(context, pathList.toArray(new String[pathList.size()]), true);
            }
        }

        return resultList;
    }

    public List<ImageModel> listImagesInFolder(Context context, String folderId) {
        return getImageDao(context, false).listByBucketId(folderId);
    }

    /**
     * Returns null rather than an empty list when there are no folders. Folders with a count below
     * 1, or with no image found for their bucket id, are skipped. Uses a fresh ImageDao instead of
     * the cached one.
     */
    public List<ImageFolderModel> listFolders(Context context) {
        ImageDao imageDao = new ImageDao(context, false);
        List<FolderModel> resultList = imageDao.listFolders();
        if (resultList == null || resultList.size() == 0) {
            return null;
        }

        List<String> priorDirNames = loadPriorDirNames();
        List<ImageFolderModel> priorList = new ArrayList<ImageFolderModel>();
        List<ImageFolderModel> normalList = new ArrayList<ImageFolderModel>();
        ImageFolderModel folderModel = null;
        ImageModel imageModel = null;
        for (FolderModel folder : resultList) {
            if (folder.mCount < 1) {
                continue;
            }
            Log.d(tag, "folderModel:" + folder.toString());
            // The image returned for the bucket becomes the folder cover.
            imageModel = imageDao.findByBucketId(folder.mFolderId);
            if (imageModel == null) {
                continue;
            }
            folderModel = new ImageFolderModel();
            folderModel.copy(folder);
            folderModel.mCoverPath = imageModel.mPath;
            // Folders whose display name is in the prior list come first, and both groups keep the
            // DAO's order; e.g. folders A, Camera, B with priorDirNames "Camera" come out as
            // Camera, A, B.
            if (!TextUtils.isEmpty(folderModel.mShowName) && priorDirNames.contains(folderModel.mShowName)) {
                priorList.add(folderModel);
            } else {
                normalList.add(folderModel);
            }
        }

        List<ImageFolderModel> result = new ArrayList<ImageFolderModel>();
        result.addAll(priorList);
        result.addAll(normalList);

        return result;
    }

    /**
     * Reads the comma-separated priorDirNames property from the bundled properties file. Entries
     * are not trimmed, so "Camera, Screenshots" yields " Screenshots" with a leading space, which
     * only matches a name with that space. A missing or empty value gives an empty list.
     */
    private List<String> loadPriorDirNames(){
        PropertyLoader reader = new PropertyLoader("/assets/pelnemex.properties");
        String value = reader.getProperty("priorDirNames");
        Log.d(tag, "load priorDirNames : " + value);

        List<String> result = new ArrayList<String>();
        if(!TextUtils.isEmpty(value)){
            String[] values = value.split(",");
            Collections.addAll(result, values);
        }
        Log.d(tag, "load priorDirList : " + result);
        return result;
    }

    /**
     * Applies the same missing-file pruning as listImagesPage, but over the whole video list with
     * no paging.
     */
    public List<VideoModel> listVideos(Context context, boolean needCheck) {
        List<VideoModel> resultList = getVideoDao(context, false).listVideos();
        if (resultList == null || resultList.size() == 0) {
            return resultList;
        }
        if (needCheck) {
            List<VideoModel> removeList = new ArrayList<>();
            List<String> pathList = new ArrayList<>();
            for (VideoModel video : resultList) {
                if (!video.bExist) {
                    removeList.add(video);
                    pathList.add(video.mPath);
                }
            }
            if (removeList.size() > 0) {
                resultList.removeAll(removeList);
                MediaStoreUtil.scanFiles(context, pathList.toArray(new String[pathList.size()]), true);
            }
        }
        return resultList;
    }
}
