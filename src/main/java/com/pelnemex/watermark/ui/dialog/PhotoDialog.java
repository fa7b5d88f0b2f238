/*
 * Shows local images in a selectable grid and sends the chosen paths on to RedactActivity. With no
 * folder id it pages through all images by item offset, loading the next page when scrolling stops
 * near the end. With a folder id it loads that folder whole, once. Each load runs on the
 * PhotoLoadThread pool and posts its list back to the main thread after 500 ms. There showPage
 * keeps the grid's contents in step with the offset that was asked for.
 */
package com.pelnemex.watermark.ui.dialog;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.pelnemex.common.MainHandler;
import com.pelnemex.common.thread.ThreadPool;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.binding.GridDoneBindingBase;
import com.pelnemex.watermark.ui.activity.CommonActivity;
import com.pelnemex.watermark.ui.activity.RedactActivity;
import com.pelnemex.watermark.ui.adapter.ImageAdapter;
import com.pelnemex.watermark.ui.callback.ClickCallback;
import com.pelnemex.watermark.ui.media.FileHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.melvovan.odbc.model.ImageModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地图片列表
 */
public class PhotoDialog implements SwipeRefreshLayout.OnRefreshListener {

    private String tag = "PhotoDlg";

    private CommonActivity activity;
    private String folderId;

    private GridDoneBindingBase binding;
    private ImageAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    };
    /**
     * Selection changes arrive through this callback set on the adapter, and each one re-checks
     * whether the done button should show.
     */
    private ClickCallback<View> clickCallback = new ClickCallback<View>() {
        @Override
        public void onClick(View view) {
            if (adapter.isSelectable()) {
                updateButtonVisibility();
            }
        }
    };

    public PhotoDialog(CommonActivity activity, GridDoneBindingBase binding, String folderId) {
        this.activity = activity;
        this.binding = binding;
        this.folderId = folderId;
        initViews();
    }

    public static PhotoDialog create(CommonActivity activity, GridDoneBindingBase binding, String folderId) {
        return new PhotoDialog(activity, binding, folderId);
    }

    private void initViews() {
        initRefresh();
        initGrid();
        binding.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirm();
            }
        });
        loadPage(0);
    }

    /**
     * Nothing happens with an empty selection; otherwise the selected mPath values go to
     * RedactActivity under key_data_list, in the adapter's order.
     */
    private void onConfirm() {
        List<ImageModel> items = adapter.getSelectedItems();
        if (items.size() > 0) {
            ArrayList<String> filePaths = new ArrayList<>();
            for (ImageModel item : items) {
                filePaths.add(item.mPath);
            }
            Intent intent = new Intent(activity, RedactActivity.class);
            intent.putStringArrayListExtra("key_data_list", filePaths);
            activity.startActivityWithSlide(intent);
        }
    }

    private void initRefresh() {
        binding.swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        binding.swipeRefreshLayout.setOnRefreshListener(this);
        // Turned on at once because initViews starts the first load; showPage turns it off.
        binding.swipeRefreshLayout.setRefreshing(true);
    }

    private void initGrid() {
        adapter = new ImageAdapter(activity, R.layout.grid_item_photo);
        adapter.clearAll();
        adapter.setSelectionListener(clickCallback);
        binding.gridView.setAdapter(adapter);
        binding.gridView.setOnItemClickListener(itemClickListener);
        // A grid holds one scroll listener, so the pause listener passes each event on to the
        // paging listener.
        binding.gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true, new AbsListView.OnScrollListener() {
            // threshold is counted in items: a load is asked for once fewer than 300 items remain
            // below the visible window.
            private int threshold = 3 * 100;
            private int firstVisibleItem = 0;
            private int visibleItemCount = 0;
            private int totalItemCount = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Uses the counts that onScroll last stored. With 1000 items, 20 visible and the
                // first at 650, 330 remain and nothing loads. With the first at 700, 280 remain
                // and the next page starts at adapter.getCount(). Folder mode never pages.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && totalItemCount - firstVisibleItem - visibleItemCount < threshold) {
                    //在拖动减速后停下来，判断是否可以加载下一页
                    if (TextUtils.isEmpty(folderId)) {
                        loadPage(adapter.getCount());
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                //在拖动中不停地执行，在飞速滑动中快速执行
                this.firstVisibleItem = first;
                this.visibleItemCount = visible;
                this.totalItemCount = total;
            }
        }));
    }

    private void updateButtonVisibility() {
        if (adapter != null) {
            if (adapter.getSelectedItems().size() > 0) {
                //显示完成
                binding.doneButton.setVisibility(View.VISIBLE);
            } else {
                binding.doneButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRefresh() {
        binding.swipeRefreshLayout.setRefreshing(true);
        loadPage(0);
    }

    public void loadPage(final int offset) {
        // An item offset, not a page index; 0 means reload from the start.
        ThreadPool.getInstance("PhotoLoadThread").execute(new Runnable() {
            @Override
            public void run() {
                if (adapter == null) {
                    return;
                }
                // 只加载首页或紧接在已有数据之后的一页
                if (offset != 0 && offset < adapter.getCount()) {
                    return;
                }
                if (!TextUtils.isEmpty(folderId)) {
                    // A folder is listed in full at offset 0, so later offsets add nothing.
                    if (offset == 0) {
                        //加载当前文件夹所有图片
                        List<ImageModel> list = FileHelper.getInstance().listImagesInFolder(activity, folderId);
                        showPage(offset, list);
                    }
                } else {
                    List<ImageModel> list = FileHelper.getInstance().listImagesPage(activity, offset, true);
                    showPage(offset, list);
                }
            }
        });
    }

    private void showPage(final int offset, final List<ImageModel> list) {
        MainHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Offset 0 clears first, so the count becomes 0 and the new list is added. A later
                // page is added only if the count still equals its offset. Two stops that both ask
                // for offset 200 both pass the check in loadPage. Once the first appends its
                // items, the second no longer matches and is dropped.
                if (offset == 0) {
                    adapter.clearAll();
                }
                if (offset == adapter.getCount()) {
                    adapter.addAll(list);
                    adapter.notifyDataSetChanged();
                }
                // The spinner stops on every result, including a dropped page.
                binding.swipeRefreshLayout.setRefreshing(false);
            }
        }, 500L);
    }
}
