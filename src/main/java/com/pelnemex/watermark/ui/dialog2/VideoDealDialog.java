/*
 * Runs a progress dialog for batch video processing. Besides a 0–100 circular bar, it shows a
 * label followed by a (cur/total) counter and a cancel action. The constructor builds all views,
 * locks the window behaviour and loads the counter label. Callers then feed progress and counts,
 * usually from worker threads, through methods that hop onto the main handler. Cancel has no
 * built-in behaviour: the owner supplies it with setCancelListener and must also dismiss the
 * dialog, since back and outside touches are disabled.
 */
package com.pelnemex.watermark.ui.dialog2;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.pelnemex.common.MainHandler;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.ui.util.DensityUtil;
import com.pelnemex.watermark.ui.widget.RateTextCircularProgressBar;
import com.flyco.animation.BounceEnter.BounceEnter;
import com.flyco.animation.ZoomExit.ZoomInExit;
import com.flyco.dialog.widget.base.BaseDialog;

public class VideoDealDialog extends BaseDialog<VideoDealDialog> {

    private View contentView;
    private RateTextCircularProgressBar progressBar;
    private TextView dealingText;
    private TextView cancelText;

    /**
     * Resource text placed before the counter in updateDealingText.
     */
    private String dealingLabel;

    public VideoDealDialog(Activity context) {
        super(context);
        initViews();
        setupWindow();

        dealingLabel = context.getString(R.string.batch_dealing);
    }

    private void setupWindow() {
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        widthScale(0.68f).showAnim(new BounceEnter()).dismissAnim(new ZoomInExit());
    }

    private void initViews() {
        contentView = View.inflate(mContext, R.layout.dialog_video_deal, null);
        int color = mContext.getResources().getColor(R.color.dominantColor);
        this.progressBar = ButterKnife.findById(this.contentView, R.id.pb_progress);
        this.progressBar.getCircularProgressBar().setCircleWidth(DensityUtil.dpToPx(this.mContext, 2.5f));
        this.progressBar.setTextSize(17.0f);
        this.progressBar.setTextColor(color);
        this.progressBar.setMax(100);
        this.progressBar.setProgress(0, false);
        this.progressBar.setCircularColor(color);

        dealingText = ButterKnife.findById(contentView, R.id.tv_dealing);
        cancelText = ButterKnife.findById(contentView, R.id.tv_cancel);
    }

    /**
     * Replaces any listener on the cancel text; until this is called, tapping cancel does nothing.
     */
    public void setCancelListener(View.OnClickListener listener){
        cancelText.setOnClickListener(listener);
    }

    @Override
    public View onCreateView() {
        return contentView;
    }

    @Override
    public void setUiBeforShow() {
        getWindow().setDimAmount(0.25f);
    }

    /**
     * The string is built on the calling thread and only setText is posted. Example: total 12 and
     * cur 3 give the label followed by "(3/12)"; note the argument order is total first, then cur.
     */
    public void updateDealingText(int total, int cur) {
        final String text = new StringBuilder(dealingLabel).append("(").append(cur).append("/").append(total).append(")").toString();
        MainHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                dealingText.setText(text);
            }
        });
    }

    /**
     * Every value, zero included, is applied without animation, so each update jumps directly.
     * Call on the main thread, or use postProgress.
     */
    public void setProgress(int progress) {
        if (progress == 0) {
            progressBar.setProgress(progress, false);
        } else {
            progressBar.setProgress(progress, false);
        }
    }

    public void postProgress(final int progress) {
        MainHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                setProgress(progress);
            }
        });
    }
}
