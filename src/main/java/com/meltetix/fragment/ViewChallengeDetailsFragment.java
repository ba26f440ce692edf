package com.meltetix.fragment;

import android.view.View;
import android.widget.ListView;

import com.meltetix.R;
import com.meltetix.adapter.ChallengeProgressAdapter;
import com.meltetix.adapter.LoadMoreAdapter;

public class ViewChallengeDetailsFragment extends ViewChallengeDetailsFragmentBase
        implements LoadMoreAdapter.LoadMoreListener {

    @Override
    public boolean hasMore() {
        // True while fewer updates are loaded than the server total reports.
        return totalUpdates > updatesList.size();
    }

    @Override
    public void getMore() {
        currentPage += 1;
        // Uses the same page size of 25 and starts after the updates held, so with 25 held it
        // asks for startRow 25.
        getProgressUpdates(updatesList.size(), 25);
    }

    @Override
    protected void customInit(View root) {
        listView = (ListView) root.findViewById(R.id.list_view);
        // Set up the loading footer
        listView.addFooterView(loadingView);
        updatesAdapter = new ChallengeProgressAdapter(getActivity(), updatesList, this);
        listView.setAdapter(updatesAdapter);
        // Remove the loading footer
        listView.removeFooterView(loadingView);
        listView.setEmptyView(root.findViewById(R.id.empty_view));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.primary_button:
                // The primary button starts a log progress event
                ((ViewChallengeDetailsListener) getActivity()).launchLogProgress();
                break;
        }
    }

}
