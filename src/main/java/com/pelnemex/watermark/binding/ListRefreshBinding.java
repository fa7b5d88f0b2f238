/*
 * Binds a layout with a refreshable list to typed fields, binding no variables. The runtime fills
 * a four-slot array, the private constructor passes the list, container and refresh layout to the
 * base class, and dirtyFlags only shows whether a rebind is pending.
 */
package com.pelnemex.watermark.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.pelnemex.watermark.R;

public class ListRefreshBinding extends ListRefreshBindingBase {

    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewIdMap = new SparseIntArray();

    static {
        viewIdMap.put(R.id.srl_content, 2);
        // lv_list takes slot 3 and srl_content slot 2; slots 0 and 1 are the root and container.
        viewIdMap.put(R.id.lv_list, 3);
    }

    private final LinearLayout rootLayout;
    private long dirtyFlags = -1;

    public ListRefreshBinding(DataBindingComponent _bindingComponent, View _root) {
        this(_bindingComponent, _root, mapBindings(_bindingComponent, _root, 4, includes, viewIdMap));
    }

    private ListRefreshBinding(DataBindingComponent _bindingComponent, View _root, Object[] _bindings) {
        // The list from slot 3 comes first because it leads the base parameters.
        super(_bindingComponent, _root, 0
                , (ListView) _bindings[3]
                , (RelativeLayout) _bindings[1]
                , (SwipeRefreshLayout) _bindings[2]);
        // The root must be a LinearLayout, or the cast throws.
        this.rootLayout = (LinearLayout) _bindings[0];
        this.rootLayout.setTag(null);
        this.container.setTag(null);
        setRootTag(_root);
        // Leaves the flags at 1 with a rebind requested, so a pass is pending right after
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
    public boolean setVariable(int variableId, Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observed fields, so every change notice is ignored.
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
