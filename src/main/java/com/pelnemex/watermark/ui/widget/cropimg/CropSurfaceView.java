/*
 * SurfaceView that holds a list of editable boxes and lets the user move, resize, pinch or delete
 * them by touch. The boxes are painted in onDraw after the view's own drawing, not through the
 * surface holder. On a press, the first box whose hitTest code is not 1 is selected and the code
 * is kept. Single-finger moves pass incremental steps to dragEdge, and two-finger moves pass old
 * and new finger spacing to resizeByPinch. The final lift or a cancel clears the selection, may
 * drop the box, and calls the listener.
 */
package com.pelnemex.watermark.ui.widget.cropimg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * 裁剪图片加水印
 */

public class CropSurfaceView extends SurfaceView {
    private String tag = "CropSurfaceView";
    /**
     * Checked and painted in list order, so where boxes overlap the earlier one takes the press.
     * getRectViews exposes this same list, and a delete tap removes from it.
     */
    private List<RectView> rectViews = new ArrayList<>();


    /**
     * Code hitTest gave at the press (32 inside, odd values for edges), reused for every dragEdge
     * call until the gesture ends.
     */
    private int touchEdge;

    /**
     * Box under the current gesture; null between gestures and after a press that hits nothing.
     */
    private RectView selectedRect = null;


    /**
     * Previous finger position, so each single-finger move sends only the step since the last
     * event.
     */
    private float lastX;
    private float lastY;

    /**
     * Where the press began; the delete-tap test compares it with the top-right corner.
     */
    private float downX;
    private float downY;

    /**
     * Previous two-finger positions. They are zeroed at gesture end, so the first pinch frame
     * computes distance1 as 0 and only records the baseline.
     */
    private float pointer0X;
    private float pointer0Y;
    private float pointer1X;
    private float pointer1Y;

    /**
     * Set by setShowRedact(false); while true, dispatchTouchEvent rejects every event.
     */
    private boolean touchDisabled = false;

    /**
     * Set by any two-finger move and cleared only on ACTION_UP or ACTION_CANCEL, so the finger
     * remaining after a pinch cannot drag the box.
     */
    private boolean multiTouch = false;

    private CropSurfaceListener listener;

    /**
     * Called when a press begins and when the gesture ends or is cancelled.
     */
    public interface CropSurfaceListener {
        void onCropStart();

        void onCropEnd();
    }

    public void setListener(CropSurfaceListener listener) {
        this.listener = listener;
    }

