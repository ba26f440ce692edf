/*
 * Shows a paged list of challenges in ViewChallengesListCell rows, with LoadMoreAdapter asking for
 * more pages as the list nears its end.
 */
package com.meltetix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.meltetix.data.entity.Challenge;
import com.meltetix.view.ViewChallengesListCell;

import java.util.List;

public class ChallengesAdapter extends LoadMoreAdapter<Challenge> {
    public ChallengesAdapter(Context context, List<Challenge> data, LoadMoreListener listener) {
        super(context, data, listener);
    }

    @Override
    protected View getViewDelegate(int position, View convertView, ViewGroup parent) {
        ViewChallengesListCell cell;
        if (convertView == null) {
            cell = new ViewChallengesListCell(context);
        } else {
            // Recycled rows are cast directly, so this list must only receive views this adapter
            // made.
            cell = (ViewChallengesListCell) convertView;
        }
        cell.setChallengeData(dataList.get(position), true);
        return cell;
    }
}
