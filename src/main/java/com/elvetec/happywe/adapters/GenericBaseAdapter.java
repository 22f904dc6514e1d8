/*
 * Abstract BaseAdapter over a replaceable List that leaves getView to subclasses and supplies the
 * count, item lookup and an optional click callback typed to the item. Subclasses read the
 * protected context and listener when they build rows.
 */
package com.elvetec.happywe.adapters;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class GenericBaseAdapter<T> extends BaseAdapter {

    public interface OnItemClickListener<T> {
        public void onClick(T item);
    }

    private List<T> data;
    protected Context context;
    protected OnItemClickListener<T> listener;

    public GenericBaseAdapter(Context context, List<T> data, OnItemClickListener<T> clickListener) {
        this.context = context;
        this.listener = clickListener;
        this.data = data;
    }

    @Override
    public int getCount() {
        // A null list reads as empty, so the adapter works before data arrives; getItem likewise
        // returns null.
        if (data == null) return 0;
        return data.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public T getItem(int position) {
        if (data == null) return null;
        return data.get(position);
    }

    public void setData(List<T> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Appends to the held list in place, so the List passed to the constructor or to setData
     * changes too, then redraws.
     */
    public void addData(List<T> data) {
        this.data.addAll(data);
        notifyDataSetChanged();
    }

}
