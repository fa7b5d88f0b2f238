/*
 * Binds the about screen layout's views to typed fields; no variables are bound. The public
 * constructor has the data binding runtime gather the views into a seven-slot array, and the
 * private one passes those slots to the base class. dirtyFlags only marks that a rebind is
 * pending; executeBindings clears it and updates no views.
 */
package com.pelnemex.watermark.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.watermark.R;

public class AboutBinding extends AboutBindingBase {

    private static final ViewDataBinding.IncludedLayouts includes = null;
    /**
     * Maps view ids to array slots 2 to 6; slots 0 and 1, the root and the container, are cast
     * without an entry here.
     */
    private static final SparseIntArray viewIdMap = new SparseIntArray();

    static {
        viewIdMap.put(R.id.iv_logo, 2);
        viewIdMap.put(R.id.tv_version_name, 3);
        viewIdMap.put(R.id.tv_terms_service, 4);
        viewIdMap.put(R.id.tv_terms_policy, 5);
        viewIdMap.put(R.id.tv_copyright, 6);
    }

    private final LinearLayout rootLayout;
    private long dirtyFlags = -1;

    public AboutBinding(DataBindingComponent _bindingComponent, View _root) {
        // 7 is the slot count, one past the highest index, 6.
        this(_bindingComponent, _root, mapBindings(_bindingComponent, _root, 7, includes, viewIdMap));
    }

    private AboutBinding(DataBindingComponent _bindingComponent, View _root, Object[] _bindings) {
        super(_bindingComponent, _root, 0
                , (ImageView) _bindings[2]
                , (RelativeLayout) _bindings[1]
                , (TextView) _bindings[6]
                , (TextView) _bindings[5]
                , (TextView) _bindings[4]
                , (TextView) _bindings[3]);
        // The layout's root must be a LinearLayout, or this cast throws.
        this.rootLayout = (LinearLayout) _bindings[0];
        this.rootLayout.setTag(null);
        this.layoutContainer.setTag(null);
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
    protected void executeBindings() {
        // Reading and clearing under one lock means an invalidateAll that races this call is
        // either consumed now or left pending.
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
