/*
 * Builds the video screen from activity_video and hands the binding to VideoListDialog.create. The
 * toolbar shows no title. Its left icon finishes with a slide, and its right icon, shown only
 * here, opens AlbumActivity. Back also ends with finishWithSlide after the default handling.
 */
package com.pelnemex.watermark.ui.activity;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.View;

import com.pelnemex.watermark.R;
import com.pelnemex.watermark.binding.GridLayoutBinding;
import com.pelnemex.watermark.ui.dialog.VideoListDialog;
import com.pelnemex.watermark.ui.titlebar.ImageTitleBarHolder;

/**
 * 视频页
 */

public class VideoActivity extends CommonActivity {
    private CommonActivity activity;
    private GridLayoutBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        binding = DataBindingUtil.setContentView(activity, R.layout.activity_video);
        // The toolbar needs the root view, so it is set up after setContentView.
        setupToolbar(binding.getRoot());

        // 视频列表
        VideoListDialog.create(activity, binding);

    }

    private void setupToolbar(View view) {
        ImageTitleBarHolder holder = ImageTitleBarHolder.of(view);

        holder.title.setVisibility(View.INVISIBLE); // 默认empty
        holder.leftIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finishWithSlide();
            }
        });
        // The right icon is made visible here and opens AlbumActivity with a slide transition.
        holder.rightIcon.setVisibility(View.VISIBLE);
        holder.rightIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, AlbumActivity.class);
                startActivityWithSlide(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishWithSlide();
    }
}
