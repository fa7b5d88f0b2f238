/*
 * Shows a list of items in an AdapterView, inflating one row layout per row and keeping a
 * subclass-made holder in each row view's tag so recycled rows reuse it. Subclasses supply
 * createViewHolder and onBindViewHolder: getView calls the first only for newly inflated rows and
 * the second for every row.
 */
package com.pelnemex.watermark.ui.frame;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected Context context;
    protected List<T> items = new ArrayList<>();
    protected final int layoutId;
    protected LayoutInflater inflater;

    public abstract class ViewHolder {

    }

    public BaseListAdapter(Activity context, int layoutId) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.layoutId = layoutId;
    }

    /**
     * Appends without calling notifyDataSetChanged, so callers must notify before the widget
     * redraws; a null list is ignored.
     */
    public void addAll(List<T> items) {
        if (null != items) {
            this.items.addAll(items);
        }
    }

    /**
     * Returns the backing list itself, so edits made through it change what the adapter shows.
     */
    public List<T> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (null == convertView) {
            // Passing the parent with attachToRoot false lets the row layout's own layout params
            // apply, while the widget still does the attaching.
            convertView = inflater.inflate(layoutId, parent, false);
            viewHolder = createViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        onBindViewHolder(viewHolder, position);
        return convertView;
    }

    public abstract ViewHolder createViewHolder(View contentView);

    public abstract void onBindViewHolder(ViewHolder viewHolder, int position);

}
