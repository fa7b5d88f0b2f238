/*
 * Binds a layout with a list, a bottom bar and save and back buttons to typed fields, with no
 * variables. The runtime gathers six slots, the private constructor passes them in the base
 * class's parameter order, and dirtyFlags only marks that a rebind is pending until
 * executeBindings clears it.
 */
package com.pelnemex.watermark.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.watermark.R;

public class ListBinding extends ListBindingBase {

    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewIdMap = new SparseIntArray();

    static {
        // Slots 2 to 5; slots 0 and 1, the root and container, have no entry here.
        viewIdMap.put(R.id.lv_list, 2);
        viewIdMap.put(R.id.ll_bottom_layout, 3);
        viewIdMap.put(R.id.tv_save, 4);
        viewIdMap.put(R.id.tv_back, 5);
    }

    private final RelativeLayout rootLayout;
    private long dirtyFlags = -1;

    public ListBinding(DataBindingComponent _bindingComponent, View _root) {
        this(_bindingComponent, _root, mapBindings(_bindingComponent, _root, 6, includes, viewIdMap));
    }

    private ListBinding(DataBindingComponent _bindingComponent, View _root, Object[] _bindings) {
        // Order is by parameter: bottom bar from slot 3 before list from slot 2, then back from 5
        // before save from 4.
        super(_bindingComponent, _root, 0
                , (LinearLayout) _bindings[3]
                , (ListView) _bindings[2]
                , (RelativeLayout) _bindings[1]
                , (TextView) _bindings[5]
                , (TextView) _bindings[4]);
        // Requires a RelativeLayout root, or the cast throws.
        this.rootLayout = (RelativeLayout) _bindings[0];
        this.rootLayout.setTag(null);
        this.container.setTag(null);
        setRootTag(_root);
        // Sets the flags to 1 and requests a rebind, so a binding pass is pending after
        // construction.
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
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // batch finished
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
