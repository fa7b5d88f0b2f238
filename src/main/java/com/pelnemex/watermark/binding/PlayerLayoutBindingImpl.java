/*
 * Concrete binding for the player layout: mapBindings fills two slots, where slot 1 from the
 * sv_player id becomes surfaceView and slot 0 is the LinearLayout root. The layout binds no data,
 * so after the constructor sets a dirty bit, executeBindings only clears it and the variable and
 * field-change hooks return false.
 */
package com.pelnemex.watermark.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import com.pelnemex.watermark.R;

public class PlayerLayoutBindingImpl extends PlayerLayoutBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.sv_player, 1);
    }
    // views
    private final LinearLayout rootLayout;

    public PlayerLayoutBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        // 2 is the slot count: the root at 0 and the surface view at 1.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private PlayerLayoutBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.view.SurfaceView) bindings[1]
            );
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        // Only the root was found by tag, so only its tag is reset; the SurfaceView was found by
        // id.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Leaves dirtyFlags at 0x1, so hasPendingBindings is true until the first executeBindings
        // pass.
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
        // Clears the flags under the lock; with no bound data nothing else runs.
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
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
