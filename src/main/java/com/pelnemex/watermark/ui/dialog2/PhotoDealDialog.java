/*
 * Runs a modal progress dialog for photo processing. The constructor inflates the layout, sets up
 * a circular progress bar that runs from 0 to 100, and then locks the window behaviour;
 * onCreateView hands back that prebuilt view. Callers use updateProgress on the main thread, or
 * postProgress from any thread, which forwards to updateProgress through the main handler. Outside
 * touches and cancellation are turned off, so the owner has to dismiss the dialog when the work
 * ends.
 */
package com.pelnemex.watermark.ui.dialog2;

import android.app.Activity;
import android.view.View;

import butterknife.ButterKnife;

import com.pelnemex.common.MainHandler;
import com.pelnemex.watermark.R;
import com.pelnemex.watermark.ui.util.DensityUtil;
import com.pelnemex.watermark.ui.widget.RateTextCircularProgressBar;
import com.flyco.animation.BounceEnter.BounceEnter;
import com.flyco.animation.ZoomExit.ZoomInExit;
import com.flyco.dialog.widget.base.BaseDialog;

public class PhotoDealDialog extends BaseDialog<PhotoDealDialog> {

    private View contentView;
    private RateTextCircularProgressBar progressBar;

    public PhotoDealDialog(Activity context) {
        super(context);
        initViews();
        setupWindow();
    }

    /**
     * Blocks both outside-touch and cancel dismissal, and asks the base dialog for a 0.68 width
     * scale with a bounce entrance and zoom exit.
     */
    private void setupWindow() {
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        widthScale(0.68f).showAnim(new BounceEnter()).dismissAnim(new ZoomInExit());
    }

    private void initViews() {
        contentView = View.inflate(mContext, R.layout.dialog_photo_deal, null);
        int color = mContext.getResources().getColor(R.color.dominantColor);
        this.progressBar = ButterKnife.findById(this.contentView, R.id.pb_progress);
        this.progressBar.getCircularProgressBar().setCircleWidth(DensityUtil.dpToPx(this.mContext, 2.5f));
        this.progressBar.setTextSize(17.0f);
        this.progressBar.setTextColor(color);
        this.progressBar.setMax(100);
        this.progressBar.setProgress(0, false);
        this.progressBar.setCircularColor(color);
    }

    @Override
    public View onCreateView() {
        // Returns the view built in the constructor, so progressBar is bound as soon as the
        // constructor returns.
        return contentView;
    }

    @Override
    public void setUiBeforShow() {
        getWindow().setDimAmount(0.25f);
    }

    /**
     * Zero is applied without animation, so resetting for a new job jumps straight back to empty;
     * any other value animates. Must run on the main thread.
     */
    public void updateProgress(int progress) {
        if (progress == 0) {
            progressBar.setProgress(progress, false);
        } else {
            progressBar.setProgress(progress, true);
        }
    }

    /**
     * Posting to the main handler lets worker threads report progress; the final int is captured
     * by the Runnable.
     */
    public void postProgress(final int progress) {
        MainHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                updateProgress(progress);
            }
        });
    }
}
