/*
 * Shows album rows with a cover, name and image count, plus a radio column whose width is animated
 * between zero and its measured width. isExpanded is one flag for the whole adapter: updateItem
 * flips it on the first call that sees showFolder differ from it and animates only that row, while
 * edit mode widens the radio at once and leaves the flag alone. onBindViewHolder always passes
 * false for both modes, so a bind collapses an expanded state and shows the arrow.
 */
package com.pelnemex.watermark.ui.adapter;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnemex.watermark.R;
import com.pelnemex.watermark.ui.frame.BaseListAdapter;
import com.pelnemex.watermark.ui.media.ImageLoaders;
import com.pelnemex.watermark.ui.model.ImageFolderModel;
import com.pelnemex.watermark.ui.util.ViewUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

public class ImageFolderAdapter extends BaseListAdapter<ImageFolderModel> {

    /**
     * True after a show animation has started and false again once a hide has; it starts false,
     * matching the collapsed radio each holder is built with.
     */
    private boolean isExpanded = false;

    public ImageFolderAdapter(Activity context, int itemLayout) {
        super(context, itemLayout);
    }

    public void clearItems() {
        getItems().clear();
    }

    @Override
    public BaseListAdapter<ImageFolderModel>.ViewHolder createViewHolder(View view) {
        return new FolderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(BaseListAdapter<ImageFolderModel>.ViewHolder holder, int position) {
        final FolderViewHolder viewHolder = (FolderViewHolder) holder;
        final ImageFolderModel item = getItem(position);
        bindClick(viewHolder, item);
        updateItem(viewHolder, item, false, false);
    }

    private void bindClick(final FolderViewHolder viewHolder, final ImageFolderModel item) {
        viewHolder.radioView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    public void updateItem(FolderViewHolder viewHolder, ImageFolderModel folder, boolean showFolder, boolean editMode) {
        if (editMode) {
            // Edit mode
            viewHolder.showRadio();
            viewHolder.arrowView.setVisibility(View.VISIBLE);
        } else {
            if (showFolder && !isExpanded) {
                isExpanded = true;
                viewHolder.animateShow();
            } else if (!showFolder && isExpanded) {
                isExpanded = false;
                viewHolder.animateHide();
            }
            viewHolder.arrowView.setVisibility(showFolder ? View.GONE : View.VISIBLE);
        }

        // Name, count and cover are refreshed in every mode.
        viewHolder.nameView.setText(folder.mShowName);
        // The count is passed as text into the album_count format string.
        viewHolder.countView.setText(context.getString(R.string.album_count, String.valueOf(folder.mCount)));
        String url = ImageDownloader.Scheme.FILE.wrap(folder.mCoverPath);
        // An empty cover path shows the default album image instead; the wrapped URL never is.
        if (TextUtils.isEmpty(folder.mCoverPath)) {
            viewHolder.coverView.setImageResource(R.mipmap.album_df);
            // Forgets the last load, so it can neither land here later nor skip the next one.
            ImageLoader.getInstance().cancelDisplayTask(viewHolder.coverView);
            viewHolder.coverView.setTag(null);
        } else {
            // Reloads only when the cover URL differs from the one this view last requested.
            if (!url.equals((String) viewHolder.coverView.getTag())) {
                ImageLoader.getInstance().displayImage(url, viewHolder.coverView, ImageLoaders.getInstance().getAlbumOptions());
                viewHolder.coverView.setTag(url);
            }
        }
    }

    private class FolderViewHolder extends BaseListAdapter<ImageFolderModel>.ViewHolder {
        public ImageView radioView;
        public ImageView coverView;
        public TextView nameView;
        public TextView countView;
        public ImageView arrowView;
        /**
         * One params object is shared by all four width setters; each change is applied with
         * setLayoutParams so the row lays out again.
         */
        private ViewGroup.LayoutParams layoutParams;
        public int radioWidth;
        public final int animationDuration = 200;

        public FolderViewHolder(View view) {
            super();
            radioView = (ImageView) view.findViewById(R.id.iv_radio);
            coverView = (ImageView) view.findViewById(R.id.iv_item_icon);
            arrowView = (ImageView) view.findViewById(R.id.iv_arrow);
            nameView = (TextView) view.findViewById(R.id.tv_item_name);
            countView = (TextView) view.findViewById(R.id.tv_item_count);

            // Measuring before layout gives the radio's natural width once, at creation; that
            // width is the target of showRadio and of both animations.
            ViewUtils.measureView(radioView);
            radioWidth = radioView.getMeasuredWidth();
            layoutParams = radioView.getLayoutParams();
            // Every holder starts with the radio collapsed to zero width.
            hideRadio();
        }

        public void showRadio() {
            layoutParams.width = radioWidth;
            radioView.setLayoutParams(layoutParams);
        }

        public void hideRadio() {
            layoutParams.width = 0;
            radioView.setLayoutParams(layoutParams);
        }

        public void animateShow() {
            // Steps the width from 0 up to radioWidth over 200 ms, slowing near the end; with
            // radioWidth 48 each frame applies one value between 0 and 48.
            ValueAnimator va = ValueAnimator.ofInt(0, radioWidth).setDuration(animationDuration);
            va.setInterpolator(new DecelerateInterpolator());
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    layoutParams.width = (Integer) animation.getAnimatedValue();
                    radioView.setLayoutParams(layoutParams);
                }
            });
            va.start();
        }

        public void animateHide() {
            // Mirror of animateShow, narrowing from radioWidth to 0 over the same 200 ms.
            ValueAnimator va = ValueAnimator.ofInt(radioWidth, 0).setDuration(animationDuration);
            va.setInterpolator(new DecelerateInterpolator());
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    layoutParams.width = (Integer) animation.getAnimatedValue();
                    radioView.setLayoutParams(layoutParams);
                }
            });
            va.start();
        }
    }
}
