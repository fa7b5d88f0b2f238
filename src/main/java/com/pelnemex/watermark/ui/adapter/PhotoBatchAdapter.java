/*
 * Backs a grid of batch results: each BatchItemModel shows the thumbnail of its output file,
 * dimmed by a fog layer until it is finished. State 1 splits the list into done items and the
 * rest, whose watermark models can be collected or counted.
 */
package com.pelnemex.watermark.ui.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.pelnemex.libwatermark.bean.WaterMarkModel;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.ui.frame.BaseListAdapter;
import com.pelnemex.watermark.ui.media.ImageLoaders;
import com.pelnemex.watermark.ui.model.BatchItemModel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoBatchAdapter extends BaseListAdapter<BatchItemModel> {
    private String TAG = "PhotoBatchAdapter";

    public PhotoBatchAdapter(Activity context, int itemLayout) {
        super(context, itemLayout);
    }

    /**
     * Removes all items without notifying the view.
     */
    public void clearItems() {
        getItems().clear();
    }

    /**
     * Items of state 1 are done. getWatermarkModels and countWatermarks both cover every other
     * state, in list order.
     */
    public List<BatchItemModel> getDoneItems() {
        List<BatchItemModel> list = new ArrayList<>();
        for (BatchItemModel item: items) {
            if (item.getState() == 1) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * For items with states 0, 1, 1, 2 in that order, this returns the models of the first and
     * last items, and countWatermarks returns 2.
     */
    public ArrayList<WaterMarkModel> getWatermarkModels() {
        ArrayList<WaterMarkModel> list = new ArrayList<>();
        for (BatchItemModel item: items) {
            if (item.getState() != 1) {
                list.add(item.getWaterMarkModel());
            }
        }
        return list;
    }

    /**
     * Gives the same number as getWatermarkModels().size() without building the list.
     */
    public int countWatermarks() {
        int count = 0;
        for (BatchItemModel item: items) {
            if (item.getState() != 1) {
                count++;
            }
        }
        return count;
    }

    @Override
    public BaseListAdapter<BatchItemModel>.ViewHolder createViewHolder(View view) {
        return new PhotoBatchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseListAdapter<BatchItemModel>.ViewHolder holder, int position) {
        final PhotoBatchViewHolder viewHolder = (PhotoBatchViewHolder) holder;
        final BatchItemModel model = getItem(position);
        bindItem(viewHolder, model);
    }

    public void bindItem(PhotoBatchViewHolder viewHolder, BatchItemModel model) {
        // The check mark is never shown in this grid.
        viewHolder.checkView.setVisibility(View.GONE);
        // The comparison is exact, so only a progress of exactly 100 counts as finished; for
        // example, 99.99 keeps the fog. State 1 items are never fogged.
        if (model.getProgress() != 100.0F && model.getState() != 1) {
            viewHolder.fogView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.fogView.setVisibility(View.INVISIBLE);
        }

        // The thumbnail comes from the output file, so an item without an output path shows the
        // default photo.
        String path = model.getWaterMarkModel().getOutputPath();
        if (path != null) {
            new File(path).exists();
        }

        // The URL is built before the empty check, which tests the raw path.
        String url = ImageDownloader.Scheme.FILE.wrap(path);
        if (TextUtils.isEmpty(path)) {
            viewHolder.thumbView.setImageResource(R.mipmap.photo_df);
            // Forgets the last load, so it can neither land here later nor skip the next one.
            ImageLoader.getInstance().cancelDisplayTask(viewHolder.thumbView);
            viewHolder.thumbView.setTag(null);
        } else {
            // The view tag remembers the URL last sent to the loader, so a rebind with the same
            // output path does not reload it.
            if (!url.equals((String) viewHolder.thumbView.getTag())) {
                ImageLoader.getInstance().displayImage(url, viewHolder.thumbView,
                        ImageLoaders.getInstance().getPhotoOptions(), null);
                viewHolder.thumbView.setTag(url);
            }
        }
    }

    private class PhotoBatchViewHolder extends BaseListAdapter<BatchItemModel>.ViewHolder {
        public ImageView thumbView;
        public ImageView checkView;
        public View fogView;

        public PhotoBatchViewHolder(View view) {
            super();
            thumbView = (ImageView) view.findViewById(R.id.grid_icon);
            checkView = (ImageView) view.findViewById(R.id.iv_radio);
            fogView = view.findViewById(R.id.rl_fog_layer);
            // The fog tint is set once per holder; bindItem only switches its visibility.
            fogView.setBackgroundResource(R.color.black_transparent_40);
        }
    }
}