    public CropSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A SurfaceView skips onDraw unless told otherwise, and the boxes are drawn there.
        setWillNotDraw(false);
    }

    public CropSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
    }


    public void addRectView(RectView rectView) {
        rectViews.add(rectView);
        invalidate();
    }

    public List<RectView> getRectViews() {
        return rectViews;
    }

    /**
     * Fills the view's own list from the given one; null or empty only clears it. The selection is
     * cleared because it could refer to a removed box.
     */
    public void setRectViews(List<RectView> rectViews) {
        this.rectViews.clear();
        this.selectedRect = null;
        if (rectViews != null && rectViews.size() > 0) {
            this.rectViews.addAll(rectViews);
        }
        invalidate();
    }

    /**
     * Marks every box selected or not, which decides whether its frame is drawn, and disables
     * touch while the frames are hidden.
     */
    public void setShowRedact(boolean showRedact) {
        for (RectView rectView : rectViews) {
            rectView.setSelected(showRedact);
        }
        touchDisabled = !showRedact;
        invalidate();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning false leaves the event unconsumed, so onTouchEvent is never reached.
        if (touchDisabled) {
            return false;
        }
        return super.dispatchTouchEvent(ev);
    }


    /**
     * 触屏事件
     *
     * @param event
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getAction() keeps the pointer index for ACTION_POINTER_DOWN/UP, so those reach default;
        // only the final finger lifting, or a cancel, ends the gesture.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onCropStart();
                }
                Log.i(tag, "down 1.......");
                int edge;
                // Takes the first box whose code is not 1; with no such box, selectedRect stays
                // null from the last gesture end.
                for (RectView rectView : rectViews) {
                    edge = rectView.hitTest(event.getX(), event.getY());
                    Log.i(tag, "down edge=" + edge);

                    // want not move with outside
                    if (edge == 1) {
                        continue;
                    }

                    this.touchEdge = edge;
                    this.selectedRect = rectView;
                    downX = event.getX();
                    downY = event.getY();
                    lastX = downX;
                    lastY = downY;

                    // 32 is the interior away from every edge; edge and corner codes resize.
                    if (edge == 32) {
                        selectedRect.setModifyMode(RectView.ModifyMode.Move);
                    } else {
                        selectedRect.setModifyMode(RectView.ModifyMode.Grow);
                    }

                    break;
                }
                break;
            case MotionEvent.ACTION_UP:
            // A parent taking over the gesture sends a cancel instead of the final lift; it ends
            // the gesture the same way, but never counts as a tap on the delete icon.
            case MotionEvent.ACTION_CANCEL:
                Log.i(tag, "down up.......");
                multiTouch = false;
                if (selectedRect != null) {
                    selectedRect.setModifyMode(RectView.ModifyMode.None);
                    float x = event.getX();
                    float y = event.getY();

                    Rect rect = selectedRect.getRect();
                    // Treated as a tap on the delete icon when the finger lifts (no cancel), the
                    // press started within 25 px of the top-right corner and moved under 50 px per
                    // axis. E.g. corner (300,100), down (310,92), up (330,95) removes the box.
                    if (event.getAction() == MotionEvent.ACTION_UP
                            && Math.abs(downX - rect.right) < 25 && Math.abs(downY - rect.top) < 25
                            && Math.abs(x - downX) < 50 && Math.abs(y - downY) < 50) {
                        getRectViews().remove(selectedRect);
                    }
                }
                // Cleared so the next gesture starts with no box and a zero pinch baseline.
                selectedRect = null;
                pointer0X = 0;
                pointer0Y = 0;
                pointer1X = 0;
                pointer1Y = 0;

                if (listener != null) {
                    listener.onCropEnd();
                }
                invalidate();

                break;
            case MotionEvent.ACTION_MOVE:
                // Two fingers pinch; any other pointer count is treated as a single-finger drag.
                if (event.getPointerCount() == 2) {
                    multiTouch = true;
                    // Nothing was hit at the press. The loop ends with the last listed box
                    // selected and the baseline stored, and nothing is resized this frame; with no
                    // boxes, selectedRect stays null.
                    if (selectedRect == null) {
                        for (RectView rectView : rectViews) {
                            selectedRect = rectView;
                            pointer0X = event.getX(0);
                            pointer0Y = event.getY(0);
                            pointer1X = event.getX(1);
                            pointer1Y = event.getY(1);

                            selectedRect.setModifyMode(RectView.ModifyMode.Grow);
                        }
                    } else {
                        selectedRect.setModifyMode(RectView.ModifyMode.Grow);


                        // Example: a spacing that grows from 100 px to 110 calls
                        // resizeByPinch(100, 110) and widens the box by 10 per side.
                        float distance1 = distance(pointer0X, pointer0Y,
                                pointer1X, pointer1Y);
                        Log.i(tag, "distance1=" + distance1);
                        float distance2 = distance(event.getX(0), event.getY(0),
                                event.getX(1), event.getY(1));
                        pointer0X = event.getX(0);
                        pointer0Y = event.getY(0);
                        pointer1X = event.getX(1);
                        pointer1Y = event.getY(1);
                        // An old spacing of 0 means the baseline was just reset, so only the new
                        // positions are stored.
                        if (distance1 == 0) {
                            break;
                        }
                        selectedRect.resizeByPinch(distance1, distance2);
                    }
                } else {
                    // Once a pinch happened, the finger left on screen cannot drag the box until
                    // the gesture ends.
                    if (multiTouch) {
                        break;
                    }
                    if (selectedRect != null) {
                        // Incremental delta since the previous event; lastX and lastY then advance
                        // to the current position.
                        selectedRect.dragEdge(touchEdge, event.getX() - lastX, event.getY() - lastY);
                        lastX = event.getX();
                        lastY = event.getY();
                    }
                }
                break;
            default:
                break;
        }
        // Redraws after each event. Returning true keeps the whole gesture coming to this view
        // even when the press missed every box.
        invalidate();
        return true;
    }

    /**
     * 两点间的距离
     *
     * @param x0
     * @param y0
     * @param x1
     * @param y1
     * @return
     */
    private float distance(float x0, float y0, float x1, float y1) {
        // Straight-line distance between two points; for example, (0,0) to (3,4) gives 5.
        return (float) Math.sqrt(Math.pow(x1 - x0, 2) + Math.pow(y1 - y0, 2));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // save/restore per box stops one box's canvas changes from affecting the next.
        for (RectView rectView : rectViews) {
            canvas.save();
            rectView.draw(canvas);
            canvas.restore();
        }
    }

}
