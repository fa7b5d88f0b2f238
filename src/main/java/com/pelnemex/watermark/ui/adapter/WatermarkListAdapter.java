/*
 * Shows a list of batch items, each with a thumbnail, the source file's name split from its
 * suffix, and a right area with a dot and a state label. An item counts as finished when its state
 * is 1 or its progress is exactly 100; unfinished rows get a selected dot and the state label,
 * finished rows a plain dot. State 1000 hides the right area entirely. Items of state 1 can be
 * pulled out separately, and the watermark models of the rest collected or counted.
 */
package com.pelnemex.watermark.ui.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.watermark.util.FileUtil;
import com.pelnemex.libwatermark.bean.WaterMarkModel;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.ui.frame.BaseListAdapter;
import com.pelnemex.watermark.ui.media.ImageLoaders;
import com.pelnemex.watermark.ui.model.BatchItemModel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

public class WatermarkListAdapter extends BaseListAdapter<BatchItemModel> {
    public WatermarkListAdapter(Activity context, int itemLayout) {
        super(context, itemLayout);
    }

    /**
     * Drops every item; the view is not notified here.
     */
    public void clearItems() {
        getItems().clear();
    }

    /**
     * Items of state 1 are kept apart from the rest. getWatermarkModels and countWatermarks both
     * cover every other state, in list order.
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
     * For items with states 1, 3, 1 in that order, the result holds only the second item's model,
     * and countWatermarks returns 1.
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
        return new WatermarkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseListAdapter<BatchItemModel>.ViewHolder holder, int position) {
        final WatermarkViewHolder viewHolder = (WatermarkViewHolder) holder;
        final BatchItemModel model = getItem(position);
        bindItem(viewHolder, model);
    }

    public void bindItem(WatermarkViewHolder viewHolder, BatchItemModel model) {
        // The radio column is hidden on every bind, as in the holder.
        viewHolder.radioView.setVisibility(View.GONE);
        // State 1000 rows hide the whole right area, so the dot and state views are not updated for
        // them.
        if (model.getState() == 1000) {
            viewHolder.rightLayout.setVisibility(View.GONE);
        } else {
            // Unfinished rows of any state other than 1 show a selected dot and the state text. The
            // comparison is exact, so only a progress of exactly 100 counts as finished.
            if (model.getProgress() != 100.0F && model.getState() != 1) {
                viewHolder.dotView.setVisibility(View.VISIBLE);
                viewHolder.dotView.setSelected(true);
                viewHolder.stateView.setVisibility(View.VISIBLE);
                viewHolder.rightLayout.setVisibility(View.VISIBLE);
            } else {
                viewHolder.dotView.setVisibility(View.VISIBLE);
                viewHolder.dotView.setSelected(false);
                viewHolder.stateView.setVisibility(View.GONE);
                viewHolder.rightLayout.setVisibility(View.VISIBLE);
            }
        }
        // Name, suffix and thumbnail come from the source path, not an output path.
        String path = model.getWaterMarkModel().getPath();
        viewHolder.nameView.setText(FileUtil.getNameWithoutSuffix(path));
        viewHolder.suffixView.setText(FileUtil.getSuffix(path));

        // Thumbnails load with the video options and fall back to the video default image.
        String url = ImageDownloader.Scheme.FILE.wrap(path);
        if (TextUtils.isEmpty(url)) {
            viewHolder.thumbView.setImageResource(R.mipmap.video_df);
        } else {
            // The tag holds the URL this view last requested, so a rebind with the same path skips
            // the loader; a different path replaces the request.
            if (!url.equals((String) viewHolder.thumbView.getTag())) {
                ImageLoader.getInstance().displayImage(url, viewHolder.thumbView,
                        ImageLoaders.getInstance().getVideoOptions(), null);
                viewHolder.thumbView.setTag(url);
            }
        }
    }

    private class WatermarkViewHolder extends BaseListAdapter<BatchItemModel>.ViewHolder {
        public ImageView radioView;
        public ImageView thumbView;
        public TextView nameView;
        public TextView suffixView;
        public RelativeLayout rightLayout;
        public ImageView dotView;
        public TextView stateView;

        public WatermarkViewHolder(View view) {
            super();
            radioView = (ImageView) view.findViewById(R.id.iv_radio);
            thumbView = (ImageView) view.findViewById(R.id.iv_item_icon);
            nameView = (TextView) view.findViewById(R.id.tv_item_name);
            suffixView = (TextView) view.findViewById(R.id.tv_item_suffix);
            rightLayout = (RelativeLayout) view.findViewById(R.id.rl_right);
            dotView = (ImageView) view.findViewById(R.id.iv_dot);
            stateView = (TextView) view.findViewById(R.id.tv_state);
            // New rows start with the radio and the right area hidden; bindItem shows the right
            // area again for any state other than 1000.
            radioView.setVisibility(View.GONE);
            rightLayout.setVisibility(View.GONE);
        }
    }
}
