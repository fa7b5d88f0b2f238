/*
 * Resolves the extract screen's views into a 14-slot array through mapBindings and passes them to
 * the base class fields in slot order. Its only binding state is one dirty flag, guarded by
 * synchronized (this). invalidateAll sets the flag and schedules a rebind, executeBindings clears
 * it and then runs the title's pass, and hasPendingBindings checks the flag before asking the
 * title.
 */
package com.pelnemex.watermark.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelnemex.watermark.R;

/**
 * Slot 0 is the root, found by its layout tag. Slot 1 is the included title, bound by its own
 * layout tag as a child of the root; the other slots are found by id.
 */
public class VideoExtractBinding extends VideoExtractBaseBinding {

    private static final ViewDataBinding.IncludedLayouts includes;
    private static final SparseIntArray viewIdMap = new SparseIntArray();

    static {
        // 14 matches the slot count passed to mapBindings.
        includes = new ViewDataBinding.IncludedLayouts(14);
        // Index 0 names the root as the include's parent; the title binding is built from
        // layout_title_photo and placed in slot 1.
        includes.setIncludes(0, new String[]{"layout_title_photo"}, new int[]{1}, new int[]{R.layout.layout_title_photo});
        // Slots 2 to 13 must match the casts in the private constructor; a view of another type in
        // one of them throws ClassCastException.
        viewIdMap.put(R.id.et_url, 2);
        viewIdMap.put(R.id.tv_clear, 3);
        viewIdMap.put(R.id.tv_extract, 4);
        viewIdMap.put(R.id.ll_loading, 5);
        viewIdMap.put(R.id.ll_error, 6);
        viewIdMap.put(R.id.rl_video, 7);
        viewIdMap.put(R.id.sv_video, 8);
        viewIdMap.put(R.id.tv_play, 9);
        viewIdMap.put(R.id.tv_save, 10);
        viewIdMap.put(R.id.rl_download, 11);
        viewIdMap.put(R.id.pb_download, 12);
        viewIdMap.put(R.id.tv_download_progress, 13);
    }

    private final RelativeLayout rootLayout;
    /**
     * -1 sets every bit, so hasPendingBindings is true until the first executeBindings.
     */
    private long dirtyFlags = -1;

    public VideoExtractBinding(DataBindingComponent _bindingComponent, View _root) {
        // 14 slots, one more than the highest index 13.
        this(_bindingComponent, _root, mapBindings(_bindingComponent, _root, 14, includes, viewIdMap));
    }

    private VideoExtractBinding(DataBindingComponent _bindingComponent, View _root, Object[] _bindings) {
        super(_bindingComponent, _root, 0
                , (TitlePhotoBinding) _bindings[1]
                , (EditText) _bindings[2]
                , (TextView) _bindings[3]
                , (TextView) _bindings[4]
                , (LinearLayout) _bindings[5]
                , (LinearLayout) _bindings[6]
                , (RelativeLayout) _bindings[7]
                , (SurfaceView) _bindings[8]
                , (TextView) _bindings[9]
                , (TextView) _bindings[10]
                , (RelativeLayout) _bindings[11]
                , (ProgressBar) _bindings[12]
                , (TextView) _bindings[13]);
        this.rootLayout = (RelativeLayout) _bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(_root);
        // Replaces the -1 start value with the single dirty bit 1 and schedules the first binding
        // pass.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x1L;
        }
        titleLayout.invalidateAll();
        // Schedules a later executeBindings instead of running it here.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // This binding's own flag is checked first; when it is clear, the answer comes from
            // the title binding, which always returns false.
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return titleLayout.hasPendingBindings();
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // The layout declares no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Nothing is observed.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // Cleared before the title pass, so an invalidateAll made during that pass leaves the
            // flag set for another round.
            dirtyFlags = 0;
        }
        // No expressions are bound here; the included title runs its own pass.
        executeBindingsOn(titleLayout);
    }

}
