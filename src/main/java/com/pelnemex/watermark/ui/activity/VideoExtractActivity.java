/*
 * Turns a pasted share link into a downloadable video. The extract button takes the first web URL
 * in the text box and sends it to ExtractApi. A reply with status 1 and data shows a MediaPlayer
 * preview on the SurfaceView and stores the video address in videoUrl. The save button then
 * downloads that address through DownloadLogic for VIP users, and sends other users to membership
 * or login. mediaPlayer, videoReady and savedPosition are shared by the extract request, the tap
 * handlers and the pause and resume callbacks; videoReady must be true before any tap handler
 * touches the player.
 */
package com.pelnemex.watermark.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelnemex.account.ui.activity.AccountLoginActivity;
import com.pelnemex.common.MainHandler;
import com.pelnemex.common.thread.ThreadPool;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.download.DownloadLogic;
import com.pelnemex.watermark.download.FileTransfer;
import com.pelnemex.watermark.download.NodeBean;
import com.pelnemex.watermark.account.LoginManager;
import com.pelnemex.watermark.account.VipManager;
import com.pelnemex.watermark.bean.ExtractResponse;
import com.pelnemex.watermark.databinding.VideoExtractBaseBinding;
import com.pelnemex.watermark.api.ExtractApi;
import com.pelnemex.watermark.util.ClipboardUtil;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import okhttp3.Call;

