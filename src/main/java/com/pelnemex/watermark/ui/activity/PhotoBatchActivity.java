/*
 * Shows a batch screen for the watermark models passed in the intent under "key_data" and starts
 * work on them. readIntent fills items, and toItemModels wraps each model in a BatchItemModel for
 * the grid presenter. One second after creation, the raw models go to presenter.removeWatermarks.
 * Each onStart schedules presenter.restoreButtons two seconds later. Both the toolbar back icon
 * and the system back key call returnToHome.
 */
package com.pelnemex.watermark.ui.activity;

import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.View;

import com.pelnemex.common.MainHandler;
import com.pelnemex.libwatermark.bean.WaterMarkModel;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.binding.GridBindingBase;
import com.pelnemex.watermark.ui.dialog.PhotoBatchDialog;
import com.pelnemex.watermark.ui.model.BatchItemModel;
import com.pelnemex.watermark.ui.titlebar.TitleBarHolder;

import java.util.ArrayList;
import java.util.List;

public class PhotoBatchActivity extends CommonActivity {
    private String TAG = PhotoBatchActivity.class.getSimpleName();

    private CommonActivity activity;

    private GridBindingBase binding;

    private PhotoBatchDialog presenter;

    /**
     * Models read from the intent. The grid gets BatchItemModel wrappers built from them, but the
     * delayed removeWatermarks call receives this same list.
     */
    private ArrayList<WaterMarkModel> items;

    private int action = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;

        binding = DataBindingUtil.setContentView(activity, R.layout.activity_batch_photo);
        setupToolbar(binding.getRoot());

        // Must run before toItemModels, because it is the only place that fills items.
        readIntent();
        List<BatchItemModel> itemModels = toItemModels(items);

        presenter = PhotoBatchDialog.create(activity, binding, itemModels);

        // Runs on the main handler 1000 ms after creation. presenter is assigned on the line
        // above, so it is set by the time this runs.
        MainHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                presenter.removeWatermarks(items);
            }
        }, 1000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Scheduled on every onStart, so returning from another activity also restores the buttons
        // two seconds later. The null check covers a start before onCreate has finished building
        // the presenter.
        MainHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(presenter != null) {
                    presenter.restoreButtons();
                }
            }
        }, 2000);
    }

    private void setupToolbar(View view) {
        TitleBarHolder holder = TitleBarHolder.of(view);

        holder.title.setText(R.string.batch_title);
        holder.title.setVisibility(View.VISIBLE);
        holder.leftIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                returnToHome();
            }
        });
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // Returns null when the extra is absent, and action falls back to 0.
            items = intent.getParcelableArrayListExtra("key_data");
            action = intent.getIntExtra("key_action", 0);
        }
    }

    /**
     * Builds one BatchItemModel per model, in the same order as the input list.
     */
    public List<BatchItemModel> toItemModels(List<WaterMarkModel> items) {
        List<BatchItemModel> itemModels = new ArrayList<BatchItemModel>();
        for (WaterMarkModel item : items) {
            itemModels.add(new BatchItemModel(item));
        }
        return itemModels;
    }

    @Override
    public void onBackPressed() {
        // Back goes to returnToHome instead of the default finish, matching the toolbar's left
        // icon.
        returnToHome();
    }
}
