/*
 * Concrete binding for the sixteen-view layout: the constructor maps the inflated root into 17
 * slots, passes slots 1 to 16 to the parent's fields, keeps slot 0 as the LinearLayout root,
 * clears the tags of the two tag-found views and marks itself dirty. No data is bound, so
 * executeBindings only swaps the dirty flags to zero under the lock, setVariable refuses every id
 * and onFieldChange never requests a rebind.
 */
package com.pelnemex.watermark.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import com.pelnemex.watermark.R;

public class VideoEditLayoutBindingImpl extends VideoEditLayoutBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        // Slots 2 to 16. Slot 0 (root) and slot 1 (contentLayout) are taken without an id.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.rl_bottom_layout, 2);
        sViewsWithIds.put(R.id.tv_add, 3);
        sViewsWithIds.put(R.id.tv_operate, 4);
        sViewsWithIds.put(R.id.rl_save_layout, 5);
        sViewsWithIds.put(R.id.tv_save, 6);
        sViewsWithIds.put(R.id.ll_batch, 7);
        sViewsWithIds.put(R.id.iv_radio, 8);
        sViewsWithIds.put(R.id.hsv_gallery, 9);
        sViewsWithIds.put(R.id.ll_gallery, 10);
        sViewsWithIds.put(R.id.rl_control_bar, 11);
        sViewsWithIds.put(R.id.iv_play, 12);
        sViewsWithIds.put(R.id.tv_start_time, 13);
        sViewsWithIds.put(R.id.tv_end_time, 14);
        sViewsWithIds.put(R.id.sb_seekbar, 15);
        sViewsWithIds.put(R.id.csv_video, 16);
    }
    // views
    private final LinearLayout rootLayout;

    public VideoEditLayoutBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        // 17 slots, 0 to 16, the last being csv_video.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 17, sIncludes, sViewsWithIds));
    }
    private VideoEditLayoutBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Casts follow the parent's parameter order, not slot order: slot 16 is cropSurface, slot
        // 12 is playImage and slot 8 is radioImage; both of the latter are ImageViews, so a wrong
        // index between them still casts without error.
        super(bindingComponent, root, 0
            , (com.pelnemex.watermark.ui.widget.cropimg.CropSurfaceView) bindings[16]
            , (android.widget.HorizontalScrollView) bindings[9]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.LinearLayout) bindings[10]
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.RelativeLayout) bindings[11]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.RelativeLayout) bindings[1]
            , (android.widget.SeekBar) bindings[15]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[14]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[6]
            , (android.widget.TextView) bindings[13]
            );
        // The LinearLayout at slot 0 is the real root. The inherited contentLayout is the
        // RelativeLayout at slot 1.
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        // Only slots 0 and 1 were matched by tag, so only these two views get their tags reset.
        this.contentLayout.setTag(null);
        // Links the binding to root so it can be found from that view later.
        setRootTag(root);
        // Leaves dirtyFlags at 0x1 and requests a rebind; hasPendingBindings stays true until
        // executeBindings clears it.
        invalidateAll();
    }

    /**
     * Overwrites pending bits with 0x1 rather than OR-ing, then calls requestRebind().
     */
    public void invalidateAll() {
        synchronized(this) {
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        // Zeroes the flags in one locked step; since the layout binds no data, no view changes
        // here.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
    }
    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // Any variable id is rejected, because the layout declares none.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observed fields exist, so no change can mark the binding dirty.
        return false;
    }
}
