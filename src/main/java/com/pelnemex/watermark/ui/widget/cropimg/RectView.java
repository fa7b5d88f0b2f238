/*
 * One editable box: keeps its float geometry, reports which edge or area a point hits, and moves
 * or resizes itself from drag and pinch steps while staying inside a limit rectangle. setup must
 * run before anything else: it supplies the box and the limit, fixes the width-to-height ratio
 * used when resizing, and configures the paints; computeRect, which most methods call, reads the
 * fields it sets. Each change updates selectionRect, rounds it into cropRect for drawing and asks
 * the owning view to redraw. The frame and corner icons are drawn only while the box is selected.
 */
package com.pelnemex.watermark.ui.widget.cropimg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.pelnemex.common.logger.AppLogger;
import com.pelnemex.watermark.R;

/**
 * 裁剪图片加水印
 */

public class RectView {

    public enum ModifyMode {
        None,
        Move,
        Grow
    }

    private final String tag = "RectView";

    /**
     * Bounds the box may not leave, copied from the image rect at setup.
     */
    private RectF limitRect;
    /**
     * Box in float coordinates and the value every move and resize changes; setup stores the
     * caller's RectF object itself, not a copy.
     */
    private RectF selectionRect;

    /**
     * Rounded copy of selectionRect with left and top held at 0 or more and right and bottom at
     * most the limit; draw paints this one.
     */
    private Rect cropRect;
    /**
     * Width divided by height at setup; resizing uses it to keep proportions and to derive the
     * minimum height.
     */
    private float aspectRatio;

    private View view;
    private ModifyMode modifyMode = ModifyMode.None;

    private boolean selected = false;

    private final Paint strokePaint = new Paint();
    private final Paint fillPaint = new Paint();
    /**
     * Side length in pixels of each square corner icon, centred on its corner.
     */
    private final int dotWidth;

    private Bitmap dotBitmap = null;
    private Bitmap cancelBitmap = null;


    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public RectView(View view) {
        this.view = view;
        dotBitmap = BitmapFactory.decodeResource(view.getResources(), R.mipmap.draw_frame_dot);
        cancelBitmap = BitmapFactory.decodeResource(view.getResources(), R.mipmap.draw_frame_cancel);
        // getDimension already returns pixels for the 5dp resource, so it is only rounded here.
        float dotLen = view.getResources().getDimension(R.dimen.dp_5);
        dotWidth = (int) (dotLen + 0.5f);
        AppLogger.log(tag, "DotWidth " + dotWidth);
    }

