/*
 * Downloads a list of media items to local folders one after another and reports to a
 * FileTransfer.Callback on the main thread. run posts start and active-state notices, then
 * transferFiles walks the items. For each item it resolves a URL and a target file, and
 * downloadWithRetries makes up to three attempts through downloadFileStream. That method streams
 * the HTTP body into a RandomAccessFile or, when the path is not directly writable, into a stream
 * from DocumentFileUtil. A shared cancel signal, checked after every chunk, ends the whole run
 * with onCancelled; otherwise the run ends with onError or onFinished.
 */
package com.pelnemex.watermark.download;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.pelnemex.common.logger.AppLogger;
import com.pelnemex.common.storage.DocumentFileUtil;
import com.pelnemex.common.storage.StorageUtil;
import com.pelnemex.common.toast.ToastUtils;
import com.pelnemex.watermark.GlobalApplication;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.util.FileUtil;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.List;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 将多个文件下载到本地
 */
public class DownloadTask implements Runnable {

    private Context context;
    private List<? extends NodeBean> items; // 要转存到本地的文件
    private int count;
    private com.pelnemex.common.task.CancelSign cancelSignal; // 取消下载的信号
    private FileTransfer.Callback callback; // 回调

    private String logTag = "Copy2LocalTask";
    private boolean keepExisting;
    private final int maxRetryCount = 1000;
    /**
     * Bytes received for the current item. It is reset at the start of each item and added to by
     * every attempt, so the progress reported for an item keeps growing across retries.
     */
    private com.pelnemex.common.task.SizeCounter itemReceivedSize = new com.pelnemex.common.task.SizeCounter();

    public DownloadTask(Context context, List<? extends NodeBean> items, int count, boolean keepExisting, com.pelnemex.common.task.CancelSign cancelSignal, FileTransfer.Callback callback) {
        this.context = context;
        this.items = items;
        this.count = count;
        this.keepExisting = keepExisting;
        this.cancelSignal = cancelSignal;
        this.callback = callback;
    }

    /**
     * The notify methods only post messages. The handler below maps each message code to one
     * callback method, so callbacks run on the main thread whichever thread does the download.
     */
    private void notifyStarted() {
        handler.sendEmptyMessage(0);
    }

    private void notifyStateChanged(boolean starting) {
        Message message = handler.obtainMessage();
        message.what = 2;
        message.obj = starting;
        handler.sendMessage(message);
    }

    private void notifyError() {
        handler.sendEmptyMessage(4);
    }

    private void notifyCancelled() {
        handler.sendEmptyMessage(6);
    }

    /**
     * Progress travels as a three-element long array in the message bundle, in this order: bytes
     * received for the item, total size, speed.
     */
    private void notifyProgress(long totalFinished, long totalFileSize, long speed) {
        Message message = handler.obtainMessage(8);

        Bundle bundle = new Bundle();
        bundle.putLongArray("data", new long[]{totalFinished, totalFileSize, speed});

        message.what = 8;
        message.setData(bundle);
        handler.sendMessage(message);
    }

    private void notifySuccessCount(int successCount) {
        Message message = handler.obtainMessage();
        message.what = 10;
        message.obj = successCount;
        handler.sendMessage(message);
    }

