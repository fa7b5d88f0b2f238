/*
 * Lists the device's videos in a grid, lets the user select some and opens the editing screen with
 * their paths. Construction sets up the refresh spinner, the adapter and the done button, then
 * starts a first load. Each load calls listVideos on a pool thread and hands the result to the
 * main thread 500 ms later, where the adapter contents are replaced and the spinner stops.
 * Selection clicks from the adapter show or hide the done button, and pull-to-refresh repeats the
 * load.
 */
package com.pelnemex.watermark.ui.dialog;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;

import com.pelnemex.common.MainHandler;
import com.pelnemex.common.thread.ThreadPool;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.binding.GridLayoutBinding;
import com.pelnemex.watermark.ui.activity.CommonActivity;
import com.pelnemex.watermark.ui.activity.VideoRedactActivity;
import com.pelnemex.watermark.ui.adapter.VideoAdapter;
import com.pelnemex.watermark.ui.callback.ClickCallback;
import com.pelnemex.watermark.ui.media.FileHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.melvovan.odbc.model.VideoModel;

import java.util.ArrayList;
import java.util.List;

public class VideoListDialog implements SwipeRefreshLayout.OnRefreshListener {
    private String logTag = "VideoDlg";
    private CommonActivity activity;
    private GridLayoutBinding binding;
    private VideoAdapter videoAdapter;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    };

    public VideoListDialog(CommonActivity activity, GridLayoutBinding binding) {
        this.activity = activity;
        this.binding = binding;
        // initViews reads activity and binding, so it must run after both fields are assigned.
        initViews();
    }

    public static VideoListDialog create(CommonActivity activity, GridLayoutBinding binding) {
        return new VideoListDialog(activity, binding);
    }

    private void initViews() {
        // setupRefresh runs first so the spinner is already on during the first load, and
        // setupGrid must run before loadVideos because showVideos and openRedact use the
        // videoAdapter it creates.
        setupRefresh();
        setupGrid();
        binding.doneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRedact();
            }
        });
        loadVideos();
    }

    /**
     * Sends the mPath of each selected item, in the adapter's order, under "key_data_list"; with
     * nothing selected no activity starts, so two selected videos give a list of two paths.
     */
    private void openRedact() {
        List<VideoModel> list = videoAdapter.getSelectedItems();
        if (list.size() > 0) {
            // An ArrayList is built because putStringArrayListExtra takes that type, not a plain
            // List.
            ArrayList<String> paths = new ArrayList<>();
            for (VideoModel item : list) {
                paths.add(item.mPath);
            }
            Intent intent = new Intent(activity, VideoRedactActivity.class);
            intent.putStringArrayListExtra("key_data_list", paths);
            activity.startActivityWithSlide(intent);
        }
    }

    private void setupRefresh() {
        binding.refreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        binding.refreshLayout.setOnRefreshListener(this);
        // The spinner stays on until showVideos turns it off after the load.
        binding.refreshLayout.setRefreshing(true);
    }

    private void setupGrid() {
        videoAdapter = new VideoAdapter(activity, R.layout.grid_item_video);
        videoAdapter.clearAll();
        videoAdapter.setSelectionListener(selectionListener);
        // With both flags true, image loading pauses while the grid scrolls and while it flings.
        binding.gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        binding.gridView.setAdapter(videoAdapter);
        binding.gridView.setOnItemClickListener(itemClickListener);
    }

    /**
     * The done button shows only when at least one item is selected; before setupGrid has created
     * the adapter this does nothing.
     */
    public void updateButtonVisibility() {
        if (videoAdapter != null) {
            int selectListSize = videoAdapter.getSelectedItems().size();
            if (selectListSize > 0) {
                binding.doneText.setVisibility(View.VISIBLE);
            } else {
                binding.doneText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRefresh() {
        binding.refreshLayout.setRefreshing(true);
        loadVideos();
    }

    /**
     * The adapter calls this on selection clicks, and the button is only updated while the adapter
     * is in selectable mode.
     */
    private ClickCallback<View> selectionListener = new ClickCallback<View>() {
        @Override
        public void onClick(View view) {
            if (videoAdapter.isSelectable()) {
                updateButtonVisibility();
            }
        }
    };

    /**
     * The file scan runs on the pool thread, and nothing is scanned when the activity is gone or
     * finishing.
     */
    public void loadVideos() {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (activity == null || activity.isFinishing()) {
                    return;
                }
                List<VideoModel> items = FileHelper.getInstance().listVideos(activity, true);
                showVideos(items);
            }
        });
    }

    /**
     * Adapter and views are touched only on the main thread, half a second after the scan ends.
     */
    private void showVideos(final List<VideoModel> items) {
        MainHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (videoAdapter == null) {
                    return;
                }
                // Clearing before addAll makes each refresh replace the list rather than append to
                // it, so a second load does not duplicate entries.
                videoAdapter.clearAll();
                videoAdapter.addAll(items);
                videoAdapter.notifyDataSetChanged();
                binding.refreshLayout.setRefreshing(false);
            }
        }, 500);
    }
}
