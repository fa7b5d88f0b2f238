/*
 * Binds a layout with a web view and a progress bar to typed fields, with no variables. The
 * runtime collects four slots, the private constructor hands the web view, progress bar and
 * container to the base class, and dirtyFlags only records whether a rebind is pending until
 * executeBindings clears it.
 */
package com.pelnemex.watermark.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pelnemex.watermark.R;
import com.pelnemex.common.widget.FixedWebView;

public class WebViewBinding extends WebViewBindingBase {

    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewIdMap = new SparseIntArray();

    static {
        viewIdMap.put(R.id.fwv_webView, 2);
        viewIdMap.put(R.id.pb_progressBar, 3);
    }

    private final LinearLayout rootLayout;
    private long dirtyFlags = -1;

    public WebViewBinding(DataBindingComponent _bindingComponent, View _root) {
        // 4 slots: root, container, fwv_webView, pb_progressBar.
        this(_bindingComponent, _root, mapBindings(_bindingComponent, _root, 4, includes, viewIdMap));
    }

    private WebViewBinding(DataBindingComponent _bindingComponent, View _root, Object[] _bindings) {
        super(_bindingComponent, _root, 0, (FixedWebView) _bindings[2],
                (ProgressBar) _bindings[3],
                (RelativeLayout) _bindings[1]);
        // A root other than LinearLayout makes this cast throw.
        this.rootLayout = (LinearLayout) _bindings[0];
        this.rootLayout.setTag(null);
        this.container.setTag(null);
        setRootTag(_root);
        // Leaves a rebind pending, so hasPendingBindings reports true until a binding pass runs.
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
        // Reading and zeroing under one lock means an invalidateAll during this call stays
        // pending.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // batch finished
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variables, so every id is refused.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

}
