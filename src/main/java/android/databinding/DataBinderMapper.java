/*
 * Resolves layout ids and tags to generated bindings by asking a list of mappers in turn and
 * returning the first answer that is not null or 0. Only an instance of exactly this class builds
 * that list: the app's mapper first, then, depth first, each mapper's collectDependencies, with
 * each dependency followed by its own. The list is built on the first lookup and kept, so later
 * lookups reuse the same mapper objects.
 */
package android.databinding;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The mapper Data Binding 1.3.1 creates with {@code new DataBinderMapper()}. Made that way it
 * merges the app's mapper (com.pelnemex.watermark.DataBinderMapperImpl) and the mappers it
 * depends on; a subclass is one module's mapper and answers for its own layouts only.
 */
public class DataBinderMapper {
    /** Read by ViewDataBinding: the app's minSdkVersion. */
    public static final int TARGET_MIN_SDK = 19;

    /**
     * Null until the first lookup. For a subclass instance it becomes an empty list, so any lookup
     * a subclass leaves to this class finds nothing.
     */
    private List<DataBinderMapper> mappers;

    private List<DataBinderMapper> mappers() {
        if (mappers == null) {
            List<DataBinderMapper> list = new ArrayList<>();
            if (getClass() == DataBinderMapper.class) {
                add(list, new com.pelnemex.watermark.DataBinderMapperImpl());
            }
            mappers = list;
        }
        return mappers;
    }

    /**
     * Appends the mapper before its dependencies, so a module's own layouts are tried ahead of
     * those of the libraries it uses. A mapper named by two modules is added once for each path
     * that reaches it.
     */
    private static void add(List<DataBinderMapper> list, DataBinderMapper mapper) {
        list.add(mapper);
        for (DataBinderMapper dependency : mapper.collectDependencies()) {
            add(list, dependency);
        }
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        for (DataBinderMapper mapper : mappers()) {
            ViewDataBinding binding = mapper.getDataBinder(bindingComponent, view, layoutId);
            if (binding != null) {
                return binding;
            }
        }
        return null;
    }

    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
        for (DataBinderMapper mapper : mappers()) {
            ViewDataBinding binding = mapper.getDataBinder(bindingComponent, views, layoutId);
            if (binding != null) {
                return binding;
            }
        }
        return null;
    }

    /** The layout id for a root tag "layout/&lt;name&gt;_0"; 0 when no mapper knows the tag. */
    public int getLayoutId(String tag) {
        for (DataBinderMapper mapper : mappers()) {
            int layoutId = mapper.getLayoutId(tag);
            if (layoutId != 0) {
                return layoutId;
            }
        }
        return 0;
    }

    /** The name of a BR field id; the app's layouts bind no variables, so none is known. */
    public String convertBrIdToString(int id) {
        for (DataBinderMapper mapper : mappers()) {
            String name = mapper.convertBrIdToString(id);
            if (name != null) {
                return name;
            }
        }
        return null;
    }

    public List<DataBinderMapper> collectDependencies() {
        return Collections.emptyList();
    }
}
