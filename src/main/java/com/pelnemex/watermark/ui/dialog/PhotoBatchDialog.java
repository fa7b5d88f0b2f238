/*
 * Drives the batch screen for a grid of photos: it removes watermarks from many items through
 * WaterMarkManager and saves finished outputs into the gallery. Progress and per-item state from
 * the encode callback update the matching grid items, matched by source path, and also a shared
 * progress dialog. The two bottom buttons change label and action with how countWatermarks
 * compares to the item total, and with VIP status. updateButtons paints them, and onPrimaryClick
 * and onSecondaryClick act on the same three cases. Saving runs on a pool thread and records each
 * saved file, so later taps save only new items and the popup lists every file saved so far.
 */
package com.pelnemex.watermark.ui.dialog;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import com.pelnemex.account.ui.activity.AccountLoginActivity;
import com.pelnemex.common.MainHandler;
import com.pelnemex.common.thread.ThreadPool;
import com.pelnemex.common.storage.MediaStoreUtil;
import com.pelnemex.libwatermark.callback.EncodeCallback;
import com.pelnemex.libwatermark.bean.WaterMarkModel;
import com.pelnemex.libwatermark.manager.WaterMarkManager;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.account.LoginManager;
import com.pelnemex.watermark.account.VipManager;
import com.pelnemex.watermark.binding.GridBindingBase;
import com.pelnemex.watermark.ui.activity.AccountActivity;
import com.pelnemex.watermark.ui.activity.CommonActivity;
import com.pelnemex.watermark.ui.activity.MemberActivity;
import com.pelnemex.watermark.ui.adapter.PhotoBatchAdapter;
import com.pelnemex.watermark.ui.dialog2.PhotoDealDialog;
import com.pelnemex.watermark.ui.dialog2.SavedPopup;
import com.pelnemex.common.toast.ToastUtils;
import com.pelnemex.watermark.ui.model.BatchItemModel;
import com.pelnemex.watermark.util.FileUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 批量处理
 */
public class PhotoBatchDialog {

    private String tag = "PhotoBatchDlg";

    private CommonActivity activity;
    private GridBindingBase binding;
    public PhotoBatchAdapter adapter;

    private PhotoDealDialog progressDialog;
    private SavedPopup resultPopup;
    /**
     * Remembers the last value passed to updateButtons, so restoreButtons repaints the bar only
     * when it was showing.
     */
    private boolean batchMode;
    private List<BatchItemModel> items;
    /**
     * Items already copied to storage; saveSelected removes them from each new selection so an
     * item copied once is not copied again.
     */
    public List<BatchItemModel> processedItems = new ArrayList<>();
    /**
     * Every destination path saved by this dialog so far. It only grows, and the whole list goes
     * to the media scan and the result popup.
     */
    public List<String> savedPaths = new ArrayList<>();
    /**
     * Set while a save runs on the pool thread, so a second tap neither copies the same items
     * again nor reads the lists while they are filled.
     */
    private volatile boolean saving;
    /**
     * Both are set by removeWatermarks and used by the encode callback to turn per-item progress
     * into an overall percent.
     */
    private int totalCount;
    private int finishedCount;

    public PhotoBatchDialog(CommonActivity activity, GridBindingBase binding, List<BatchItemModel> items) {
        this.activity = activity;
        this.binding = binding;
        this.items = items;
        initViews();
    }

    public static PhotoBatchDialog create(CommonActivity activity, GridBindingBase binding, List<BatchItemModel> items) {
        return new PhotoBatchDialog(activity, binding, items);
    }

