/*
 * Binds the feedback screen's two text inputs and its container to typed fields, with no variables
 * bound. The runtime gathers views into a four-slot array, the private constructor passes slots 2,
 * 3 and 1 to the base class, and the flags only track whether a rebind is pending.
 */
package com.pelnemex.watermark.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelnemex.watermark.R;

public class FeedbackBinding extends FeedbackBindingBase {

    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewIdMap = new SparseIntArray();

    static {
        viewIdMap.put(R.id.et_content, 2);
        viewIdMap.put(R.id.et_email, 3);
    }

    private final LinearLayout rootLayout;
    /**
     * All bits set until the constructor's invalidateAll reduces it to 1.
     */
    private long dirtyFlags = -1;

    public FeedbackBinding(DataBindingComponent _bindingComponent, View _root) {
        // 4 covers slots 0 to 3, the highest being et_email at 3.
        this(_bindingComponent, _root, mapBindings(_bindingComponent, _root, 4, includes, viewIdMap));
    }

    private FeedbackBinding(DataBindingComponent _bindingComponent, View _root, Object[] _bindings) {
        super(_bindingComponent, _root, 0
                , (EditText) _bindings[2]
                , (EditText) _bindings[3]
                , (RelativeLayout) _bindings[1]);
        // Slot 0 must be a LinearLayout root, or the cast throws.
        this.rootLayout = (LinearLayout) _bindings[0];
        this.rootLayout.setTag(null);
        this.container.setTag(null);
        setRootTag(_root);
        // Leaves a rebind pending, so hasPendingBindings is true until executeBindings runs.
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
        // No variables exist, so every id is refused.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

}
