/*
 * Shows the device's image folders in a pull-to-refresh list and opens the tapped folder's photos
 * in PhotoActivity. Construction wires up the refresh layout and the list, then starts the first
 * load at once. Every load, whether first or pulled, lists the folders on a pool thread through
 * FileHelper and posts the result to the main thread. There it replaces the adapter's contents and
 * stops the spinner.
 */
package com.pelnemex.watermark.ui.dialog;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;

import com.pelnemex.common.MainHandler;
import com.pelnemex.common.thread.ThreadPool;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.binding.ListRefreshBindingBase;
import com.pelnemex.watermark.ui.activity.CommonActivity;
import com.pelnemex.watermark.ui.activity.PhotoActivity;
import com.pelnemex.watermark.ui.adapter.ImageFolderAdapter;
import com.pelnemex.watermark.ui.media.FileHelper;
import com.pelnemex.watermark.ui.model.ImageFolderModel;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.List;

public class AlbumDialog implements SwipeRefreshLayout.OnRefreshListener {

    private String tag = "AlbumDlg";

    private CommonActivity activity;

    private ListRefreshBindingBase binding;
    private ImageFolderAdapter adapter;

    /**
     * Passes the tapped folder's mFolderId under the BucketId extra; a position for which getItem
     * gives null opens nothing.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ImageFolderModel item = adapter.getItem(position);
            if (item != null) {
                Intent intent = new Intent(activity, PhotoActivity.class);
                intent.putExtra("BucketId", item.mFolderId);
                activity.startActivityWithSlide(intent);
            }
        }
    };

    public AlbumDialog(CommonActivity activity, ListRefreshBindingBase binding) {
        this.activity = activity;
        this.binding = binding;
        initViews();
    }

    public static AlbumDialog create(CommonActivity activity, ListRefreshBindingBase binding) {
        return new AlbumDialog(activity, binding);
    }

    /**
     * The adapter must exist before loadAlbums runs, because the posted showAlbums writes into it.
     * The spinner is turned on first so it shows until that first result lands.
     */
    private void initViews() {
        initRefresh();
        initList();
        loadAlbums();
    }

    private void initRefresh() {
        binding.swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light, android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        binding.swipeRefreshLayout.setOnRefreshListener(this);
        binding.swipeRefreshLayout.setRefreshing(true);
    }

    private void initList() {
        adapter = new ImageFolderAdapter(activity, R.layout.list_item_photo);
        adapter.clearItems();
        // Both flags set to true make the image loader pause while the list is dragged and while
        // it flings, and resume when it stops.
        binding.listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        binding.listView.setAdapter(adapter);
        binding.listView.setOnItemClickListener(itemClickListener);
    }

    @Override
    public void onRefresh() {
        binding.swipeRefreshLayout.setRefreshing(true);
        loadAlbums();
    }

    /**
     * 加载相册
     */
    public void loadAlbums() {
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // A missing or finishing activity skips the query, so no result is posted for a
                // closing screen.
                if (activity != null && !activity.isFinishing()) {
                    List<ImageFolderModel> albumList = FileHelper.getInstance().listFolders(activity);
                    showAlbums(albumList);
                }
            }
        });
    }

    private void showAlbums(List<ImageFolderModel> albums) {
        // Results appear 500 ms after the query ends. Each load clears and refills the adapter, so
        // a refresh replaces the list rather than adding to it.
        MainHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (adapter == null) {
                    return;
                }
                adapter.clearItems();
                adapter.addAll(albums);
                adapter.notifyDataSetChanged();
                binding.swipeRefreshLayout.setRefreshing(false);
            }
        }, 500L);
    }
}
