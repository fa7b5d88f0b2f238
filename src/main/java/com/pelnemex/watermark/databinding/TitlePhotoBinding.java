/*
 * Finds the title bar's views once and keeps them as final fields. The root is slot 0 of the
 * bindings array, and the three id-mapped views fill slots 1 to 3. With no variables or observed
 * fields, every binding hook does nothing and nothing is ever pending.
 */
package com.pelnemex.watermark.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.watermark.R;

/**
 * Binding of layout_title_photo, the title bar with an image on the right: its views by id, no
 * variables.
 */
public class TitlePhotoBinding extends ViewDataBinding {
    private static final SparseIntArray viewIdMap = new SparseIntArray();

    static {
        // These slot numbers must match the indices cast in the private constructor; slot 0 is
        // kept for the root.
        viewIdMap.put(R.id.iv_left, 1);
        viewIdMap.put(R.id.tv_title, 2);
        viewIdMap.put(R.id.iv_right, 3);
    }

    public final RelativeLayout titleBar;
    public final ImageView backButton;
    public final TextView titleText;
    public final ImageView rightIcon;

    public TitlePhotoBinding(DataBindingComponent bindingComponent, View root) {
        // 4 is the slot count: the root plus three views found by id.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, viewIdMap));
    }

    private TitlePhotoBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        titleBar = (RelativeLayout) bindings[0];
        backButton = (ImageView) bindings[1];
        titleText = (TextView) bindings[2];
        rightIcon = (ImageView) bindings[3];
        // Clears the layout tag that mapBindings used to find the root, before setRootTag marks
        // the root with this binding.
        titleBar.setTag(null);
        setRootTag(root);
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
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }
}
