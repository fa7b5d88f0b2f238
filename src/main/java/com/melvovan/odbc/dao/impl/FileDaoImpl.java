/*
 * Maps rows from the media store's files table to FileModel objects, and defines file categories
 * with the extensions that belong to each. readItem delegates to toFile, which copies the id,
 * name, path, size, MIME type and timestamps from the cursor. It then checks the path on disk to
 * fill in existence and deletability, plus fallbacks for size, name and extension. A row whose
 * path is a directory becomes null, and BaseDao.readAll drops it from its result.
 */
package com.melvovan.odbc.dao.impl;

import android.database.Cursor;
import android.provider.MediaStore;

import com.melvovan.odbc.model.FileModel;
import com.melvovan.odbc.util.StringUtils;

import java.io.File;
import java.util.HashMap;

public class FileDaoImpl extends BaseDao {

    /**
     * Other has no entry in categoryExtensions and BigFile maps to an empty array, so neither
     * category is matched by any extension.
     */
    public enum FileCategory {
        Doc,
        Ppt,
        Xls,
        Txt,
        Pdf,
        Epub,
        Zip,
        Apk,
        Chm,
        Html,
        Cbc,
        Cbr,
        Cbz,
        Djvu,
        Fb2,
        Lit,
        Lrf,
        Mobi,
        Odt,
        Pdb,
        Pml,
        Prc,
        Rb,
        Rtf,
        Snb,
        Tcr,
        Other,
        BigFile,
    }

    /**
     * Static lookup filled once when the class loads; extensions are stored in lower case without
     * a leading dot.
     */
    public static final HashMap<FileCategory, String[]> categoryExtensions = new HashMap<>();

    static {
        categoryExtensions.put(FileCategory.Doc, new String[] { "doc", "docx" });
        categoryExtensions.put(FileCategory.Ppt, new String[] { "ppt", "pptx" });
        categoryExtensions.put(FileCategory.Xls, new String[] { "xls", "xlsx" });
        categoryExtensions.put(FileCategory.Txt, new String[] { "txt" });
        categoryExtensions.put(FileCategory.Pdf, new String[] { "pdf" });
        categoryExtensions.put(FileCategory.Epub, new String[] { "epub" });
        categoryExtensions.put(FileCategory.Zip, new String[] { "zip", "rar", "7z", "gz" });
        categoryExtensions.put(FileCategory.Apk, new String[] { "apk" });
        categoryExtensions.put(FileCategory.Chm, new String[] { "chm" });
        categoryExtensions.put(FileCategory.Html, new String[] { "html", "htm" });
        categoryExtensions.put(FileCategory.Cbc, new String[] { "cbc" });
        categoryExtensions.put(FileCategory.Cbr, new String[] { "cbr" });
        categoryExtensions.put(FileCategory.Cbz, new String[] { "cbz" });
        categoryExtensions.put(FileCategory.Djvu, new String[] { "djvu" });
        categoryExtensions.put(FileCategory.Fb2, new String[] { "fb2" });
        categoryExtensions.put(FileCategory.Lit, new String[] { "lit" });
        categoryExtensions.put(FileCategory.Lrf, new String[] { "lrf" });
        categoryExtensions.put(FileCategory.Mobi, new String[] { "mobi" });
        categoryExtensions.put(FileCategory.Odt, new String[] { "odt" });
        categoryExtensions.put(FileCategory.Pdb, new String[] { "pdb" });
        categoryExtensions.put(FileCategory.Pml, new String[] { "pml" });
        categoryExtensions.put(FileCategory.Prc, new String[] { "prc" });
        categoryExtensions.put(FileCategory.Rb, new String[] { "rb" });
        categoryExtensions.put(FileCategory.Rtf, new String[] { "rtf" });
        categoryExtensions.put(FileCategory.Snb, new String[] { "snb" });
        categoryExtensions.put(FileCategory.Tcr, new String[] { "tcr" });
        categoryExtensions.put(FileCategory.BigFile, new String[] {});
    }

    @Override
    public Object readItem(Cursor cursor) {
        return toFile(cursor);
    }

    protected FileDaoImpl() {
        super(null);
    }

    public FileModel toFile(Cursor cursor) {
        FileModel model = new FileModel();

        // Every column is looked up with getColumnIndexOrThrow, so a cursor missing any of these
        // seven columns throws IllegalArgumentException.
        model.mID = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
        model.mShowName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME));
        model.mPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
        model.mSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));
        model.mType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE));
        model.mModifiedDate = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED));
        model.mAddedDate = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_ADDED));

        // A null path becomes empty so the File constructor below does not throw; an empty path
        // then fails exists() and is reported as missing.
        model.mPath = model.mPath == null ? "" : model.mPath;
        File file = new File(model.mPath);
        // Directories are not turned into models; readAll skips the null this returns.
        if(file.isDirectory()){
            return null;
        }

        model.bDirectory = file.isDirectory();

        if(file.exists()){
            model.bExist = true;
            model.bCanDelete = file.canWrite();
            // A stored size of zero or less is replaced by the length on disk, e.g. 0 becomes 2048
            // for a 2048-byte file.
            if(model.mSize <= 0){
                model.mSize = file.length();
            }
        }else{
            // A missing file is reported as not deletable whatever its permissions.
            model.bExist = false;
            model.bCanDelete = false;
        }

        // With no display name, the last path segment is used, e.g. /sdcard/a.pdf gives a.pdf.
        if( StringUtils.isBlank(model.mShowName) ){
            model.mShowName = StringUtils.fileName(model.mPath);
        }

        // The extension is the text after the last dot, e.g. pdf for /sdcard/a.pdf; an empty path
        // leaves mExt unset.
        if(!StringUtils.isBlank(model.mPath)){
            model.mExt = StringUtils.extension(model.mPath);
        }

        return model;
    }
}
