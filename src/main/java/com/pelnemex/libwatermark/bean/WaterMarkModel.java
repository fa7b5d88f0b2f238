/*
 * Parcelable description of one watermark job: a file type, a source path, an output path and a
 * list of rectangles. writeToParcel packs the four values into one Bundle under fixed string keys
 * and writes that Bundle. CREATOR.readFromParcel reads the Bundle back and fills a new model from
 * the same keys, so the key strings on both sides must stay identical.
 */
package com.pelnemex.libwatermark.bean;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class WaterMarkModel implements Parcelable {

    private int fileType;
    private String path;
    private String outputPath;
    private List<Rect> rects;

    public List<Rect> getRects() {
        return rects;
    }

    public void setRects(List<Rect> rects) {
        this.rects = rects;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getOutputPath() {
        return outputPath;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public static final Creator<WaterMarkModel> CREATOR = new Creator<WaterMarkModel>() {
        @Override
        public WaterMarkModel[] newArray(int size) {
            return createArray(size);
        }

        @Override
        public WaterMarkModel createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        public WaterMarkModel readFromParcel(Parcel in) {
            WaterMarkModel bean = new WaterMarkModel();
            Bundle bundle = in.readBundle();
            // Missing keys read back as 0 for the int and as null for the strings and the list.
            bean.setFileType(bundle.getInt("key_file_type"));
            bean.setPath(bundle.getString("key_path"));
            bean.setRects(bundle.<Rect>getParcelableArrayList("key_list_rect"));
            bean.setOutputPath(bundle.getString("key_output_path"));

            return bean;
        }

        public WaterMarkModel[] createArray(int size) {
            return new WaterMarkModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        bundle.putInt("key_file_type", getFileType());
        bundle.putString("key_path", getPath());
        // The rects are copied into an ArrayList because Bundle stores parcelable lists only as
        // ArrayList; a null list throws NullPointerException here, so rects must be set before
        // parcelling.
        bundle.putParcelableArrayList("key_list_rect", new ArrayList(getRects()));
        bundle.putString("key_output_path", getOutputPath());

        dest.writeBundle(bundle);
    }

    /**
     * Identity hash, as inherited; equals is not overridden either, so two models with equal
     * fields are still different keys in a hash map.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
