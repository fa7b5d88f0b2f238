/*
 * Runs a user-started batch download. download checks connectivity and whether a task is running,
 * and asks for confirmation off Wi-Fi when the caller wants that. It then hands the list to a
 * DownloadTask on the shared thread pool. The task gets the same BooleanState that isBusy reads
 * and the caller's callback, which also receives onCancelled when the user cancels the dialog.
 */
package com.pelnemex.watermark.download;

import android.app.Activity;

import com.pelnemex.common.MainHandler;
import com.pelnemex.common.logger.AppLogger;
import com.pelnemex.common.network.NetworkUtils;
import com.pelnemex.common.state.BooleanState;
import com.pelnemex.common.thread.ThreadPool;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.ui.dialog.ConfirmDialog;
import com.pelnemex.common.toast.ToastUtils;

import java.util.List;

public class DownloadLogic {
    private String TAG = "DownloadLogic";
    private Activity activity;
    private ConfirmDialog dialog;
    private List<NodeBean> fileList;
    /**
     * Passed to each DownloadTask; this class only reads it, so isBusy depends on the task setting
     * and clearing it.
     */
    private BooleanState busyState = new BooleanState(false);
    private FileTransfer.Callback callback;
    private DownloadTask downloadTask;


    /**
     * The list given here is kept only until download replaces it; the dialog is built once for
     * this activity.
     */
    public DownloadLogic(Activity context,FileTransfer.Callback callback
                         , List<NodeBean> fileList) {
        this.activity = context;
        this.fileList=fileList;
        this.callback = callback;
        initDialog();
    }



    public boolean isBusy() {
        return busyState.get();
    }

    /**
     * Without a connection a toast is shown and the call returns with no callback. A call while
     * busy is dropped silently and keeps the old list.
     */
    public void download(List<NodeBean> fileList,boolean confirmOffWifi) {
        if (!NetworkUtils.isConnected(activity)) {
            ToastUtils.show(activity, R.string.current_no_net);
            AppLogger.log("download mv :" + activity.getString(R.string.current_no_net));
            return;
        }

        if (isBusy()) return;

        this.fileList = fileList;

        // With confirmOffWifi set and no Wi-Fi, the dialog asks first. Confirming calls download
        // with confirmOffWifi false, which skips the dialog and starts the task.
        if ( confirmOffWifi && NetworkUtils.getNetType(activity) != NetworkUtils.TYPE_WIFI) {
            // Posted to the main thread so download may be called from any thread; the method
            // returns before the dialog appears.
            MainHandler.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
        } else {
            startDownload(this.fileList);
        }
    }

    private void initDialog() {
        dialog = new ConfirmDialog(activity, new ConfirmDialog.Listener() {
            @Override
            public void onConfirm() {
                // Re-enters download with the stored list, so the network and busy checks run
                // again before starting.
                download(fileList,false);
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onCancelled();
                }
            }
        }).setMessage(activity.getString(R.string.download_continue))
                .setConfirmText(activity.getString(R.string.account_sure))
                .setCancelText(activity.getString(R.string.account_cancel));

    }

    private void startDownload(List<NodeBean> fileList) {

        // The only caller passes this.fileList, so checking the field checks the argument; an
        // empty list is logged and neither a task nor a callback follows.
        if (this.fileList == null || this.fileList.size() == 0) {
            AppLogger.log("download mv : fileList is empty");
            return;
        }

        downloadTask=new DownloadTask(activity.getApplicationContext(), fileList, 0, true, busyState, callback);

        execute(downloadTask);
    }

    private void execute(Runnable task) {
        // Returns at once; the task runs on a pool thread.
        ThreadPool.getInstance().execute(task);
    }

}
