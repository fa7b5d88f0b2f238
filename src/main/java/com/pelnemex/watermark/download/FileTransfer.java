/*
 * Declares Callback, the notifications DownloadTask posts to the main thread for start, progress,
 * cancel, error, completion and active state.
 */
package com.pelnemex.watermark.download;

import com.melvovan.odbc.model.FileBase;

public class FileTransfer<T extends FileBase> {

    //回调
    public interface Callback {

        void onStart();// 通知任务开始

        void onProgress(long finished, long total, long speed);// 任务完成多少

        void onCancelled();// 通知任务已经取消

        void onError();// 通知任务发生错误

        void onFinished(int successNum);// 通知任务彻底结束, 存入本地的成功条数

        void onStateChanged(boolean isActive);// 通知状态变化isActive表示是否处于传输状态, false表示结束

    }
}