public class VideoExtractActivity extends CommonActivity {
    private VideoExtractBaseBinding binding;
    private Activity activity;
    private String inputUrl = "";
    private String videoUrl = "";
    private MediaPlayer mediaPlayer;
    private boolean videoReady;
    private SurfaceHolder surfaceHolder;
    private int savedPosition;
    private DownloadLogic batchDownloader;
    /**
     * Drives the download overlay: onStart shows it at 0%, onProgress updates the text and bar,
     * and onError or onFinished show a message, then hide the overlay after 1000 ms. Pause and
     * cancel events change nothing on screen.
     */
    private FileTransfer.Callback downloadListener = new FileTransfer.Callback() {
        @Override
        public void onStart() {
            binding.downloadLayout.setVisibility(View.VISIBLE);
            binding.downloadProgressBar.setVisibility(View.VISIBLE);
            binding.downloadProgressText.setText("0%");
            binding.downloadProgressBar.setProgress(0);
        }

        @Override
        public void onError() {
            binding.downloadProgressText.setText(R.string.download_video_fail);
            binding.downloadProgressBar.setVisibility(View.GONE);
            MainHandler.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    binding.downloadLayout.setVisibility(View.GONE);
                }
            }, 1000);
        }

        @Override
        public void onProgress(long downloadSize, long totalSize, long speed) {
            // Float arithmetic turns a byte count into a whole percent, for example 250 of 1000
            // gives 25.0F, which becomes 25 and the text "25%".
            int progress = (int) (downloadSize * 100.0F / totalSize);
            String progressText = progress + "%";
            binding.downloadProgressText.setText(progressText);
            binding.downloadProgressBar.setProgress(progress);
        }

        @Override
        public void onFinished(int status) {
            binding.downloadProgressText.setText(R.string.download_video_finish);
            binding.downloadProgressBar.setVisibility(View.GONE);
            MainHandler.getMainHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    binding.downloadLayout.setVisibility(View.GONE);
                }
            }, 1000);
        }

        @Override
        public void onStateChanged(boolean isPause) {

        }

        @Override
        public void onCancelled() {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_extract_video);
        activity = this;
        initViews();
    }


    private void initViews() {
        binding.titleLayout.titleText.setText(getResources().getString(R.string.video_extract));

        binding.extractButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(binding.urlEditText.getText().toString().trim())) {
                    String text = binding.urlEditText.getText().toString().trim();
                    Matcher matcher = Patterns.WEB_URL.matcher(text);
                    if (matcher.find()) {
                        inputUrl = matcher.group();
                        binding.urlEditText.setText(inputUrl);
                    }
                    requestExtract();
                }
            }
        });


        // Keeps the latest holder so that a player created later in prepareVideo can draw on it. A
        // player that already exists is attached again whenever the surface is created or changed.
        binding.surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(surfaceHolder);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                surfaceHolder = holder;
                if (mediaPlayer != null) {
                    mediaPlayer.setDisplay(surfaceHolder);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
        binding.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // videoReady is true only after onPrepared, so these two checks never call a
                // player that is null or not yet prepared.
                if (videoReady && !mediaPlayer.isPlaying()) {
                    binding.playButton.setVisibility(View.GONE);
                    mediaPlayer.start();
                }
            }
        });
        binding.surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoReady && mediaPlayer.isPlaying()) {
                    binding.playButton.setVisibility(View.VISIBLE);
                    mediaPlayer.pause();
                }
            }
        });
        // videoUrl is filled only by a successful extract reply, and the save button is visible
        // only after showVideo. VIP users download at once; everyone else opens MemberActivity if
        // logged in, or AccountLoginActivity if not.
        binding.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = appendMp4Suffix(videoUrl);
                if (!TextUtils.isEmpty(url)) {
                    //检测到vip，开始下载
                    if (VipManager.getInstance().isValid()) {
                        startDownload(url);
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
        // An empty click listener makes the overlay clickable, so taps on it are consumed instead
        // of reaching the controls beneath it.
        binding.downloadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        binding.titleLayout.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        binding.urlEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(s.toString())) {
                    binding.clearButton.setVisibility(View.VISIBLE);
                } else {
                    binding.clearButton.setVisibility(View.GONE);
                }
            }
        });
        binding.clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.urlEditText.setText("");
            }
        });
    }



    /**
     * NodeBean judges the address; when it does not report a video, ".mp4" is appended, for
     * example "host/play/abc" becomes "host/play/abc.mp4", so the download gets a video suffix.
     */
    private String appendMp4Suffix(String url) {
        NodeBean node = new NodeBean(url);
        if (!node.isVideo()) {
            url += ".mp4";
        }
        return url;
    }


    /**
     * Wraps the single address in a one-item list for DownloadLogic and keeps the downloader in
     * batchDownloader. The download itself runs on the default thread pool, and progress reaches
     * the screen only through downloadListener.
     */
    private void startDownload(String url) {
        final NodeBean node = new NodeBean(url);
        final List<NodeBean> list = new ArrayList<>();
        list.add(node);
        batchDownloader = new DownloadLogic(activity, downloadListener, list);
        ThreadPool.getDefaultPool().execute(new Runnable() {
            @Override
            public void run() {
                batchDownloader.download(list, true);
            }
        });
    }

    /**
     * The loading layout is shown before the request and replaced by either the video layout or
     * the error layout when the reply comes back.
     */
    private void requestExtract() {
        // Clears videoReady before releasing the player, so the play button and surface taps never
        // touch a released or null player. The position saved for the old video is dropped too.
        videoReady = false;
        savedPosition = 0;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        showLoadingState();

        ExtractApi.extract(inputUrl, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                showErrorState();
            }

            @Override
            public void onResponse(String response, int id) {
                Log.e("response:", response);
                ExtractResponse extractResponse;
                try {
                    extractResponse = new Gson().fromJson(response, ExtractResponse.class);
                } catch (JsonSyntaxException e) {
                    // A body that is not JSON, such as an HTML error page, counts as no reply.
                    extractResponse = null;
                }
                // A reply counts as usable only when it parsed, its status equals 1 and its data
                // block is present; every other case shows the error layout.
                if (extractResponse == null || extractResponse.getStatus() != 1 || extractResponse.getData() == null) {
                    showErrorState();
                    return;
                }
                // The preview starts from the data block's own video_url, and videoUrl is copied
                // from the same field for the save button.
                showVideo(extractResponse.getData());
                videoUrl = String.valueOf(extractResponse.getData().getVideo_url());

            }
        });
    }

    /**
     * Hides the error and loading layouts and shows the preview and save button before the player
     * is built, so the video layout has its size when onPrepared reads it.
     */
    private void showVideo(ExtractResponse.DataBean dataBean) {
        binding.errorLayout.setVisibility(View.GONE);
        binding.loadingLayout.setVisibility(View.GONE);
        binding.videoLayout.setVisibility(View.VISIBLE);
        binding.saveButton.setVisibility(View.VISIBLE);
        prepareVideo(dataBean);

    }


    /**
     * Any old player is released first, so at most one player exists. surfaceHolder may still be
     * null here; surfaceCreated attaches the player once the surface exists.
     */
    private void prepareVideo(ExtractResponse.DataBean dataBean) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDisplay(surfaceHolder);

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    Log.e("onPrepared", "缓冲完成");
                    int videoWidth = player.getVideoWidth();
                    int videoHeight = player.getVideoHeight();
                    //调整视频大小
                    int viewWidth = binding.videoLayout.getWidth();
                    int viewHeight = binding.videoLayout.getHeight();
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) binding.surfaceView.getLayoutParams();
                    // Cross-multiplying compares aspect ratios without division. With a 1080x1080
                    // layout and a 1920x1080 video, 1920*1080 is greater than 1080*1080, so the
                    // height becomes 1080*1080/1920 = 607 and the width stays as it was. A taller
                    // video shrinks the width instead, and equal ratios fill the layout height.
                    if (videoWidth * viewHeight > viewWidth * videoHeight) {
                        layoutParams.height = viewWidth * videoHeight / videoWidth;
                    } else if (videoWidth * viewHeight < viewWidth * videoHeight) {
                        layoutParams.width = videoWidth * viewHeight / videoHeight;
                    } else {
                        layoutParams.height = viewHeight;
                    }
                    binding.surfaceView.setLayoutParams(layoutParams);
                    // videoReady is set only here, which arms the play and pause taps and the
                    // pause and resume position handling.
                    videoReady = true;
                    binding.playButton.setVisibility(View.VISIBLE);
                    mediaPlayer.seekTo(1);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // At the end the video returns to 0 and stays paused, and the play button
                    // comes back, so one tap replays it.
                    mediaPlayer.seekTo(0);
                    mediaPlayer.pause();
                    binding.playButton.setVisibility(View.VISIBLE);
                }
            });
            mediaPlayer.setDataSource(VideoExtractActivity.this, Uri.parse(dataBean.getVideo_url()));
            // prepareAsync returns at once; onPrepared runs when buffering is done.
            mediaPlayer.prepareAsync();

        } catch (IOException e) {
            e.printStackTrace();
            // A video address the player cannot open shows the error layout, not a player that
            // never prepares.
            showErrorState();
        }
    }

    private void showLoadingState() {
        binding.errorLayout.setVisibility(View.GONE);
        binding.loadingLayout.setVisibility(View.VISIBLE);
        binding.videoLayout.setVisibility(View.GONE);
        binding.saveButton.setVisibility(View.GONE);
    }

    private void showErrorState() {
        binding.errorLayout.setVisibility(View.VISIBLE);
        binding.loadingLayout.setVisibility(View.GONE);
        binding.videoLayout.setVisibility(View.GONE);
        binding.saveButton.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        // The clipboard is read in a posted runnable, after the current resume work. The first web
        // URL it holds replaces the box text, which also triggers the clear-button watcher.
        binding.urlEditText.requestFocus();
        if (mediaPlayer != null && videoReady) {
            // Restores the position that onPause saved, playing or paused by the user.
            mediaPlayer.seekTo(savedPosition);
        }
        binding.urlEditText.post(new Runnable() {
            @Override
            public void run() {
                String text = ClipboardUtil.getText();
                Matcher matcher = Patterns.WEB_URL.matcher(text);
                if (matcher.find()) {
                    binding.urlEditText.setText(matcher.group());
                }
            }
        });
        //延迟获取vip
        MainHandler.getMainHandler().postDelayed(vipRefresher, 300);
        // VIP status is checked again at 300, 600 and 1000 ms after resume, so a status that
        // changes during that second still updates the save button.
        MainHandler.getMainHandler().postDelayed(vipRefresher, 600);
        MainHandler.getMainHandler().postDelayed(vipRefresher, 1000);
        super.onResume();
    }

    /**
     * Shows the VIP save text and background when VipManager reports a valid membership, and the
     * non-VIP pair otherwise.
     */
    Runnable vipRefresher = new Runnable() {
        @Override
        public void run() {
            if (VipManager.getInstance().isValid()) {
                binding.saveButton.setText(R.string.redact_save_vip);
                binding.saveButton.setBackgroundResource(R.drawable.vip_normal_save_bg);
            } else {
                binding.saveButton.setText(R.string.redact_save_no_vip);
                binding.saveButton.setBackgroundResource(R.drawable.vip_save_bg);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Releases the player so that it does not outlive the activity.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (mediaPlayer != null && videoReady) {
            // Saves the position of a ready player, playing or paused, for onResume.
            savedPosition = mediaPlayer.getCurrentPosition();
        }
        // The position was read above before pausing, so onResume seeks back to where the video
        // stood.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            // Pauses and shows the play button so resuming needs a tap.
            mediaPlayer.pause();
            binding.playButton.setVisibility(View.VISIBLE);
        }
        super.onPause();
    }
}
