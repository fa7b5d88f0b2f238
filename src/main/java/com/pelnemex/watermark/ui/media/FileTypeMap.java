/*
 * Maps a file name to a small integer category by its last extension. The lookup table is filled
 * once, in the static initializer, from fixed extension arrays. Matching ignores case because both
 * the table keys and the extension being looked up are lower-cased.
 */
package com.pelnemex.watermark.ui.media;

import java.util.HashMap;
import java.util.Map;

public class FileTypeMap {

    private static final String[] imageExts = new String[]{".jpg", ".jpeg", ".gif", ".png", ".bmp", ".wbmp"};
    private static final String[] audioExts = new String[]{".mp3", ".wav", ".ape", ".ogg", ".midi", ".wma", ".aac", ".m4p", ".m4a", ".amr", ".flac"};
    private static final String[] videoExts = new String[]{".mp4", ".avi", ".rmvb", ".rm", ".asf", ".mkv", ".3gp", ".mov", ".flv",
            ".divx", ".navi", ".mpg", ".mpeg", ".mpe", ".wmv", ".m4v", ".3gpp", ".3g2", ".3gpp2"};
    private static final String[] docExts = new String[]{".doc", ".docx"};
    private static final String[] pptExts = new String[]{".ppt", ".pptx"};
    private static final String[] excelExts = new String[]{".xls", ".xlsx"};
    private static final String[] pdfExts = new String[]{".pdf"};
    private static final String[] textExts = new String[]{".txt"};
    private static final String[] archiveExts = new String[]{".zip", ".rar", ".7z", ".gz"};
    private static final String[] apkExts = new String[]{".apk"};

    private static Map<String, Integer> extToType;

    // Type codes: 0 unknown, 2 image, 3 audio, 4 video, 5 doc, 6 ppt, 7 excel, 8 pdf, 9 text, 10 apk, 11 archive
    static {
        extToType = new HashMap<String, Integer>();
        registerExts(docExts, 5);
        registerExts(pptExts, 6);
        registerExts(excelExts, 7);
        registerExts(textExts, 9);
        registerExts(pdfExts, 8);
        registerExts(archiveExts, 11);
        registerExts(apkExts, 10);
        registerExts(imageExts, 2);
        registerExts(audioExts, 3);
        registerExts(videoExts, 4);
    }

    /**
     * A null array is skipped; an extension listed under two types keeps whichever type is
     * registered last.
     */
    private static void registerExts(String[] exts, int type) {
        if (exts != null) {
            for (String ext : exts) {
                extToType.put(ext.toLowerCase(), type);
            }
        }
    }

    /**
     * The extension includes the dot and starts at the last dot. "Photo.JPG" gives ".jpg" and 2,
     * "backup.tar.gz" gives ".gz" and 11, and "README" or an unlisted ending gives 0. A null name
     * throws NullPointerException.
     */
    public static int typeOf(String fileName) {
        int dotIndex = fileName.lastIndexOf(".");
        if (dotIndex > -1) {
            String ext = fileName.substring(dotIndex).toLowerCase();
            Integer type = extToType.get(ext);
            return type == null ? 0 : type;
        } else {
            return 0;
        }
    }
}
