/*
 * Concrete binding for the grid layout: the constructor maps the inflated root into five slots,
 * hands slots 1 to 4 to the parent's view fields, keeps slot 0 as the root RelativeLayout and
 * marks the binding dirty. Since the layout has no variables or observed fields, executeBindings
 * only clears the flags, and setVariable and onFieldChange always return false.
 */
package com.pelnemex.watermark.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelnemex.watermark.R;

public class GridLayoutBindingImpl extends GridLayoutBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Slot indices here must match the casts in the private constructor: srl_content at 2
        // becomes refreshLayout and gv_grid at 3 becomes gridView.
        sViewsWithIds.put(R.id.srl_content, 2);
        sViewsWithIds.put(R.id.gv_grid, 3);
        sViewsWithIds.put(R.id.tv_done, 4);
    }
    // views
    private final RelativeLayout rootLayout;

    public GridLayoutBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        // Five slots, 0 to 4; slots 0 and 1 have no id entry and are found by their binding tags.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private GridLayoutBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.GridView) bindings[3]
            , (android.widget.RelativeLayout) bindings[1]
            , (android.support.v4.widget.SwipeRefreshLayout) bindings[2]
            , (android.widget.TextView) bindings[4]
            );
        // Both the root at slot 0 and contentLayout at slot 1 are RelativeLayouts; only these two
        // tag-found views get their tags cleared.
        this.rootLayout = (android.widget.RelativeLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.contentLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Overwrites pending bits with 0x1, then calls requestRebind().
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
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            // Zeroing under the lock is all a pass does, which is what makes hasPendingBindings
            // return false afterwards.
            this.dirtyFlags = 0;
        }
    }
    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
