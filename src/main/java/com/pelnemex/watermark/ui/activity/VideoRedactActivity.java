/*
 * Applies saved watermark-removal regions to videos chosen on the previous page. The paths come in
 * through the "key_data_list" extra. VideoRedactDialog (taskHelper) handles preview, first image,
 * progress views and output paths. Starting the task builds one WaterMarkModel for each path whose
 * CropInfoCache entry has a crop rect and at least one marked view. A lone selected video is then
 * processed here by WaterMarkManager, with progressListener feeding VideoDealDialog; any other
 * case with at least one model opens VideoBatchActivity. Saving copies the output into
 * FileUtil.SAVE_DIR for VIP users and shows SavedPopup.
 */
package com.pelnemex.watermark.ui.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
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
import com.pelnemex.watermark.binding.VideoEditLayoutBinding;
import com.pelnemex.common.toast.ToastUtils;
import com.pelnemex.watermark.cache.CropInfoCache;
import com.pelnemex.watermark.cache.CropInfoCache.CropInfo;
import com.pelnemex.watermark.ui.dialog.VideoRedactDialog;
import com.pelnemex.watermark.ui.dialog2.SavedPopup;
import com.pelnemex.watermark.ui.dialog2.VideoDealDialog;
import com.pelnemex.watermark.ui.titlebar.TitleBarHolder;
import com.pelnemex.watermark.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VideoRedactActivity extends CommonActivity {
    private final String logTag = "VideoRedactActivity";

    private VideoEditLayoutBinding binding;
    private CommonActivity activity;
    /**
     * Filled once by readIntentData and shared by reference with taskHelper.
     */
    private List<String> selectedPaths = new ArrayList<>();

    private SavedPopup popup;
    private VideoRedactDialog taskHelper;
    private VideoDealDialog progressDialog;

    private boolean firstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        binding = DataBindingUtil.setContentView(activity, R.layout.activity_video_redact);
        // Order matters here: the paths must be read before setupViews chooses the layout by their
        // count and before VideoRedactDialog.create receives the list.
        readIntentData();
        setupViews();
        taskHelper = VideoRedactDialog.create(activity, binding, selectedPaths);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Refreshes the save button through taskHelper 2000 ms after each start.
        MainHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (taskHelper != null) {
                    taskHelper.refreshSaveButton();
                }
            }
        }, 2000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // firstResume limits loadFirstImage to once per activity instance, even though onResume
        // runs again after every return to this page.
        if (firstResume) {
            firstResume = false;
            taskHelper.loadFirstImage();
        }
    }

    /**
     * Get all selected from previous page
     */
    private void readIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra leaves the list empty, so startRedactFlow builds no model and does
            // nothing.
            ArrayList<String> pathList = intent.getStringArrayListExtra("key_data_list");
            if (pathList != null) {
                selectedPaths.addAll(pathList);
            }
        }
    }

    /**
     * Set up views
     */
    private void setupViews() {
        TitleBarHolder titleBar = TitleBarHolder.of(binding.getRoot());
        // INVISIBLE hides the right title text but keeps its space in the title bar.
        titleBar.rightText.setVisibility(View.INVISIBLE);
        //Back
        titleBar.leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSlide();
            }
        });
        //Toggle selection
        binding.radioImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selected = binding.radioImage.isSelected();
                binding.radioImage.setSelected(!selected);
            }
        });
        //Start processing
        binding.operateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preview player is released before processing starts.
                taskHelper.releasePlayer();
                startRedactFlow();
            }
        });
        //Multiple selection
        if (selectedPaths.size() > 1) {
            binding.galleryLayout.setVisibility(View.VISIBLE);
            binding.batchLayout.setVisibility(View.GONE);
        } else {
            binding.galleryLayout.setVisibility(View.GONE);
            binding.batchLayout.setVisibility(View.GONE);
        }
        //Save
        binding.saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The plain tag holds the path of the file to save; until something sets it, taps
                // on save do nothing.
                String path = v.getTag() == null ? null : (String) v.getTag();
                if (path != null) {
                    //Vip detected, save
                    if (VipManager.getInstance().isValid()) {
                        saveVideo(v, path);
                    } else {
                        if (LoginManager.getInstance().isLoggedIn()) {
                            Intent intent = new Intent(activity, MemberActivity.class);
                            startActivityWithSlide(intent);
                        } else {
                            Intent intent = new Intent(activity, AccountLoginActivity.class);
                            startActivityWithSlide(intent);
                        }
                    }
                }
            }
        });
    }

    /**
     * Save the result to storage
     */

    private void saveVideo(final View view, final String videoPath) {
        // The tag_data slot remembers where this output was already copied, so later taps only
        // show the popup again and do not copy the file a second time.
        Object data = view.getTag(R.id.tag_data);
        if (data != null) { //If saved, show the saved compact window
            showSavedDialog(activity, (String) data);
        } else { //If not saved, a file copy is required to get its path
            ThreadPool.getIoPool().execute(new Runnable() {
                @Override
                public void run() {
                    // The copy runs on the IO pool. Success requires a non-null destination that
                    // exists on disk, and only then is it scanned into the media store.
                    final String destPath = FileUtil.saveFileToStorage(videoPath, FileUtil.SAVE_DIR);
                    Log.d(logTag, "saveFileToStorage destPath: " + destPath);

                    if (destPath != null && new File(destPath).exists()) {
                        //Save Success, Update album
                        MediaStoreUtil.scanFiles(activity, new String[]{destPath}, false);

                        //Return to main thread to show SavedDialog
                        MainHandler.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // The tag is set on the main thread, together with the popup.
                                view.setTag(R.id.tag_data, destPath);
                                showSavedDialog(activity, destPath);
                            }
                        });
                    } else {
                        // On failure tag_data stays unset, so the next tap tries the copy again.
                        ToastUtils.show(activity, R.string.redact_save_fail);
                    }
                }
            });
        }
    }

    /**
     * Compact window for the saved file
     *
     * @param activity
     */
    private void showSavedDialog(Activity activity, String filePath) {
        // The popup is built and anchored above bottomLayout only once; each later call just
        // replaces its single file path and shows it again.
        if (popup == null) {
            popup = new SavedPopup(activity);
            popup.anchorView(binding.bottomLayout).offset(0, 0).dimEnabled(false).gravity(Gravity.BOTTOM).showAnim(null).dismissAnim(null);
            popup.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // do nothing
                }
            });
        }

        popup.setFilePaths(Arrays.asList(filePath));
        popup.show();
    }

    @Override
    public void onBackPressed() {
        finishWithSlide();
    }

    /**
     * Start editing
     */
    private void startRedactFlow() {
        // Paths without cached crop data, a crop rect or marked views are skipped. For example,
        // three selected videos with marks on only one give one model, and because three paths
        // were selected that model goes to the batch page. One selected video with marks is
        // processed here, and no models means nothing happens.
        ArrayList<WaterMarkModel> models = new ArrayList<>();
        CropInfo single = null;
        for (String path : selectedPaths) {
            CropInfo data = CropInfoCache.getInstance().get(path);
            if (data == null || data.cropRect == null || data.views.size() < 1) {
                continue;
            }

            String dest = taskHelper.getMarkPath(path);
            WaterMarkModel model = new WaterMarkModel();
            model.setFileType(2);
            model.setPath(path);
            model.setOutputPath(dest);
            model.setRects(data.getScaledRects());
            models.add(model);

            // single keeps the crop data of the last path that qualified; it is passed on only
            // when exactly one path was selected.
            single = data;
        }

        if (models.size() == 1) {
            if (selectedPaths.size() == 1) {
                startWatermarkTask(single, models);
            } else {
                openBatchEditor(models);
            }
        } else if (models.size() > 1) {
            openBatchEditor(models);
        }
    }


    /**
     * Start a single task
     */
    private void startWatermarkTask(CropInfo data, ArrayList<WaterMarkModel> models) {
        // The helper switches to its progress state and the redact overlay is hidden before the
        // dialog is shown. progressDialog therefore exists before startWatermark can report
        // progress.
        taskHelper.showProgress(true, false, null);
        binding.cropSurface.setShowRedact(false);
        showProgress();
        WaterMarkManager.getInstance().startWatermark(models, progressListener);
    }

    /**
     * Open multi-video editing page
     */
    private void openBatchEditor(ArrayList<WaterMarkModel> models) {
        Intent intent = new Intent(activity, VideoBatchActivity.class);
        intent.putParcelableArrayListExtra("key_data", models);
        intent.putExtra("key_action", 0);
        startActivityWithSlide(intent);
    }


    /**
     * Task status update
     */
    private EncodeCallback progressListener = new EncodeCallback() {
        @Override
        public void onProgress(float progress, WaterMarkModel waterMarkModel) {
            Log.d(logTag, "progressNotify progress:" + progress + ",outPath:" + waterMarkModel.getOutputPath() + ",srcPath:" + waterMarkModel.getPath());
            //Updated progress
            progressDialog.postProgress((int) progress);
        }

        @Override
        public void onFrameEncoded(int finishedCount, WaterMarkModel waterMarkModel, int result) {
            Log.d(logTag, "notifyFinished finishedCount:" + finishedCount + ",outPath:" + waterMarkModel.getOutputPath() + ",srcPath:" + waterMarkModel.getPath() + ",state:" + result);
            String outPath = waterMarkModel.getOutputPath();
            if (result == 1) {
                taskHelper.showProgress(false, true, outPath);
                progressDialog.postProgress(100);
            } else {
                taskHelper.showProgress(false, false, outPath);
                binding.cropSurface.setShowRedact(true);
            }
            hideProgressDelayed();
        }
    };

    /**
     * The dialog is built once and reused; each run resets it to 0. Its cancel button sets the
     * cancelled field on the shared progressListener.
     */
    private void showProgress() {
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

    private void hideProgressDelayed() {
        //Dismiss after a delay
        MainHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The isShowing check skips a dialog that is already closed.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }, 1000);
    }


}
