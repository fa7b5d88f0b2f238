/*
 * Concrete binding for the fourteen-view layout that routes view clicks to a handler. The
 * constructor maps the root into 15 slots, fills the parent's fields, clears the tags of the
 * tag-found views and requests a full rebind. setHandler stores the handler and sets a dirty bit;
 * executeBindings then takes the bits under the lock and, if the handler or full-rebind bit is
 * set, wraps the handler in one reused OnClickListenerImpl and installs it on seven views. The
 * view model is stored but not read during binding.
 */
package com.pelnemex.watermark.binding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import com.pelnemex.watermark.R;

public class UserLayoutBindingImpl extends UserLayoutBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        // Only slots 9 to 14 are looked up by id; slots 0 to 8 are found by binding tag, which is
        // why exactly those nine views have their tags cleared below.
        sViewsWithIds.put(R.id.iv_vip_mark, 9);
        sViewsWithIds.put(R.id.tv_buy, 10);
        sViewsWithIds.put(R.id.tv_feedback, 11);
        sViewsWithIds.put(R.id.tv_good, 12);
        sViewsWithIds.put(R.id.tv_about, 13);
        sViewsWithIds.put(R.id.ll_add_qq, 14);
    }
    // views
    private final LinearLayout rootLayout;
    // listeners
    private OnClickListenerImpl clickListener;

    public UserLayoutBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root) {
        // 15 slots, 0 to 14, the highest being ll_add_qq at 14.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 15, sIncludes, sViewsWithIds));
    }
    private UserLayoutBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot numbers follow the tag order, not the field order: slot 1 becomes headerLayout and
        // slot 8 becomes addQqText.
        super(bindingComponent, root, 0
            , (com.pelnemex.watermark.ui.widget.CircleImageView) bindings[2]
            , (android.widget.ImageView) bindings[9]
            , (android.widget.LinearLayout) bindings[14]
            , (android.widget.RelativeLayout) bindings[7]
            , (android.widget.RelativeLayout) bindings[4]
            , (android.widget.RelativeLayout) bindings[5]
            , (android.widget.RelativeLayout) bindings[6]
            , (android.widget.RelativeLayout) bindings[1]
            , (com.pelnemex.watermark.ui.widget.TextViewPlus) bindings[13]
            , (android.widget.TextView) bindings[8]
            , (com.pelnemex.watermark.ui.widget.TextViewPlus) bindings[10]
            , (com.pelnemex.watermark.ui.widget.TextViewPlus) bindings[11]
            , (com.pelnemex.watermark.ui.widget.TextViewPlus) bindings[12]
            , (android.widget.TextView) bindings[3]
            );
        // Resets the tags of the tag-found views once the fields hold them.
        this.avatarImage.setTag(null);
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.buyLayout.setTag(null);
        this.goodLayout.setTag(null);
        this.aboutLayout.setTag(null);
        this.feedbackLayout.setTag(null);
        this.headerLayout.setTag(null);
        this.addQqText.setTag(null);
        this.userNameText.setTag(null);
        setRootTag(root);
        // The first executeBindings pass installs listeners even if no handler was ever set; with
        // mHandler still null, that pass installs null listeners.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // 0x4 is the full-rebind bit. executeBindings() treats it like a handler change, so every listener
            // is reapplied.
            dirtyFlags = 0x4L;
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
    public void setHandler(com.pelnemex.watermark.ui.activity.UserActivity.ClickHandler handler) {
        this.mHandler = handler;
        synchronized(this) {
            // Marks the handler as changed. The following executeBindings() then reinstalls the click listeners
            // from mHandler.
            dirtyFlags |= 0x1L;
        }
        // Reports property id 1 as changed to any registered property-change callbacks, then
        // requests a rebind through the parent.
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Override
    public void setViewModel(com.pelnemex.watermark.viewmodel.user.UserState viewModel) {
        // Sets no dirty bit, so a new view model on its own does not make executeBindings() do anything.
        this.mViewModel = viewModel;
    }

    @Override
    protected void executeBindings() {
        // Worked mask: after the constructor the flags are 0x4 and 0x4 & 0x5 = 0x4, so listeners
        // are applied; after setHandler only 0x1 is set and 0x1 & 0x5 = 0x1, the same path; a
        // later pass with no setHandler or invalidateAll in between finds 0 and skips both blocks.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Stays null unless a handler exists, so a pass with mHandler null removes the listeners
        // from all seven views.
        OnClickListenerImpl handlerOnClick = null;
        // Read once, so both blocks below use the same handler even if setHandler runs during the
        // pass.
        com.pelnemex.watermark.ui.activity.UserActivity.ClickHandler handler = this.mHandler;
        // 0x1: handler changed, 0x4: full rebind
        if ((dirtyFlags & 0x5L) != 0) {

                if (handler != null) {
                    // One listener object is created on first need and then reused; because
                    // setValue swaps its handler in place, views already holding it forward to the
                    // new handler too.
                    OnClickListenerImpl listener = this.clickListener;
                    if (listener == null) {
                        listener = new OnClickListenerImpl();
                        this.clickListener = listener;
                    }
                    // setValue returns the listener itself here because handler is non-null.
                    handlerOnClick = listener.setValue(handler);
                }
        }
        // Only these seven views get the listener. The TextViewPlus items and headerLayout are not
        // wired here.
        if ((dirtyFlags & 0x5L) != 0) {

            // Passing null removes any earlier listener from the view.
            this.avatarImage.setOnClickListener(handlerOnClick);
            this.buyLayout.setOnClickListener(handlerOnClick);
            this.goodLayout.setOnClickListener(handlerOnClick);
            this.aboutLayout.setOnClickListener(handlerOnClick);
            this.feedbackLayout.setOnClickListener(handlerOnClick);
            this.addQqText.setOnClickListener(handlerOnClick);
            this.userNameText.setOnClickListener(handlerOnClick);
        }
    }
    @Override
    public boolean setVariable(int variableId, Object variable) {
        // No variable id is accepted here; the handler and view model are set only through their
        // typed setters.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
    // Forwards clicks to the bound handler
    public static class OnClickListenerImpl implements android.view.View.OnClickListener{
        /**
         * The handler clicks are forwarded to, replaced in place by setValue on each binding pass
         * that finds a handler.
         */
        private com.pelnemex.watermark.ui.activity.UserActivity.ClickHandler value;
        public OnClickListenerImpl setValue(com.pelnemex.watermark.ui.activity.UserActivity.ClickHandler value) {
            this.value = value;
            // Returning null for a null handler lets a caller pass the result straight to
            // setOnClickListener to remove the listener.
            return value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View arg0) {
            // Clicks from all seven views arrive here with the clicked view, so the handler sees
            // which one was pressed.
            this.value.handleClick(arg0);
        }
    }
    // dirty flag
    private  long dirtyFlags = 0xffffffffffffffffL;
}