    private Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Codes: 0 is onStart, 2 is onStateChanged with the Boolean in obj, 4 is onError, 6 is
            // onCancelled, 8 is onProgress from the bundle array, and 10 is onFinished with the
            // Integer count in obj. A new code needs both a sender and a case here, or its message
            // is ignored.
            switch (msg.what) {

                case 0:
                    callback.onStart();
                    break;

                case 2:
                    callback.onStateChanged((Boolean) msg.obj);
                    break;

                case 4:
                    callback.onError();
                    break;

                case 6:
                    callback.onCancelled();
                    break;

                case 8:
                    long[] data = msg.getData().getLongArray("data");
                    callback.onProgress(data[0], data[1], data[2]);
                    break;

                case 10:
                    callback.onFinished((int) msg.obj);
                    break;
            }
        }
    };

    @Override
    public void run() {
        // Start and active state are posted before any network work. The handler delivers messages
        // in the order sent, so the callback sees both before the first progress message.
        this.notifyStarted();
        this.notifyStateChanged(true);
        this.transferFiles();
    }

    private void transferFiles() {

        // 初始化相关参数
        int allFileNum = items.size();
        int failureCount = 0;

        // 遍历所有要转存到本机的文件
        for (int i = 0; i < allFileNum; ++i) {
            itemReceivedSize.set(0);

            //cancel the transfer
            if (this.cancelSignal.isCancelled()) {
                AppLogger.debug(this.logTag, "the Cancel Sign is on!");
                this.notifyCancelled();
                return;
            }

            NodeBean fileBase = items.get(i);
            // Null or invalid entries are skipped without counting as failures.
            if (null == fileBase || fileBase.isInvalid()) {
                AppLogger.debug(this.logTag, i + "th is empty");
                continue;
            }

            try {

                AppLogger.debug(this.logTag, i + "th / " + allFileNum + " start to transferFile");

                if (!this.downloadWithRetries(fileBase)) {
                    failureCount++;
                }
                // Checked again after the download so that a cancel during the last attempt ends
                // the run with onCancelled, with no final error or success notice.
                if (cancelSignal.isCancelled()) {
                    this.notifyCancelled();
                    return;
                }

            } catch (Exception e) {
                // Exceptions that escape a download, such as from resolving the target file, count
                // as a failure, and the loop moves on to the next item.
                ++failureCount;
                AppLogger.error(e, e.toString());
            }

        }
        // A single failure turns the whole result into onError. Otherwise the count sent is
        // allFileNum minus zero, so skipped null or invalid entries are included: three items with
        // one null give onFinished(3).
        if (failureCount != 0) {
            this.notifyError();
        } else {
            this.notifySuccessCount(allFileNum - failureCount);
        }
    }

    /**
     * Chooses the link by media type in a fixed order: image, video, audio, then the source URL
     * for everything else. An item that reports more than one type takes the first match.
     */
    public String resolveUrl(NodeBean t) {
        if (t.isImage()) {
            return t.getUrl();
        } else if (t.isVideo()) {
            return t.getOriginalUrl();
        } else if (t.isAudio()) {
            return t.getLink();
        } else {
            return t.getSourceUrl();
        }
    }

    /**
     * Puts each type in its own FileUtil folder, creating the folder first. Documents and anything
     * unrecognised both go to documentDir, and the file name comes from the item unchanged.
     */
    public File targetFileFor(NodeBean t) {
        File file;
        if (t.isImage()) {
            FileUtil.ensureDir(FileUtil.imageDir);
            file = new File(FileUtil.imageDir, t.getFileName());
        } else if (t.isVideo()) {
            FileUtil.ensureDir(FileUtil.videoDir);
            file = new File(FileUtil.videoDir, t.getFileName());
        } else if (t.isAudio()) {
            FileUtil.ensureDir(FileUtil.audioDir);
            file = new File(FileUtil.audioDir, t.getFileName());
        } else if (t.isDocument()) {
            FileUtil.ensureDir(FileUtil.documentDir);
            file = new File(FileUtil.documentDir, t.getFileName());
        } else {
            FileUtil.ensureDir(FileUtil.documentDir);
            file = new File(FileUtil.documentDir, t.getFileName());
        }

        return file;
    }

    /**
     * 传输连续失败3次，就停掉
     *
     * @param fileBase 将要转存的文件
     * @return boolean
     */
    private boolean downloadWithRetries(NodeBean fileBase) {

        boolean result;

        // An empty link fails the item at once, with no attempt made and no file created.
        String link = this.resolveUrl(fileBase);
        if (TextUtils.isEmpty(link)) {
            AppLogger.debug(this.logTag, " the file url is empty");
            return false;
        }

        File saveFile = this.targetFileFor(fileBase);

        // 检查本地文件是否已存在，如果存在就重命名
        if (saveFile.exists()) {
            AppLogger.debug(this.logTag, "saveFile exists");
            // An existing file is never overwritten: StorageUtil supplies a different path, and
            // that path is used for all three attempts.
            saveFile = new File(StorageUtil.getUniquePath(saveFile));
        } else {
            AppLogger.debug(this.logTag, "saveFile not exists");
        }

        // Shared by the three attempts below. It records the bytes already written so that a later
        // attempt on the RandomAccessFile path can resume after them.
        com.pelnemex.common.task.SizeCounter writtenSize = new com.pelnemex.common.task.SizeCounter();

        // 获取输入流并保存下来，最多尝试3次
        //第一次尝试
        result = this.downloadFileStream(link, saveFile, writtenSize);
        AppLogger.debug(this.logTag, "transferFileNew firstTime " + result);
        if (result) {
            return true;
        }
        //第二次尝试
        result = this.downloadFileStream(link, saveFile, writtenSize);
        AppLogger.debug(this.logTag, "transferFileNew secondTime " + result);
        if (result) {
            return true;
        }
        //第3次尝试
        result = this.downloadFileStream(link, saveFile, writtenSize);
        AppLogger.debug(this.logTag, "transferFileNew lastTime " + result);
        if (result) {
            return true;
        }

        // After the third failure the partly written file is removed, so a failed item leaves no
        // file behind.
        deleteFile(saveFile);
        return false;
    }

    private boolean downloadFileStream(String link, File saveFile, com.pelnemex.common.task.SizeCounter writtenSize) {

        boolean result = false;

        InputStream inputStream = null;
        RandomAccessFile saveAccessFile = null;
        OutputStream outputStream = null;

        // Once cancelled, every remaining attempt returns false at once, without sending a
        // request.
        if (this.cancelSignal.isCancelled()) {
            AppLogger.debug(this.logTag, "downloadFileStream CancelSign is on");
            return false;
        }

        try {
            //get total size of the file
            Response response = OkHttpUtils.get().url(link).build()
                    .writeTimeOut(20000)
                    .readTimeOut(20000)
                    .execute();
            // An error status (not found, server error) carries an error page, not the file, so
            // the attempt fails instead of saving that page.
            if (!response.isSuccessful()) {
                response.close();
                return false;
            }
            ResponseBody responseBody = response.body();
            // OkHttp reports -1 when the server sends no length. That disables the resume step
            // below, because the written count must not exceed the total.
            long totalSize = responseBody.contentLength();
            inputStream = new BufferedInputStream(responseBody.byteStream());

            AppLogger.debug(this.logTag, "downloadFileStream saveFile = " + saveFile.getAbsolutePath());
            AppLogger.debug(this.logTag, "downloadFileStream totalSize = " + totalSize);

            // Directly writable paths use a RandomAccessFile opened in rwd mode, which writes
            // every content update synchronously to the device. Other paths fall back to a stream
            // from DocumentFileUtil.
            if (StorageUtil.canWrite(saveFile.getAbsolutePath())) {
                AppLogger.debug(this.logTag, "File can write ");

                saveAccessFile = new RandomAccessFile(saveFile, "rwd");

                long seek = writtenSize.get();
                // Resume example: with 50,000 bytes written by an earlier attempt and a total of
                // 200,000, the new response body skips its first 50,000 bytes and the file pointer
                // moves to offset 50,000, so the rest lands in place. With nothing written, or a
                // written count above the total, both start at 0.
                if (seek > 0 && seek <= totalSize) {
                    inputStream.skip(seek);
                    saveAccessFile.seek(seek);
                }
                AppLogger.debug(this.logTag, "downloadFileStream finishedSize = " + writtenSize.get());
                AppLogger.debug(this.logTag, "downloadFileStream seek = " + seek);

                result = writeRandomAccess(inputStream, saveAccessFile, totalSize, writtenSize);
            } else {
                AppLogger.debug(this.logTag, "File can not write ");
                // This branch neither skips nor seeks, so each attempt here reads the response
                // from its first byte.
                outputStream = DocumentFileUtil.openOutputStream(context, saveFile);
                result = writeStream(inputStream, outputStream, totalSize, writtenSize);
            }

            // On success the file is passed to the media scanner and a toast shows the saved path.
            if (result) {
                AppLogger.debug(this.logTag, "downloadFileStream success");
                MediaScannerConnection.scanFile(context, new String[]{saveFile.getAbsolutePath()}, null, null);
                String text = String.format(GlobalApplication.getAppContext().getString(R.string.download_video_path), saveFile.getAbsolutePath());
                ToastUtils.show(GlobalApplication.getAppContext(), text);
            }

        } catch (Exception e) {
            result = false;
            AppLogger.error(e, "downloadFileStream ex");
        } finally {
            closeInput(inputStream);
            closeOutput(outputStream);
            closeRandomAccess(saveAccessFile);
        }
        return result;
    }

    private boolean writeRandomAccess(InputStream input, RandomAccessFile output, long totalSize, com.pelnemex.common.task.SizeCounter writtenSize) {
        boolean result;
        int readSize;
        // Reads in chunks of 1024 × 80 = 81,920 bytes, each written at the current file position.
        byte[] data = new byte[1024 * 80]; //单次拿取数据大小

        long startTime = System.currentTimeMillis();
        long receivedSize = 0;
        int speed;

        try {
            while ((readSize = input.read(data)) > 0) {
                output.write(data, 0, readSize);
                writtenSize.add(readSize);
                itemReceivedSize.add(readSize);
                receivedSize += readSize;

                // Speed is the bytes this call has read divided by the time since it started. For
                // example, 163,840 bytes at 2,000 ms gives 81,920 B/s.
                long costMs = System.currentTimeMillis() - startTime;
                if (costMs > 0) {
                    speed = (int) ((receivedSize * 1000) / costMs);
                } else {
                    speed = 0;
                }

                // Cancel is checked after each chunk is written and reported, so a cancel stops
                // the attempt within one chunk and returns false. The remaining attempts then
                // return false too, and downloadWithRetries removes the partial file.
                notifyProgress(itemReceivedSize.get(), totalSize, speed);
                if (cancelSignal.isCancelled()) {
                    AppLogger.debug(this.logTag, "saveStream 1 CancelSign is on");
                    return false;
                }
            }
            result = true;
        } catch (Exception e) {
            result = false;
            AppLogger.error(e, "saveStream 1 ex");
        }

        return result;
    }

    /**
     * Same loop as writeRandomAccess, but into a plain OutputStream, so there is no seek. Speed
     * and progress are computed the same way.
     */
    private boolean writeStream(InputStream input, OutputStream output, long totalSize, com.pelnemex.common.task.SizeCounter writtenSize) {

        boolean result;

        int readSize;
        byte[] data = new byte[1024 * 80]; //单次拿取数据大小

        long startTime = System.currentTimeMillis();
        long receivedSize = 0;
        int speed;

        try {

            while ((readSize = input.read(data)) > 0) {
                output.write(data, 0, readSize);
                writtenSize.add(readSize);
                itemReceivedSize.add(readSize);
                receivedSize += readSize;

                long costMs = System.currentTimeMillis() - startTime;
                if (costMs > 0) {
                    speed = (int) ((receivedSize * 1000) / costMs);
                } else {
                    speed = 0;
                }

                notifyProgress(itemReceivedSize.get(), totalSize, speed);
                if (this.cancelSignal.isCancelled()) {
                    AppLogger.debug(this.logTag, "saveStream 1 CancelSign is on");
                    return false;
                }
            }

            result = true;

        } catch (Exception e) {
            result = false;
            AppLogger.error(e, "saveStream 2 ex");
        }

        return result;
    }

    /**
     * Flushes before closing so that buffered bytes reach the stream. Any exception from either
     * step is ignored.
     */
    private void closeOutput(OutputStream outputStream) {
        if (null != outputStream) {
            try {
                outputStream.flush();
                outputStream.close();
            } catch (Exception e) {
            }
        }
    }

    private void closeInput(InputStream inputStream) {
        if (null != inputStream) {
            try {
                inputStream.close();
            } catch (Exception e) {

            }
        }
    }

    private void closeRandomAccess(RandomAccessFile randomAccessFile) {
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Deletion errors are ignored, so a failed delete leaves the file in place without changing
     * the result.
     */
    private void deleteFile(File file) {
        //delete the fileBase if it can not save the fileBase success
        try {
            if (null != file && file.exists()) {
                file.delete();
            }
        } catch (Exception ignore) {
        }
    }

}