    private void initViews() {
        initAdapter();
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

    private void initAdapter() {
        adapter = new PhotoBatchAdapter(activity, R.layout.grid_item_photo);
        adapter.clearItems();
        adapter.addAll(items);
        binding.gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));
        binding.gridView.setAdapter(adapter);
    }

    public void restoreButtons() {
        if (batchMode) {
            updateButtons(true);
        }
    }

    /**
     * 更新按钮状态
     *
     * @param show 是否显示
     */
    public void updateButtons(final boolean show) {
        // Runs on the main thread through the handler, so callers on any thread can use it. Once
        // the activity is finishing it returns without change.
        MainHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) {
                    return;
                }
                batchMode = show;
                int total = adapter.getCount();
                int number = adapter.countWatermarks();
                // There are three cases. When every item is counted, save becomes redeal and back
                // stays back. When only some are counted, the save label depends on VIP and back
                // becomes redeal. When none are counted, the save label depends on VIP and back
                // stays back. onPrimaryClick and onSecondaryClick act on the same split.
                if (show) {
                    //批量模式按钮
                    if (number > 0) {
                        if (number == total) {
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
     * 根据路径更新进度
     *
     * @param wmModel 水印实体
     */
    public void updateProgress(WaterMarkModel wmModel, float progress) {
        // Every item whose source path equals the model's path gets the value, so duplicates of
        // one path all update; the whole grid is then redrawn.
        for (BatchItemModel item : items) {
            if (item.getWaterMarkModel().getPath().equals(wmModel.getPath())) {
                item.setProgress(progress);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 根据路径更新状态
     *
     * @param wmModel 水印实体
     * @param state   状态
     */
    public void updateState(WaterMarkModel wmModel, int state) {
        // Uses the same path match as updateProgress, but sets the item state instead.
        for (BatchItemModel item : items) {
            if (item.getWaterMarkModel().getPath().equals(wmModel.getPath())) {
                item.setState(state);
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 显示进度条
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new PhotoDealDialog(activity);
        }
        // The dialog is created once and reused; each batch resets it to 0 before showing it.
        progressDialog.updateProgress(0);
        progressDialog.show();
    }

    private void dismissProgressDelayed() {
        // Waits one second, so the final 100 percent stays visible before the dialog closes. A
        // dialog that is already dismissed is left alone.
        MainHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }, 1000L);
    }

    /**
     * 批量去水印
     */
    public void removeWatermarks(ArrayList<WaterMarkModel> wmModels) {
        // removeSelected only calls this with a non-empty list, so totalCount is at least 1 on
        // that path.
        totalCount = wmModels.size();
        finishedCount = 0;

        Log.d(tag, "batchRemoveWaterMark count:" + totalCount);
        // The bottom bar is hidden while encoding runs and shown again when the last item
        // finishes.
        updateButtons(false);
        showProgress();
        WaterMarkManager.getInstance().startWatermark(wmModels, new EncodeCallback() {
            @Override
            public void onProgress(float progress, WaterMarkModel wmModel) {
                Log.d(tag, "progressNotify progress:" + progress + ",outPath:" + wmModel.getOutputPath() + ",srcPath:" + wmModel.getPath());
                // Each finished item counts as 100 and the running item adds its own progress,
                // both divided by the total. With 4 items, 1 finished and progress 50, the rate is
                // 100/4 + 50/4 = 25 + 12 = 37. The float is cast to int before dividing.
                int rate = finishedCount * 100 / totalCount + (int) progress / totalCount;
                updateProgress(wmModel, progress);
                progressDialog.postProgress(rate);
            }

            @Override
            public void onFrameEncoded(int finishedCount, WaterMarkModel wmModel, int state) {
                Log.d(tag, "notifyFinished finishedCount:" + finishedCount + ",outPath:" + wmModel.getOutputPath() + ",srcPath:" + wmModel.getPath() + ",state:" + state);
                // The callback's own count replaces the field, so the next onProgress builds on
                // it.
                PhotoBatchDialog.this.finishedCount = finishedCount;
                int rate = PhotoBatchDialog.this.finishedCount * 100 / totalCount;
                progressDialog.postProgress(rate);
                updateState(wmModel, state);
                // The bar comes back and the dialog closes only when the reported count reaches
                // the total.
                if (finishedCount == totalCount) {
                    updateButtons(true);
                    dismissProgressDelayed();
                }
            }
        });
    }

    public void onPrimaryClick() {
        int total = adapter.getCount();
        int number = adapter.countWatermarks();
        // If every item is counted, removal runs again; a partial count or none means save, gated
        // by VIP. A non-VIP user who is logged in goes to MemberActivity in the partial case but
        // to AccountActivity when none are counted. A logged-out user goes to login in both cases.
        if (number > 0) {
            //移除水印
            if (number == total) {
                removeSelected();
            } else {
                // 保存文件，非VIP账号跳转充值
                if (VipManager.getInstance().isValid()) {
                    saveSelected();
                } else if (LoginManager.getInstance().isLoggedIn()) {
                    //弹出升级
                    Intent intent = new Intent(activity, MemberActivity.class);
                    activity.startActivityWithSlide(intent);
                } else {
                    //登录
                    Intent intent = new Intent(activity, AccountLoginActivity.class);
                    activity.startActivityWithSlide(intent);
                }
            }
        } else {
            //保存文件，非VIP账号跳转充值
            if (VipManager.getInstance().isValid()) {
                saveSelected();
            } else if (LoginManager.getInstance().isLoggedIn()) {
                Intent intent = new Intent(activity, AccountActivity.class);
                activity.startActivityWithSlide(intent);
            } else {
                Intent intent = new Intent(activity, AccountLoginActivity.class);
                activity.startActivityWithSlide(intent);
            }
        }
    }

    public void onSecondaryClick() {
        int count = adapter.getCount();
        int number = adapter.countWatermarks();
        // Only a partial count runs removal again, matching the redeal label updateButtons gives
        // this button; otherwise it returns to home.
        if (number > 0 && number < count) {
            removeSelected();
        } else {
            activity.returnToHome();
        }
    }

    private void removeSelected() {
        ArrayList<WaterMarkModel> wmModels = adapter.getWatermarkModels();
        // An empty list starts nothing, which keeps totalCount from being zero.
        if (wmModels.size() > 0) {
            removeWatermarks(wmModels);
        }
    }

    /**
     * 保存选择的图片
     * 到系统图库
     */
    private void saveSelected() {
        // The running save shows its own result.
        if (saving) {
            return;
        }
        List<BatchItemModel> selected = adapter.getDoneItems();
        // Dropping items already in processedItems leaves only outputs not yet copied. If none are
        // left, the popup reopens with the paths saved earlier.
        selected.removeAll(processedItems);
        if (selected.size() == 0) {
            showResultPopup(activity, savedPaths);
            return;
        }
        // Set here before the task is queued, so a second tap sees it at once.
        saving = true;
        ThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                int failed = 0;
                for (BatchItemModel item : selected) {
                    // A null result, or a path with no file behind it, counts as a failure. That
                    // item stays out of processedItems and is tried again on the next save.
                    String destPath = FileUtil.saveFileToStorage(item.getWaterMarkModel().getOutputPath(),
                            FileUtil.SAVE_DIR);
                    Log.d(tag, "saveFileToStorage destPath: " + destPath);
                    if (destPath != null && new File(destPath).exists()) {
                        savedPaths.add(destPath);
                        processedItems.add(item);
                    } else {
                        failed++;
                    }
                }

                if (savedPaths.size() > 0) {
                    String[] paths = savedPaths.toArray(new String[savedPaths.size()]);
                    // The scan gets every path saved so far, including those from earlier saves.
                    MediaStoreUtil.scanFiles(activity, paths, false);
                }

                // The popup shows only when every item in this round copied. Any failure shows the
                // fail toast instead, though the items that did copy stay recorded.
                if (failed == 0) {
                    MainHandler.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            showResultPopup(activity, savedPaths);
                        }
                    });
                } else {
                    ToastUtils.show(activity, R.string.redact_save_fail);
                }
                saving = false;
            }
        });
    }

    /**
     * 保存文件后弹出
     */
    private void showResultPopup(Activity activity, List<String> savedPaths) {
        // Built once, anchored to the bottom of the container with no dimming or animation; later
        // calls reuse it and only refresh the path list.
        if (resultPopup == null) {
            resultPopup = new SavedPopup(activity);
            resultPopup.anchorView(binding.container)
                    .offset(0.0F, 0.0F)
                    .dimEnabled(false)
                    .gravity(Gravity.BOTTOM)
                    .showAnim(null)
                    .dismissAnim(null);
        }
        resultPopup.markSaved();
        resultPopup.setFilePaths(savedPaths);
        resultPopup.show();
    }
}
