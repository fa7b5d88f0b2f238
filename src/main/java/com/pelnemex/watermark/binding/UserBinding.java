/*
 * Binds the user screen layout's views, including the portrait, name and vip views, to typed
 * fields, with no bound variables. The runtime fills an eleven-slot array; the private constructor
 * passes nine slots to the base class and keeps the root and header layouts itself. dirtyFlags
 * only marks a pending rebind.
 */
package com.pelnemex.watermark.binding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.watermark.R;
import com.pelnemex.watermark.ui.widget.CircleImageView;

public class UserBinding extends UserBindingBase {

    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewIdMap = new SparseIntArray();

    static {
        // Slots 3 to 10; slot 0 is the root, 1 the container and 2 the header, none listed here.
        viewIdMap.put(R.id.rl_bottom_layout, 3);
        viewIdMap.put(R.id.anchor, 4);
        viewIdMap.put(R.id.tv_vip_year, 5);
        viewIdMap.put(R.id.tv_vip_life, 6);
        viewIdMap.put(R.id.iv_user_portrait, 7);
        viewIdMap.put(R.id.iv_vip_mark, 8);
        viewIdMap.put(R.id.tv_user_name, 9);
        viewIdMap.put(R.id.tv_vip_hint, 10);
    }

    private final RelativeLayout rootLayout;
    /**
     * Slot 2, kept private rather than exposed through the base class.
     */
    private final RelativeLayout headerLayout;
    private long dirtyFlags = -1;

    public UserBinding(DataBindingComponent _bindingComponent, View _root) {
        // 11 slots, 0 to 10, the highest being tv_vip_hint.
        this(_bindingComponent, _root, mapBindings(_bindingComponent, _root, 11, includes, viewIdMap));
    }

    private UserBinding(DataBindingComponent _bindingComponent, View _root, Object[] _bindings) {
        // Arguments follow the base parameter order, for example anchor from slot 4 first and
        // vipYearText from slot 5 last.
        super(_bindingComponent, _root, 0, (View) _bindings[4], (CircleImageView) _bindings[7], (ImageView) _bindings[8], (RelativeLayout) _bindings[3], (RelativeLayout) _bindings[1], (TextView) _bindings[9], (TextView) _bindings[10], (TextView) _bindings[6], (TextView) _bindings[5]);
        // The root must be a RelativeLayout, or the cast throws.
        this.rootLayout = (RelativeLayout) _bindings[0];
        this.rootLayout.setTag(null);
        // The header must also be a RelativeLayout.
        this.headerLayout = (RelativeLayout) _bindings[2];
        this.headerLayout.setTag(null);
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
