/*
 * Photo screen. It binds the grid layout and sets up an image title bar whose left icon closes the
 * screen and whose right icon opens AlbumActivity. It reads an optional "BucketId" extra from the
 * launching intent and passes the activity, binding and that id to PhotoDialog.create.
 * HomeActivity opens it without extras, so bucketId is null on that path.
 */
package com.pelnemex.watermark.ui.activity;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.View;

import com.pelnemex.watermark.R;
import com.pelnemex.watermark.binding.GridDoneBindingBase;
import com.pelnemex.watermark.ui.dialog.PhotoDialog;
import com.pelnemex.watermark.ui.titlebar.ImageTitleBarHolder;

public class PhotoActivity extends CommonActivity {

    private CommonActivity activity;
    private GridDoneBindingBase binding;

    /**
     * This stays null when the intent carries no "BucketId" extra.
     */
    private String bucketId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = this;
        this.binding = DataBindingUtil.setContentView(activity, R.layout.activity_photo);
        this.initView(binding.getRoot());
        // The extra has to be read before PhotoDialog.create below; otherwise the helper would
        // always receive null.
        this.readBucketId();
        PhotoDialog.create(activity, binding, bucketId);
    }

    private void readBucketId() {
        Intent intent = getIntent();
        if (intent != null) {
            bucketId = intent.getStringExtra("BucketId");
        }
    }

    private void initView(View rootView) {
        ImageTitleBarHolder titleBar = ImageTitleBarHolder.of(rootView);
        titleBar.title.setVisibility(View.INVISIBLE);
        titleBar.leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSlide();
            }
        });
        // The right icon is hidden by default and made visible only here, where it is given its
        // click action.
        titleBar.rightIcon.setVisibility(View.VISIBLE);
        titleBar.rightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // AlbumActivity is started without extras, and the slide helper skips the launch
                // if this screen is already finishing.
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
