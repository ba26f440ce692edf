/*
 * Base for paged lists that ask for the next page before the user reaches the end. Each time the
 * row at getMoreOffset places before the last item is bound, the listener is asked whether more
 * data exists and, if so, to fetch it, once per data change. Subclasses build each row in
 * getViewDelegate, and notifyDataSetChanged clears the request flag so the next threshold can fire
 * again.
 */
package com.meltetix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Base adapter for allowing scrolling to continuously launch requests for more data, based on the scrolling of the current list
 * @param <T>   Type of object this adapter should hold
 */
public abstract class LoadMoreAdapter<T> extends BaseAdapter {

    protected Context context;
    protected List<T> dataList;
    /**
     * Blocks repeated requests while a page is loading; cleared only by notifyDataSetChanged.
     */
    protected boolean moreRequested = false;
    protected int pageSize = 25;
    /**
     * Default matches setPageSize's rule: 25 * 3 / 5 = 15.
     */
    protected int getMoreOffset = 15;
    protected LoadMoreListener listener;

    public interface LoadMoreListener {
        boolean hasMore();

        void getMore();
    }

    public LoadMoreAdapter(Context context, List<T> data, LoadMoreListener listener) {
        this.context = context;
        this.dataList = data;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return dataList != null && dataList.size() > position ? dataList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Fires only on the exact row offset places from the end, e.g. 50 items and offset 15 give
        // position 34; with 15 items or fewer the target is negative and never reached.
        if (position == dataList.size() - 1 - getMoreOffset) {
            if (listener != null && listener.hasMore() && !moreRequested) {
                moreRequested = true;
                listener.getMore();
            }
        }
        return getViewDelegate(position, convertView, parent);
    }

    protected abstract View getViewDelegate(int position, View convertView, ViewGroup parent);

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
        // Integer division, e.g. page size 40 gives an offset of 24 and 10 gives 6.
        this.getMoreOffset = pageSize * 3 / 5;
    }

    @Override
    public void notifyDataSetChanged() {
        // Cleared before redrawing so new data can trigger the next request when its threshold row
        // is bound.
        moreRequested = false;
        super.notifyDataSetChanged();
    }
}
