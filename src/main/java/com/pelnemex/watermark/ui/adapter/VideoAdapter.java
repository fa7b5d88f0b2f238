/*
 * Backs a video picking grid: each VideoModel row shows a thumbnail, its formatted duration and a
 * check mark, and tapping the check mark adds or removes the model in a selection list kept by the
 * adapter. Every tap then calls the selection listener with null, leaving it to read
 * getSelectedItems. selectable starts true and nothing here changes it, so check marks are always
 * shown.
 */
package com.pelnemex.watermark.ui.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnemex.common.util.DeviceUtils;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.ui.anim.AnimationFactory;
import com.pelnemex.watermark.ui.callback.ClickCallback;
import com.pelnemex.watermark.ui.frame.BaseListAdapter;
import com.pelnemex.watermark.ui.media.ImageLoaders;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.melvovan.odbc.model.VideoModel;

import java.util.ArrayList;
import java.util.List;

public class VideoAdapter extends BaseListAdapter<VideoModel> {
    private ClickCallback<View> selectionListener;
    /**
     * Selection uses contains and remove, so it depends on VideoModel equality; items stay in tap
     * order, and getSelectedItems returns this same list.
     */
    private List<VideoModel> selectedItems = new ArrayList<VideoModel>();
    private boolean selectable = true;

    public VideoAdapter(Activity context, int itemLayout) {
        super(context, itemLayout);
    }

    public void setSelectionListener(ClickCallback listener) {
        this.selectionListener = listener;
    }

    public List<VideoModel> getSelectedItems() {
        return selectedItems;
    }

    public boolean isSelectable() {
        return selectable;
    }

    /**
     * Empties the items and the selection together, without a change notification.
     */
    public void clearAll() {
        getItems().clear();
        getSelectedItems().clear();
    }

    @Override
    public BaseListAdapter<VideoModel>.ViewHolder createViewHolder(View view) {
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseListAdapter<VideoModel>.ViewHolder holder, int position) {
        final VideoViewHolder viewHolder = (VideoViewHolder) holder;
        final VideoModel model = getItem(position);
        // The listener is rebound on every bind, so a recycled cell toggles the model it shows
        // now, not the one it showed before.
        bindClick(viewHolder, model);
        bindItem(viewHolder, model, isSelectable());
    }

    private void bindClick(final VideoViewHolder viewHolder, final VideoModel model) {
        viewHolder.checkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelection(viewHolder, model);
            }
        });
    }

    public void bindItem(VideoViewHolder viewHolder, VideoModel model, boolean selectable) {
        // The check state is reset from the selection list because the view may be recycled.
        viewHolder.checkView.setSelected(selectedItems.contains(model));
        if (selectable) {
            viewHolder.checkView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkView.setVisibility(View.GONE);
        }

        // Duration text comes from DeviceUtils.formatTime; the fog layer is hidden for every
        // video.
        viewHolder.durationView.setText(DeviceUtils.formatTime(model.mDuration));
        viewHolder.fogView.setVisibility(View.INVISIBLE);

        String url = ImageDownloader.Scheme.FILE.wrap(model.mPath);
        if (TextUtils.isEmpty(model.mPath)) {
            viewHolder.thumbView.setImageResource(R.mipmap.video_df);
            // Forgets the last load, so it can neither land here later nor skip the next one.
            ImageLoader.getInstance().cancelDisplayTask(viewHolder.thumbView);
            viewHolder.thumbView.setTag(null);
        } else {
            // Skips reloading when this view last requested the same URL; the tag is only updated
            // after the request is made.
            if (!url.equals((String) viewHolder.thumbView.getTag())) {
                ImageLoader.getInstance().displayImage(url, viewHolder.thumbView,
                        ImageLoaders.getInstance().getVideoOptions(), null);
                viewHolder.thumbView.setTag(url);

            }
        }
    }

    public void toggleSelection(VideoViewHolder viewHolder, VideoModel model) {
        if (isSelectable()) {
            if (selectedItems.contains(model)) {
                selectedItems.remove(model);
                viewHolder.checkView.setSelected(false);
            } else {
                selectedItems.add(model);
                viewHolder.checkView.setSelected(true);

                // Clearing first lets a repeated selection restart the zoom from its beginning.
                viewHolder.checkView.clearAnimation();
                viewHolder.checkView.startAnimation(AnimationFactory.createZoomFade());
            }
        }
        
        // Runs for every tap, even when selection is off.
        if (selectionListener != null) {
            selectionListener.onClick(null);
        }
    }

    private class VideoViewHolder extends BaseListAdapter<VideoModel>.ViewHolder {
        public ImageView thumbView;
        public ImageView checkView;
        public TextView durationView;
        public View fogView;

        public VideoViewHolder(View view) {
            super();
            thumbView = (ImageView) view.findViewById(R.id.grid_icon);
            checkView = (ImageView) view.findViewById(R.id.iv_radio);
            durationView = (TextView) view.findViewById(R.id.tv_duration);
            fogView = view.findViewById(R.id.rl_fog_layer);
        }
    }
}
