/*
 * Backs an image picking grid: each ImageModel row shows a file thumbnail and a check mark, and
 * tapping the check mark adds or removes the model in a selection list kept by the adapter. After
 * every tap the selection listener is called with null, so it has to read getSelectedItems itself.
 * selectable starts true and no method here changes it.
 */
package com.pelnemex.watermark.ui.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.pelnemex.watermark.R;
import com.pelnemex.watermark.ui.anim.AnimationFactory;
import com.pelnemex.watermark.ui.callback.ClickCallback;
import com.pelnemex.watermark.ui.frame.BaseListAdapter;
import com.pelnemex.watermark.ui.media.ImageLoaders;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.melvovan.odbc.model.ImageModel;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseListAdapter<ImageModel> {
    /**
     * Membership goes through contains and remove, so it relies on ImageModel equality; the list
     * is in tap order, and getSelectedItems hands out this same list.
     */
    private List<ImageModel> selectedItems = new ArrayList<ImageModel>();
    private ClickCallback<View> selectionListener;
    private boolean selectable = true;

    public ImageAdapter(Activity context, int itemLayout) {
        super(context, itemLayout);
    }

    public void setSelectionListener(ClickCallback listener) {
        this.selectionListener = listener;
    }

    public List<ImageModel> getSelectedItems() {
        return selectedItems;
    }

    public boolean isSelectable() {
        return selectable;
    }

    /**
     * Empties the items and the selection; no change notification is sent here.
     */
    public void clearAll() {
        getItems().clear();
        getSelectedItems().clear();
    }

    @Override
    public BaseListAdapter<ImageModel>.ViewHolder createViewHolder(View view) {
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseListAdapter<ImageModel>.ViewHolder holder, int position) {
        final ImageViewHolder viewHolder = (ImageViewHolder) holder;
        final ImageModel model = getItem(position);
        // The click listener is set again on every bind, so a recycled view always toggles the
        // model bound to it now.
        bindClick(viewHolder, model);
        bindItem(viewHolder, model, isSelectable());
    }

    private void bindClick(final ImageViewHolder viewHolder, final ImageModel model) {
        viewHolder.checkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelection(viewHolder, model);
            }
        });
    }

    public void bindItem(ImageViewHolder viewHolder, ImageModel model, boolean selectable) {
        // A recycled check view is reset from the selection list, not from its previous state.
        viewHolder.checkView.setSelected(selectedItems.contains(model));
        if (selectable) {
            viewHolder.checkView.setVisibility(View.VISIBLE);
        } else {
            viewHolder.checkView.setVisibility(View.GONE);
        }
        viewHolder.fogView.setVisibility(View.INVISIBLE);

        String url = ImageDownloader.Scheme.FILE.wrap(model.mPath);
        if (TextUtils.isEmpty(url)) {
            viewHolder.thumbView.setImageResource(R.mipmap.photo_df);
        } else {
            // The tag holds the last URL sent to the loader for this view, so binding the same
            // path again skips a reload; the tag is set only after the request.
            if (!url.equals((String) viewHolder.thumbView.getTag())) {
                ImageLoader.getInstance().displayImage(url, viewHolder.thumbView,
                        ImageLoaders.getInstance().getPhotoOptions(), null);
                viewHolder.thumbView.setTag(url);
            }
        }
    }

    public void toggleSelection(ImageViewHolder viewHolder, ImageModel model) {
        if (isSelectable()) {
            if (selectedItems.contains(model)) {
                selectedItems.remove(model);
                viewHolder.checkView.setSelected(false);
            } else {
                selectedItems.add(model);
                viewHolder.checkView.setSelected(true);

                // Clearing first lets a quick second selection restart the zoom animation from its
                // beginning.
                viewHolder.checkView.clearAnimation();
                viewHolder.checkView.startAnimation(AnimationFactory.createZoomFade());
            }
        }
        
        // The listener also runs when selection is off, so every tap reaches it.
        if (selectionListener != null) {
            selectionListener.onClick(null);
        }
    }

    private class ImageViewHolder extends BaseListAdapter<ImageModel>.ViewHolder {
        public ImageView thumbView;
        public ImageView checkView;
        public View fogView;

        public ImageViewHolder(View view) {
            super();
            thumbView = (ImageView) view.findViewById(R.id.grid_icon);
            checkView = (ImageView) view.findViewById(R.id.iv_radio);
            fogView = view.findViewById(R.id.rl_fog_layer);
        }
    }
}
