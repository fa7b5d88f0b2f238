/*
 * Binds a layout holding a grid, a bottom bar and save and back buttons to typed fields, without
 * bound variables. The runtime fills a six-slot array, the private constructor reorders those
 * slots into the base constructor's parameters, and dirtyFlags only records a pending rebind that
 * executeBindings clears.
 */
package com.pelnemex.watermark.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.watermark.R;

public class GridBinding extends GridBindingBase {

    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewIdMap = new SparseIntArray();

    static {
        viewIdMap.put(R.id.gv_grid, 2);
        viewIdMap.put(R.id.ll_bottom_layout, 3);
        viewIdMap.put(R.id.tv_save, 4);
        viewIdMap.put(R.id.tv_back, 5);
    }

    private final RelativeLayout rootLayout;
    private long dirtyFlags = -1;

    public GridBinding(DataBindingComponent _bindingComponent, View _root) {
        // 6 slots: 0 root, 1 container, 2 to 5 from viewIdMap.
        this(_bindingComponent, _root, mapBindings(_bindingComponent, _root, 6, includes, viewIdMap));
    }

    private GridBinding(DataBindingComponent _bindingComponent, View _root, Object[] _bindings) {
        // Arguments follow the base parameter order, not slot order: slot 5, tv_back, goes to
        // backButton before slot 4, tv_save, goes to saveButton.
        super(_bindingComponent, _root, 0
                , (GridView) _bindings[2]
                , (LinearLayout) _bindings[3]
                , (RelativeLayout) _bindings[1]
                , (TextView) _bindings[5]
                , (TextView) _bindings[4]);
        // The root must be a RelativeLayout here, or this cast throws.
        this.rootLayout = (RelativeLayout) _bindings[0];
        this.rootLayout.setTag(null);
        this.container.setTag(null);
        setRootTag(_root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // With no variables, every id is rejected.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed, so no field change asks for a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // batch finished
    }

}
