/*
 * Lets the user mark regions on one or more images whose paths arrive in "key_data_list". Each
 * marked image becomes a WaterMarkModel job. A lone job on a lone image runs in place through
 * WaterMarkManager, with results reported back to the RedactDialog presenter. Any other non-empty
 * selection opens PhotoBatchActivity. Saving copies the result on the thread pool, scans it into
 * the media store and shows a SavedPopup, gated by VIP status and then login. paths must be filled
 * before initViews and before the presenter is created. The first image loads on the first
 * onResume.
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
import com.pelnemex.common.storage.MediaStoreUtil;
import com.pelnemex.common.thread.ThreadPool;
import com.pelnemex.libwatermark.bean.WaterMarkModel;
import com.pelnemex.libwatermark.callback.EncodeCallback;
import com.pelnemex.libwatermark.manager.WaterMarkManager;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.account.LoginManager;
import com.pelnemex.watermark.account.VipManager;
import com.pelnemex.watermark.binding.CropImageLayoutBinding;
import com.pelnemex.watermark.cache.CropInfoCache;
import com.pelnemex.watermark.ui.dialog.RedactDialog;
import com.pelnemex.watermark.ui.dialog2.SavedPopup;
import com.pelnemex.watermark.ui.titlebar.TitleBarHolder;
import com.pelnemex.common.toast.ToastUtils;
import com.pelnemex.watermark.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RedactActivity extends CommonActivity {

    private final String TAG = RedactActivity.class.getSimpleName();

    private CommonActivity activity;

    private CropImageLayoutBinding binding;

    private RedactDialog presenter;

    /**
     * Created lazily by showPreview on the first save and reused for every later preview.
     */
    private SavedPopup dialog;

    /**
     * Filled once from the intent. Its size picks the gallery or single layout, and
     * processSelection walks it in this order.
     */
    private List<String> paths = new ArrayList<>();

    /**
     * Ensures loadFirstImage runs on the first onResume only, not on each return to this screen.
     */
    private boolean firstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        binding = DataBindingUtil.setContentView(activity, R.layout.activity_photo_redact);

        // initViews reads paths.size() and the presenter receives the list, so the paths must be
        // loaded first.
        readIntent();
        initViews();

        presenter = RedactDialog.newInstance(activity, binding, paths);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Fires 2000 ms after every onStart, letting the presenter refresh the save button after
        // the screen becomes visible again.
        MainHandler.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (presenter != null) {
                    presenter.updateSaveButton();
                }
            }
        }, 2000);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
            // 只执行一次
            presenter.loadFirstImage();
        }
    }

    private void readIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // null when the extra is missing. paths then stays empty and only the single layout is
            // shown.
            List<String> items = intent.getStringArrayListExtra("key_data_list");
            if (items != null) {
                paths.addAll(items);
            }
        }
    }

    private void initViews() {
        TitleBarHolder titleBarHolder = TitleBarHolder.of(binding.getRoot());
        titleBarHolder.title.setVisibility(View.INVISIBLE); // 默认empty
        titleBarHolder.leftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithSlide();
            }
        });

        // Only flips the selected state of radioImage. Nothing else in this file reads it.
        binding.radioImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean selected = binding.radioImage.isSelected();
                binding.radioImage.setSelected(!selected);
            }
        });

        binding.operateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processSelection();
            }
        });

        // The gallery appears only for two or more paths. batchLayout is hidden in both branches.
        if (paths.size() > 1) {
            // 批量
            binding.galleryLayout.setVisibility(View.VISIBLE);
            binding.batchLayout.setVisibility(View.GONE);
        } else {
            // 单个
            binding.galleryLayout.setVisibility(View.GONE);
            binding.batchLayout.setVisibility(View.GONE);
        }

        binding.saveText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's tag holds the path to save. While the tag is null, a click does
                // nothing.
                final String path = v.getTag() == null ? null : (String) v.getTag();

                if (path != null) {
                    // VIP is checked first. A logged-in non-VIP user is sent to MemberActivity,
                    // and anyone not logged in goes to the login screen.
                    if (VipManager.getInstance().isValid()) {
                        saveAndOpen(v, path);
                    } else if (LoginManager.getInstance().isLoggedIn()) {
                        Intent intent = new Intent(activity, MemberActivity.class);
                        startActivityWithSlide(intent);
                    } else {
                        Intent intent = new Intent(activity, AccountLoginActivity.class);
                        startActivityWithSlide(intent);
                    }
                }
            }
        });

    }

    private void saveAndOpen(View view, String path) {
        // R.id.tag_data caches the destination of an earlier successful save on this button. Later
        // clicks then reopen the preview without copying the file again.
        Object data = view.getTag(R.id.tag_data);
        if (data != null) {
            showPreview(activity, (String) data);
        } else {
            ThreadPool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    // Runs on a pool thread. It returns the copied file's path, or null when the
                    // copy did not happen.
                    String destPath = FileUtil.saveFileToStorage(path, FileUtil.MODULE_REDACT);
                    Log.d(TAG, "saveFileToStorage destPath: " + destPath);

                    // Only a file that really exists is scanned into the media store and recorded
                    // on the button.
                    if (destPath != null && new File(destPath).exists()) {
                        MediaStoreUtil.scanFiles(activity, new String[]{destPath}, false);

                        // The view tag and the popup are touched back on the main handler.
                        MainHandler.getMainHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                view.setTag(R.id.tag_data, destPath);
                                showPreview(activity, destPath);
                            }
                        });
                    } else {
                        // On failure the tag stays unset, so the next click tries the copy again.
                        ToastUtils.showToast(activity, R.string.redact_save_fail);
                    }

                }
            });
        }
    }

    private void showPreview(Activity activity, final String path) {
        // Configured once: anchored at the bottom of contentLayout, with no dimming, no animations
        // and an empty dismiss listener.
        if (dialog == null) {
            dialog = new SavedPopup(activity);
            dialog.anchorView(binding.contentLayout)
                    .offset(0, 0)
                    .dimEnabled(false)
                    .gravity(Gravity.BOTTOM)
                    .showAnim(null)
                    .dismissAnim(null);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });
        }
        // Each show replaces the popup's list with just this one path.
        dialog.setFilePaths(Arrays.asList(new String[]{path}));
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        finishWithSlide();
    }

    private void processSelection() {
        ArrayList<WaterMarkModel> models = new ArrayList<>();
        CropInfoCache.CropInfo cropInfo = null;
        // Only paths whose cache entry has a cropRect and at least one view become jobs; the rest
        // are skipped. cropInfo ends up holding the last matching entry, which matters only in the
        // single-image case.
        for (String path : paths) {
            CropInfoCache.CropInfo info = CropInfoCache.getInstance().get(path);
            if (info != null && info.cropRect != null && info.views.size() > 0) {
                String outPath = presenter.getMarkPath(path);
                WaterMarkModel model = new WaterMarkModel();
                model.setFileType(1);
                model.setPath(path);
                model.setOutputPath(outPath);

                // Uses the entry's scaled rects as the regions for this job.
                model.setRects(info.getScaledRects());

                models.add(model);
                cropInfo = info;
            }
        }

        // Example: one path with one marked job runs in place. Three paths with one marked job
        // open the batch screen. Zero jobs do nothing.
        if (models.size() == 1) {
            if (paths.size() == 1) {
                startWatermark(cropInfo, models);
            } else {
                openBatchActivity(models);
            }
        } else if (models.size() > 1) {
            openBatchActivity(models);
        }
    }

    /**
     * 单张
     */
    private void startWatermark(final CropInfoCache.CropInfo cropInfo, ArrayList<WaterMarkModel> models) {
        // Tells the presenter a run is starting, with no output path yet, before the encode
        // begins.
        presenter.onRedactFinished(true, false, null);
        // 不显示原位置矩形框
        binding.cropImage.setShowRedact(false);

        // Each finished frame reports a state. State 1 passes outPath to the presenter and loads
        // it with cropInfo. Any other state reports failure and shows the redact frames again.
        WaterMarkManager.getInstance().startWatermark(models, new EncodeCallback() {
            @Override
            public void onProgress(float progress, WaterMarkModel model) {
                // Progress is only logged and does not drive the UI.
                Log.d(TAG, "progressNotify progress:" + progress
                        + ",outPath:" + model.getOutputPath() + ",srcPath:" + model.getPath());
            }

            @Override
            public void onFrameEncoded(int finishedCount, WaterMarkModel model, int state) {
                Log.d(TAG, "notifyFinished finishedCount:" + finishedCount
                        + ",outPath:" + model.getOutputPath() + ",srcPath:" + model.getPath()
                        + ",state:" + state);

                String outPath = model.getOutputPath();
                if (state == 1) {
                    presenter.onRedactFinished(false, true, outPath);
                    presenter.loadOriginalImage(outPath, cropInfo);
                } else {
                    presenter.onRedactFinished(false, false, outPath);
                    binding.cropImage.setShowRedact(true);
                }
            }
        });
    }

    /**
     * 批量
     */
    private void openBatchActivity(ArrayList<WaterMarkModel> models) {
        Intent intent = new Intent(activity, PhotoBatchActivity.class);
        // PhotoBatchActivity reads the same "key_data" and "key_action" keys in its readIntent.
        intent.putParcelableArrayListExtra("key_data", models);
        intent.putExtra("key_action", 0);
        startActivityWithSlide(intent);
    }
}
