/*
 * Shows a paged list of progress log entries, one ViewProgressLoggedListCell per entry, while
 * LoadMoreAdapter asks its listener for further pages as the user scrolls.
 */
package com.meltetix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.meltetix.data.entity.ProgressLog;
import com.meltetix.view.ViewProgressLoggedListCell;

import java.util.List;

public class ChallengeProgressAdapter extends LoadMoreAdapter<ProgressLog> {

    public ChallengeProgressAdapter(Context context, List<ProgressLog> data, LoadMoreListener listener) {
        super(context, data, listener);
    }

    @Override
    protected View getViewDelegate(int position, View convertView, ViewGroup parent) {
        ViewProgressLoggedListCell cell;
        if (convertView == null) {
            cell = new ViewProgressLoggedListCell(context);
        } else {
            // The cast holds only while this list shows rows created by this adapter.
            cell = (ViewProgressLoggedListCell) convertView;
        }
        cell.displayProgressUpdate(dataList.get(position));
        return cell;
    }

    public void setTotalUpdates(int totalUpdates) {
    }
}