    private static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Paints nothing unless selected. Any exception, such as cropRect still being null before
     * setup, is caught and printed, so the host's onDraw goes on.
     */
    protected void draw(Canvas canvas) {
        try {
            if (isSelected()) {
                Path path = new Path();
                path.addRect(new RectF(cropRect), Path.Direction.CW);
                canvas.drawPath(path, strokePaint);

                // Icons are centred 1 px inside the corners; with dotWidth 10 the top-left icon
                // spans left-5 to left+5 and top-5 to top+5.
                int left = cropRect.left + 1;
                int right = cropRect.right - 1;
                int top = cropRect.top + 1;
                int bottom = cropRect.bottom - 1;
                int halfDotWidth = this.dotWidth / 2;

                Rect dotSrcRect = new Rect(0, 0, dotBitmap.getWidth(), dotBitmap.getHeight());
                Rect cancelSrcRect = new Rect(0, 0, cancelBitmap.getWidth(), cancelBitmap.getHeight());

                canvas.drawBitmap(dotBitmap, dotSrcRect, new Rect(left - halfDotWidth, top - halfDotWidth, left + halfDotWidth, top + halfDotWidth), fillPaint);
                // The top-right corner gets the cancel icon, which is where the touch views test
                // for a delete tap.
                canvas.drawBitmap(cancelBitmap, cancelSrcRect, new Rect(right - halfDotWidth, top - halfDotWidth, right + halfDotWidth, top + halfDotWidth), fillPaint);
                canvas.drawBitmap(dotBitmap, dotSrcRect, new Rect(left - halfDotWidth, bottom - halfDotWidth, left + halfDotWidth, bottom + halfDotWidth), fillPaint);
                canvas.drawBitmap(dotBitmap, dotSrcRect, new Rect(right - halfDotWidth, bottom - halfDotWidth, right + halfDotWidth, bottom + halfDotWidth), fillPaint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Redraws only when the mode actually changes.
     */
    public void setModifyMode(ModifyMode mode) {
        if (mode != modifyMode) {
            modifyMode = mode;
            view.invalidate();
        }
    }


    /**
     * 画布上的坐标点是矩形还是边
     *
     * @param x
     * @param y
     * @return
     */
    public int hitTest(float x, float y) {
        Rect rect = computeRect();

        int isYinside = y >= rect.top - 40
                && y < rect.bottom + 40 ? 1 : 0;

        int isXinside = x >= rect.left - 40
                && x < rect.right + 40 ? 1 : 0;

        // Bit 1 is always set; 2 (left), 4 (right), 8 (top) and 16 (bottom) are added when the
        // point is within 40 px of that edge and inside the 40 px band on the other axis. Example
        // for box (100,100,300,200): (110,150) gives 3, the left edge. A box under 80 px wide can
        // report left and right together.
        int sides = Math.abs(rect.left - x) < 40
                && isYinside > 0 ? 3 : 1;

        sides |= Math.abs(rect.right - x) < 40
                && isYinside > 0 ? 4 : 0;

        sides |= Math.abs(rect.top - y) < 40
                && isXinside > 0 ? 8 : 0;

        sides |= Math.abs(rect.bottom - y) < 40
                && isXinside > 0 ? 16 : 0;

        // With no edge bit, a point inside the box becomes 32 and a point outside stays 1. For the
        // box above, (200,150) gives 32 and (500,500) gives 1.
        if (sides == 1 && rect.contains((int) x, (int) y)) {
            sides = 32;
        }
        return sides;
    }

    /**
     * @param edge   edge
     * @param screenDx 移动
     * @param screenDy  移动
     */
    public void dragEdge(int edge, float screenDx, float screenDy) {

        Rect rect = computeRect();
        if (edge == 1) {
            return;
        }
        if (edge == 32) {
            // Screen steps are scaled by the ratio of selectionRect to its rounded and clamped
            // copy, which is close to 1.
            moveBy(screenDx * (selectionRect.width() / rect.width()),
                    (screenDy * (selectionRect.height() / rect.height())));
        } else {
            Log.i(tag, "dx=" + screenDx + " dy=" + screenDy + " edge=" + edge);

            // Steps on the axis the grabbed edge cannot move are dropped: without a top or bottom
            // bit dy becomes 0, and without a left or right bit dx becomes 0.
            if ((edge & 24) == 0) {
                screenDy = 0;
            }

            if ((edge & 6) == 0) {
                screenDx = 0;
            }

            float xDelta = screenDx * (selectionRect.width() / rect.width());
            float yDelta = screenDy * (selectionRect.height() / rect.height());
            Log.i(tag, "xDelta=" + xDelta + " yDelta=" + yDelta);
            // Left and top deltas are negated so that pulling outward grows the box. Example: the
            // left edge (code 3) dragged by dx -10 gives xDelta -10 and ldx 10, and growBy moves
            // left out by 10.
            growBy(edge,
                    (edge & 2) != 0 ? -xDelta : xDelta,
                    (edge & 8) != 0 ? -yDelta : yDelta);
        }
    }


    public void resizeByPinch(float distance1, float distance2) {
        Log.i(tag, "distance1=" + distance1 + " distance2=" + distance2);

        // Example: spacing 100 to 110 with aspectRatio 2 gives growX 10 and growY 5. Edge 0 falls
        // to the symmetric inset, so the box grows 20 wide and 10 high, keeping its ratio.
        float diff = (distance2 - distance1);

        float growX = diff;
        float growY = diff != 0 ? (diff) / aspectRatio : 0;
        growBy(0, growX, growY);
    }

    private void moveBy(float dx, float dy) {
        Rect invalRect = new Rect(cropRect);
        selectionRect.offset(dx, dy);
        // Pushes the box back inside the limit, first for left and top overshoot, then for right
        // and bottom. A box larger than the limit therefore ends aligned to the right and bottom.
        selectionRect.offset(Math.max(0, limitRect.left - selectionRect.left),
                Math.max(0, limitRect.top - selectionRect.top));
        selectionRect.offset(Math.min(0, limitRect.right - selectionRect.right),
                Math.min(0, limitRect.bottom - selectionRect.bottom));
        cropRect = computeRect();
        // The repaint area covers both the old and new positions, with a 10 px margin on every
        // side.
        invalRect.union(cropRect);
        invalRect.inset(-10, -10);
        view.invalidate(invalRect);
    }

    private void growBy(int edge, float ldx, float ldy) {

        Log.i(tag, "growBy  dx=" + ldx + " dy=" + ldy);
        RectF r = new RectF(selectionRect);
        // Growth that would make the box wider or taller than the limit is capped at half the
        // space left, since both sides may grow; the other axis follows the aspect ratio.
        if (ldx > 0F && r.width() + 2 * ldx > limitRect.width()) {
            ldx = (limitRect.width() - r.width()) / 2;
            ldy = ldx / aspectRatio;
        }
        if (ldy > 0F && r.height() + 2 * ldy > limitRect.height()) {
            ldy = (limitRect.height() - r.height()) / 2;
            ldx = ldy * aspectRatio;
        }

        float left = r.left;
        float right = r.right;
        float top = r.top;
        float bottom = r.bottom;

        boolean change = true;
        Log.i(tag, "edge=" + (edge - 1));
        // edge-1 removes the always-set bit, so 2, 4, 8 and 16 are single-edge drags. Corners,
        // both sides at once, and pinch's 0 (giving -1) all fall to default and grow both sides
        // evenly.
        switch (edge - 1) {
            case 0x02:
                left -= ldx;
                break;
            case 0x04:
                right += ldx;
                break;
            case 0x08:
                top -= ldy;
                break;
            case 0x10:
                bottom += ldy;
                break;
            default:
                change = false;
                break;
        }

        if (change) {
            r.set(left, top, right, bottom);
        } else {
            // A negative inset grows each side by ldx horizontally and ldy vertically.
            r.inset(-ldx, -ldy);
        }

        // Width is kept at least 25 px and height at least 25/aspectRatio, widened evenly about
        // the centre.
        if (r.width() < 25) {
            r.inset(-(25 - r.width()) / 2f, 0);
        }

        float minHeight = 25 / aspectRatio;
        if (r.height() < minHeight) {
            r.inset(0, -(minHeight - r.height()) / 2f);
        }

        // A box that crosses the limit is shifted, not shrunk; only one of left or right, and one
        // of top or bottom, is corrected.
        if (r.left < limitRect.left) {
            r.offset(limitRect.left - r.left, 0);
        } else if (r.right > limitRect.right) {
            r.offset(-(r.right - limitRect.right), 0);
        }
        if (r.top < limitRect.top) {
            r.offset(0, limitRect.top - r.top);
        } else if (r.bottom > limitRect.bottom) {
            r.offset(0, -(r.bottom - limitRect.bottom));
        }

        selectionRect.set(r);
        cropRect = computeRect();
        view.invalidate();
    }

    public Rect getRect() {
        // Truncates selectionRect toward zero, whereas computeRect rounds and clamps.
        return new Rect((int) selectionRect.left, (int) selectionRect.top,
                (int) selectionRect.right, (int) selectionRect.bottom);
    }

    private Rect computeRect() {
        RectF r = new RectF(selectionRect.left, selectionRect.top,
                selectionRect.right, selectionRect.bottom);

        int left = Math.round(r.left);
        int top = Math.round(r.top);
        int bottom = Math.round(r.bottom);
        int right = Math.round(r.right);
        // left and top are clamped at 0, not at limitRect.left and limitRect.top.
        return new Rect(left < 0 ? 0 : left, top < 0 ? 0 : top,
                right > limitRect.right ? (int) limitRect.right : right,
                bottom > limitRect.bottom ? (int) limitRect.bottom : bottom);
    }

    /**
     * Must run before hitTest, dragEdge, resizeByPinch or draw, since those read selectionRect,
     * limitRect, aspectRatio or cropRect. It resets the mode to None without asking for a redraw.
     */
    public void setup(Rect imageRect, RectF rectF) {

        selectionRect = rectF;
        limitRect = new RectF(imageRect);
        aspectRatio =   selectionRect.width() / selectionRect.height();
        cropRect = computeRect();


        strokePaint.setStrokeWidth(5f);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(0xFF45BBE6);

        fillPaint.setColor(0xFF45BBE6);
        fillPaint.setStyle(Paint.Style.FILL);

        modifyMode = ModifyMode.None;

    }

}
