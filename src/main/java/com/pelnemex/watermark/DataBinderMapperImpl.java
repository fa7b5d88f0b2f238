/*
 * Maps inflated layouts to their binding classes for Android data binding. A static table turns
 * each layout resource id into a local number from 1 to 15. getDataBinder looks that number up,
 * checks the root view's tag against the one tag expected for that layout, and builds the matching
 * binding. Layouts missing from the table yield null, and collectDependencies hands the library
 * one further mapper.
 */
package com.pelnemex.watermark;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import com.pelnemex.watermark.binding.AboutBinding;
import com.pelnemex.watermark.binding.ListBinding;
import com.pelnemex.watermark.binding.FeedbackBinding;
import com.pelnemex.watermark.binding.GridBinding;
import com.pelnemex.watermark.binding.UserBinding;
import com.pelnemex.watermark.binding.GridDoneBinding;
import com.pelnemex.watermark.binding.CropImageLayoutBindingImpl;
import com.pelnemex.watermark.binding.ListRefreshBinding;
import com.pelnemex.watermark.databinding.TitlePhotoBinding;
import com.pelnemex.watermark.binding.UserLayoutBindingImpl;
import com.pelnemex.watermark.binding.GridLayoutBindingImpl;
import com.pelnemex.watermark.binding.VideoEditLayoutBindingImpl;
import com.pelnemex.watermark.databinding.VideoExtractBinding;
import com.pelnemex.watermark.binding.PlayerLayoutBindingImpl;
import com.pelnemex.watermark.binding.WebViewBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no instance state; the table below is shared by every instance and is filled once when the
 * class loads.
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Keys are layout resource ids and values are the local ids used by the switch in
     * getDataBinder. The initial capacity of 15 equals the number of entries put in the static
     * block, so the array does not need to grow.
     */
    private static final SparseIntArray layoutIds = new SparseIntArray(15);

    static {
        // Each local id here must match a case in getDataBinder's switch. Adding a layout means
        // adding both an entry and a case with the same number. Never use 0, because it is the
        // not-found value.
        layoutIds.put(R.layout.activity_about, 1);
        layoutIds.put(R.layout.activity_account, 2);
        layoutIds.put(R.layout.activity_album, 3);
        layoutIds.put(R.layout.activity_batch_photo, 4);
        layoutIds.put(R.layout.activity_batch_video, 5);
        layoutIds.put(R.layout.activity_extract_video, 6);
        layoutIds.put(R.layout.activity_feedback, 7);
        layoutIds.put(R.layout.activity_member, 8);
        layoutIds.put(R.layout.activity_photo, 9);
        layoutIds.put(R.layout.activity_photo_redact, 10);
        layoutIds.put(R.layout.activity_user, 11);
        layoutIds.put(R.layout.activity_video, 12);
        layoutIds.put(R.layout.activity_video_player_test, 13);
        layoutIds.put(R.layout.activity_video_redact, 14);
        layoutIds.put(R.layout.layout_title_photo, 15);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        // SparseIntArray.get returns 0 for a missing key, so any layout id not in the table gives
        // 0 and falls through to return null. For example, R.layout.activity_feedback gives 7.
        int localizedLayoutId = layoutIds.get(layoutId);
        if (localizedLayoutId > 0) {
            // The root view's tag must equal the single string its case expects. A view with no
            // tag is rejected before any case is tried.
            Object tag = view.getTag();
            if (tag == null) {
                throw new RuntimeException("view must have a tag");
            } else {
                // Each case accepts exactly one tag string. For local id 7, the tag must equal
                // "layout/activity_feedback_0", and then a FeedbackBinding is built over the view.
                // Any other tag throws IllegalArgumentException with the received tag in the
                // message, so a mismatch fails at once instead of yielding a binding of the wrong
                // type.
                switch (localizedLayoutId) {
                    case  1:{
                        if ("layout/activity_about_0".equals(tag)) {
                            return new AboutBinding(bindingComponent, view);
                        }
                        throw new IllegalArgumentException("The tag for activity_about is invalid. Received: " + tag);
                    }
                    case  2:{
                        if ("layout/activity_account_0".equals(tag)) {
                            return new WebViewBinding(bindingComponent, view);
                        }
                        throw new IllegalArgumentException("The tag for activity_account is invalid. Received: " + tag);
                    }
                    case  3:{
                        if ("layout/activity_album_0".equals(tag)) {
                            return new ListRefreshBinding(bindingComponent, view);
                        }
                        throw new IllegalArgumentException("The tag for activity_album is invalid. Received: " + tag);
                    }
                    case  4:{
                        if ("layout/activity_batch_photo_0".equals(tag)) {
                            return new GridBinding(bindingComponent, view);
                        }
                        throw new IllegalArgumentException("The tag for activity_batch_photo is invalid. Received: " + tag);
                    }
                    case  5:{
                        if ("layout/activity_batch_video_0".equals(tag)) {
                            return new ListBinding(bindingComponent, view);
                        }
                        throw new IllegalArgumentException("The tag for activity_batch_video is invalid. Received: " + tag);
                    }
                    case  6:{
                        if ("layout/activity_extract_video_0".equals(tag)) {
                            return new VideoExtractBinding(bindingComponent, view);
                        }
                        throw new IllegalArgumentException("The tag for activity_extract_video is invalid. Received: " + tag);
                    }
                    case  7:{
                        if ("layout/activity_feedback_0".equals(tag)) {
                            return new FeedbackBinding(bindingComponent, view);
                        }
                        throw new IllegalArgumentException("The tag for activity_feedback is invalid. Received: " + tag);
                    }
                    case  8:{
                        if ("layout/activity_member_0".equals(tag)) {
                            return new UserBinding(bindingComponent, view);
                        }
                        throw new IllegalArgumentException("The tag for activity_member is invalid. Received: " + tag);
                    }
                    case  9:{
                        if ("layout/activity_photo_0".equals(tag)) {
                            return new GridDoneBinding(bindingComponent, view);
                        }
                        throw new IllegalArgumentException("The tag for activity_photo is invalid. Received: " + tag);
                    }
                    case  10:{
                        if ("layout/activity_photo_redact_0".equals(tag)) {
                            return new CropImageLayoutBindingImpl(bindingComponent, view);
                        }
                        throw new IllegalArgumentException("The tag for activity_photo_redact is invalid. Received: " + tag);
                    }
                    case  11:{
                        if ("layout/activity_user_0".equals(tag)) {
                            return new UserLayoutBindingImpl(bindingComponent, view);
                        }
                        throw new IllegalArgumentException("The tag for activity_user is invalid. Received: " + tag);
                    }
                    case  12:{
                        if ("layout/activity_video_0".equals(tag)) {
                            return new GridLayoutBindingImpl(bindingComponent, view);
                        }
                        throw new IllegalArgumentException("The tag for activity_video is invalid. Received: " + tag);
                    }
                    case  13:{
                        if ("layout/activity_video_player_test_0".equals(tag)) {
                            return new PlayerLayoutBindingImpl(bindingComponent, view);
                        }
                        throw new IllegalArgumentException("The tag for activity_video_player_test is invalid. Received: " + tag);
                    }
                    case  14:{
                        if ("layout/activity_video_redact_0".equals(tag)) {
                            return new VideoEditLayoutBindingImpl(bindingComponent, view);
                        }
                        throw new IllegalArgumentException("The tag for activity_video_redact is invalid. Received: " + tag);
                    }
                    case  15:{
                        if ("layout/layout_title_photo_0".equals(tag)) {
                            return new TitlePhotoBinding(bindingComponent, view);
                        }
                        throw new IllegalArgumentException("The tag for layout_title_photo is invalid. Received: " + tag);
                    }
                }
            }
        }
        // Reached only when the layout id is not in the table; callers get null rather than an
        // exception.
        return null;
    }

    /**
     * Overload for layouts whose roots are several views. It returns null for a null or empty
     * array and for unknown layouts. For a known layout it only checks that the first view has a
     * tag, throwing if it does not, and then also returns null, since no case here builds a
     * binding from several views.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        // Checked first so that views[0] below never indexes an empty array.
        if(views == null || views.length == 0) {
            return null;
        }
        int localizedLayoutId = layoutIds.get(layoutId);
        if(localizedLayoutId > 0) {
            Object tag = views[0].getTag();
            if(tag == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    /**
     * Returns the other mappers this one depends on: a one-element list holding a new base
     * adapters mapper from the data binding library, created on each call.
     */
    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
        result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
        return result;
    }
}
