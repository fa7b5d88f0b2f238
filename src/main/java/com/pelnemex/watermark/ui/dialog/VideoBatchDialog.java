/*
 * Runs a batch video screen: a list of BatchItemModel entries, watermark removal for the models
 * the adapter selects, and copying of finished outputs to storage. startBatchRemove resets
 * totalCount and finishedCount and opens a progress dialog. The shared progressListener then
 * updates that dialog and each matching item until finishedCount reaches totalCount. The bottom
 * bar's two buttons are labelled from how many items still count as watermarked, and
 * onPrimaryClick and onSecondaryClick route by the same counts. savedModels and savedPaths grow
 * across saves, so a later save copies only new items.
 */
package com.pelnemex.watermark.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.pelnemex.account.ui.activity.AccountLoginActivity;
import com.pelnemex.common.MainHandler;
import com.pelnemex.common.storage.MediaStoreUtil;
import com.pelnemex.libwatermark.bean.WaterMarkModel;
import com.pelnemex.libwatermark.callback.EncodeCallback;
import com.pelnemex.libwatermark.manager.WaterMarkManager;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.account.LoginManager;
import com.pelnemex.watermark.account.VipManager;
import com.pelnemex.watermark.binding.ListBindingBase;
import com.pelnemex.watermark.ui.activity.AccountActivity;
import com.pelnemex.watermark.ui.activity.CommonActivity;
import com.pelnemex.watermark.ui.activity.MemberActivity;
import com.pelnemex.watermark.ui.adapter.WatermarkListAdapter;
import com.pelnemex.watermark.ui.model.BatchItemModel;
import com.pelnemex.watermark.ui.dialog2.SavedPopup;
import com.pelnemex.watermark.ui.dialog2.VideoDealDialog;
import com.pelnemex.common.toast.ToastUtils;
import com.pelnemex.watermark.util.FileUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoBatchDialog {
    private CommonActivity activity;
    private ListBindingBase binding;

    private List<BatchItemModel> items;

    private String logTag = "VideoBatchDlg";

    /**
     * Remembered by setBottomBarVisible so that restoreState can show the bar again.
     */
    private boolean barVisible;

    public WatermarkListAdapter adapter;

    /**
     * Created on first use and reused for every batch.
     */
    private VideoDealDialog progressDialog;
    /**
     * Set by startBatchRemove and updated from the encode callback. Their equality is the only
     * signal that a batch has ended.
     */
    private int totalCount, finishedCount;

    /**
     * One callback serves every batch. It reaches progressDialog, which startBatchRemove creates
     * before removal starts.
     */
    private EncodeCallback progressListener = new EncodeCallback() {

        @Override
        public void onProgress(float progress, WaterMarkModel model) {
            Log.d(logTag, "progressNotify progress:" + progress + ",outPath:"
                    + model.getOutputPath() + ",srcPath:" + model.getPath());
            // The item under way is shown as the one after those done: 1 of 3 finished shows 2 of
            // 3.
            progressDialog.updateDealingText(totalCount, finishedCount + 1);
            progressDialog.postProgress((int) progress);
            onItemProgress(model, progress);
        }

        @Override
        public void onFrameEncoded(int finishedCount, WaterMarkModel model,
                                   int state) {
            Log.d(logTag, "notifyFinished finishedCount:" + finishedCount
                    + ",outPath:" + model.getOutputPath() + ",srcPath:" + model.getPath()
                    + ",state:" + state);
            // The manager's running count replaces the field, which onProgress then reads for its
            // item number.
            VideoBatchDialog.this.finishedCount = finishedCount;
            progressDialog.postProgress(100);
            onItemFinished(model, state);
            // Only the final item brings the bar back and closes the dialog, one second later.
            if (finishedCount == totalCount) {
                setBottomBarVisible(true);
                dismissProgressLater();
            }
        }
    };

    /**
     * Items already copied and their destination paths. Both are filled on the pool thread and
     * read by later saves and by showSavedPaths.
     */
    public List<BatchItemModel> savedModels = new ArrayList<>();
    public List<String> savedPaths = new ArrayList<>();
    /**
     * Set while a copy runs on the pool thread, so a second tap neither copies the same items
     * again nor reads the lists while they are filled.
     */
    private volatile boolean saving;
    /**
     * Built once in showSavedPaths and reused for later results.
     */
    private SavedPopup saveResultDialog;

    public VideoBatchDialog(CommonActivity activity, ListBindingBase binding, List<BatchItemModel> items) {
        this.activity = activity;
        this.binding = binding;
        this.items = items;
        setupViews();
    }

    public static VideoBatchDialog newInstance(CommonActivity activity, ListBindingBase binding, List<BatchItemModel> items) {
        return new VideoBatchDialog(activity, binding, items);
    }

    private void setupViews() {
        setupAdapter();
        binding.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrimaryClick();
            }
        });
        binding.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSecondaryClick();
            }
        });
    }

    /**
     * PauseOnScrollListener pauses ImageLoader while the list scrolls and while it flings.
     */
    private void setupAdapter() {
        adapter = new WatermarkListAdapter(activity, R.layout.list_item_video);
        adapter.clearItems();
        adapter.addAll(items);
        binding.listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        binding.listView.setAdapter(adapter);
    }

    /**
     * Shows the bar again only if it was last made visible. A hidden bar stays hidden.
     */
    public void restoreState() {
        if (barVisible) {
            setBottomBarVisible(true);
        }
    }

    /**
     * @param visible 是否显示下方工具栏
     */
    public void setBottomBarVisible(final boolean visible) {
        MainHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                barVisible = visible;
                // Three cases, matching the click routing. If all items are watermarked, primary
                // reprocesses and secondary goes back. If only some are, primary saves and
                // secondary reprocesses. If none are, primary saves and secondary goes back. The
                // save label and colours follow VIP status.
                int total = adapter.getCount();
                int count = adapter.countWatermarks();
                if (visible) {
                    if (count > 0) {
                        if (count == total) {
                            binding.saveButton.setBackgroundResource(R.drawable.btn_blue_bg);
                            binding.saveButton.setTextColor(activity.getResources().getColor(R.color.white));
                            binding.saveButton.setText(R.string.batch_redeal);
                            binding.backButton.setText(R.string.batch_back);
                        } else {
                            if (VipManager.getInstance().isValid()) {
                                binding.saveButton.setBackgroundResource(R.drawable.btn_blue_bg);
                                binding.saveButton.setTextColor(activity.getResources().getColor(R.color.white));
                                binding.saveButton.setText(R.string.redact_save_vip);
                            } else {
                                binding.saveButton.setBackgroundResource(R.drawable.btn_yellow_bg);
                                binding.saveButton.setTextColor(activity.getResources().getColor(R.color.text_ltblack_color));
                                binding.saveButton.setText(R.string.redact_save_no_vip);
                            }
                            binding.backButton.setText(R.string.batch_redeal);
                        }
                    } else {
                        if (VipManager.getInstance().isValid()) {
                            binding.saveButton.setBackgroundResource(R.drawable.btn_blue_bg);
                            binding.saveButton.setTextColor(activity.getResources().getColor(R.color.white));
                            binding.saveButton.setText(R.string.redact_save_vip);
                        } else {
                            binding.saveButton.setBackgroundResource(R.drawable.btn_yellow_bg);
                            binding.saveButton.setTextColor(activity.getResources().getColor(R.color.text_ltblack_color));
                            binding.saveButton.setText(R.string.redact_save_no_vip);
                        }
                        binding.backButton.setText(R.string.batch_back);
                    }
                    binding.bottomLayout.setVisibility(View.VISIBLE);
                } else {
                    binding.bottomLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Every item whose source path matches is updated, then the whole list is redrawn.
     */
    public void onItemProgress(WaterMarkModel model, float progress) {
        for (BatchItemModel m : items) {
            if (m.getWaterMarkModel().getPath().equals(model.getPath())) {
                m.setProgress(progress);
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void onItemFinished(WaterMarkModel model, int state) {
        for (BatchItemModel m : items) {
            if (m.getWaterMarkModel().getPath().equals(model.getPath())) {
                m.setState(state);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Cancel only sets cancelled on the shared progressListener. Each showing resets the bar to
     * zero.
     */
    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new VideoDealDialog(activity);
            progressDialog.setCancelListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    progressListener.cancelled = true;
                }
            });
        }
        progressDialog.setProgress(0);
        progressDialog.show();
    }

    private void dismissProgressLater() {
        MainHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }, 1000);
    }

    /**
     * The counters are set before the dialog and the manager start, so the first callbacks see
     * this batch's total. Hiding the bar is posted, so it takes effect on the main thread.
     */
    public void startBatchRemove(ArrayList<WaterMarkModel> models) {
        totalCount = models.size();
        finishedCount = 0;
        Log.d(logTag, "batchRemoveWaterMark count:" + totalCount);
        setBottomBarVisible(false);
        showProgressDialog();
        progressDialog.updateDealingText(totalCount, 1);
        WaterMarkManager.getInstance().startWatermark(models, progressListener);
    }

    /**
     * With every item watermarked, the tap reprocesses. Otherwise only VIP users save. Others go
     * to login first, then to MemberActivity if some items remain or AccountActivity if none do.
     */
    public void onPrimaryClick() {
        int total = adapter.getCount();
        int count = adapter.countWatermarks();
        if (count > 0) {
            if (count == total) {
                removeSelected();
            } else {
                if (VipManager.getInstance().isValid()) {
                    saveSelectedFiles();
                } else {
                    if (LoginManager.getInstance().isLoggedIn()) {
                        Intent intent = new Intent(activity, MemberActivity.class);
                        activity.startActivityWithSlide(intent);
                    } else {
                        Intent intent = new Intent(activity, AccountLoginActivity.class);
                        activity.startActivityWithSlide(intent);
                    }
                }
            }
        } else {
            if (VipManager.getInstance().isValid()) {
                saveSelectedFiles();
            } else {
                if (LoginManager.getInstance().isLoggedIn()) {
                    Intent intent = new Intent(activity, AccountActivity.class);
                    activity.startActivityWithSlide(intent);
                } else {
                    Intent intent = new Intent(activity, AccountLoginActivity.class);
                    activity.startActivityWithSlide(intent);
                }
            }
        }
    }

    /**
     * Reprocesses only when some but not all items are watermarked; in every other case it returns
     * home.
     */
    public void onSecondaryClick() {
        int total = adapter.getCount();
        int count = adapter.countWatermarks();
        if (count > 0 && count < total) {
            removeSelected();
        } else {
            activity.returnToHome();
        }
    }

    /**
     * An empty selection starts nothing, and the bar stays as it is.
     */
    private void removeSelected() {
        ArrayList<WaterMarkModel> models = adapter.getWatermarkModels();
        if (models.size() > 0) {
            startBatchRemove(models);
        }
    }

    private void saveSelectedFiles() {
        // The running copy shows its own result.
        if (saving) {
            return;
        }
        // Items copied in earlier saves are removed from the list. When nothing new remains, the
        // earlier paths are shown again.
        final List<BatchItemModel> saveItems = adapter.getDoneItems();
        saveItems.removeAll(savedModels);
        if (saveItems.size() == 0) {
            showSavedPaths(activity, savedPaths);
            return;
        }
        // Set on the main thread before the copy is queued, so a second tap in between is already
        // refused.
        saving = true;
        com.pelnemex.common.thread.ThreadPool.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                int fails = 0;
                String dstPath;
                for (BatchItemModel item : saveItems) {
                    //保存文件
                    dstPath = FileUtil.saveFileToStorage(item.getWaterMarkModel().getOutputPath(), FileUtil.SAVE_DIR);
                    Log.d(logTag, "saveFileToStorage destPath: " + dstPath);
                    // A copy counts only when a destination path comes back and the file exists
                    // there; each other item adds one failure.
                    if (dstPath != null && new File(dstPath).exists()) {
                        savedPaths.add(dstPath);
                        savedModels.add(item);
                    } else {
                        fails++;
                    }
                }
                // The media scan covers every path saved so far, including earlier saves.
                if (savedPaths.size() > 0) {
                    MediaStoreUtil.scanFiles(activity,
                            savedPaths.toArray(new String[savedPaths.size()]),
                            false);
                }
                // The path list is shown only when all items of this save were copied. With any
                // failure, the successful copies stay recorded and only a toast appears.
                if (fails == 0) {
                    MainHandler.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            //保存成功
                            showSavedPaths(activity, savedPaths);
                        }
                    });
                } else {
                    ToastUtils.showAsync(activity, R.string.redact_save_fail);
                }
                saving = false;
            }
        });
    }

    /**
     * An empty or null list shows nothing. The popup is anchored to the bottom of the container,
     * without dimming or animations.
     */
    private void showSavedPaths(Activity activity, List<String> paths) {
        if (paths == null || paths.size() == 0) {
            return;
        }
        if (saveResultDialog == null) {
            saveResultDialog = new SavedPopup(activity);
            saveResultDialog.anchorView(binding.container)
                    .offset(0, 0)
                    .dimEnabled(false)
                    .gravity(Gravity.BOTTOM)
                    .showAnim(null)
                    .dismissAnim(null);
        }
        saveResultDialog.markSaved();
        saveResultDialog.setFilePaths(paths);
        saveResultDialog.show();
    }
}
