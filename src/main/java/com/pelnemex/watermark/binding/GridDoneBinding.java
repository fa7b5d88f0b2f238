/*
 * Binds a layout with a pull-to-refresh wrapper, a grid and a done button to typed fields; nothing
 * is bound as a variable. A five-slot array from the runtime is handed to the base class in
 * parameter order, and dirtyFlags only tracks whether a rebind is pending.
 */
package com.pelnemex.watermark.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.watermark.R;

public class GridDoneBinding extends GridDoneBindingBase {

    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewIdMap = new SparseIntArray();

    static {
        viewIdMap.put(R.id.srl_content, 2);
        viewIdMap.put(R.id.gv_grid, 3);
        viewIdMap.put(R.id.tv_done, 4);
    }

    private final RelativeLayout rootLayout;
    private long dirtyFlags = -1;

    public GridDoneBinding(DataBindingComponent _bindingComponent, View _root) {
        // 5 slots: root at 0, container at 1, then srl_content, gv_grid and tv_done at 2 to 4.
        this(_bindingComponent, _root, mapBindings(_bindingComponent, _root, 5, includes, viewIdMap));
    }

    private GridDoneBinding(DataBindingComponent _bindingComponent, View _root, Object[] _bindings) {
        // Slot 3 is passed first because gridView leads the base parameters; the refresh layout
        // from slot 2 comes third.
        super(_bindingComponent, _root, 0
                , (GridView) _bindings[3]
                , (RelativeLayout) _bindings[1]
                , (SwipeRefreshLayout) _bindings[2]
                , (TextView) _bindings[4]);
        // A root that is not a RelativeLayout makes this cast throw.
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
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // Taking and zeroing the flags inside one lock keeps a concurrent invalidateAll from being
        // lost.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // batch finished
    }

}
