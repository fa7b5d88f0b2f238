/*
 * Concrete binding for the twelve-view layout: the constructor maps the inflated root into a
 * 13-slot array, casts each slot into the matching inherited field, then marks itself dirty. The
 * layout has no variables, observed fields or included layouts, so setVariable and onFieldChange
 * refuse everything and executeBindings only takes and clears the dirty flags without touching any
 * view. Each method that touches the dirty-flag long does so inside synchronized(this), and
 * hasPendingBindings reports true from construction until the first executeBindings pass.
 */
package com.pelnemex.watermark.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import com.pelnemex.watermark.R;

public class CropImageLayoutBindingImpl extends CropImageLayoutBinding  {

    /**
     * Null means the layout includes no child layouts, so mapBindings creates no nested bindings.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each layout view id to its slot in the bindings array. Slots 0 and 1 are absent because
     * those views are taken by slot alone: slot 0 is the root and slot 1 is contentLayout.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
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
        sViewsWithIds.put(R.id.csv_image, 11);
        sViewsWithIds.put(R.id.tv_removing, 12);
    }
    // views
    private final LinearLayout rootLayout;

    public CropImageLayoutBindingImpl(DataBindingComponent bindingComponent, View root) {
        // mapBindings walks the tree under root and fills 13 slots, 0 to 12: slots 0 and 1 by the
        // views' binding tags, slots 2 to 12 by looking each view id up in sViewsWithIds, so for
        // example tv_removing lands in slot 12.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private CropImageLayoutBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Observed-field count is 0 because the layout watches nothing; each slot is cast to its
        // field type in the parent's parameter order, so slot 11 becomes cropImage and slot 2
        // becomes bottomLayout.
        super(bindingComponent, root, 0
            , (com.pelnemex.watermark.ui.widget.cropimg.CropImageView) bindings[11]
            , (android.widget.HorizontalScrollView) bindings[9]
            , (android.widget.ImageView) bindings[8]
            , (android.widget.LinearLayout) bindings[7]
            , (android.widget.LinearLayout) bindings[10]
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.LinearLayout) bindings[5]
            , (android.widget.RelativeLayout) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[6]
            );
        // The LinearLayout at slot 0 is the actual root. The inherited contentLayout field holds the
        // RelativeLayout at slot 1.
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        // Only the two views found by tag, slots 0 and 1, have their tags reset here.
        this.rootLayout.setTag(null);
        this.contentLayout.setTag(null);
        // Ties this binding to the root view so it can later be looked up from that view.
        setRootTag(root);
        // Starts with one dirty bit and a rebind request, so hasPendingBindings returns true until
        // executeBindings runs.
        invalidateAll();
    }

    /**
     * Overwrites any pending bits with 0x1 rather than OR-ing, then calls requestRebind().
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
        // Takes and zeroes the flags in one locked step, so a bit set by another thread is either
        // consumed by this pass or kept for the next; no view is updated because nothing in this
        // layout depends on data.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
    }
    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables are declared for this layout, so every id is rejected and false tells the
        // caller nothing was set.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With no observed fields, no change notification can require a rebind.
        return false;
    }
    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
}
