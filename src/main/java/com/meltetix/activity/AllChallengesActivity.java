/*
 * Shows one paged list of challenges, with current challenges first and past ones after them,
 * loaded in pages of 25 by two loaders. The LoadMoreListener methods hasMore and getMore, given to
 * the adapter, decide which loader fetches next. The current-loader callback requests the first
 * past page itself once every current row is held. Both loaders share dataList, the needToConsume
 * flag and the loading footer. Tapping a row opens ViewChallengeActivity for a result, and that
 * result removes or replaces the tapped row and adjusts the totals.
 */
package com.meltetix.activity;

import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.meltetix.R;
import com.meltetix.adapter.ChallengesAdapter;
import com.meltetix.adapter.LoadMoreAdapter;
import com.meltetix.data.entity.Challenge;
import com.meltetix.data.entity.ChallengesList;
import com.meltetix.loader.GetCurrentChallengesLoader;
import com.meltetix.loader.GetPastChallengesLoader;
import com.meltetix.utils.DialogsUtil;
import com.meltetix.view.ListFooterLoading;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AllChallengesActivity extends ActivityParent implements LoadMoreAdapter.LoadMoreListener, AdapterView.OnItemClickListener{

    /**
     * Total number of current challenges, taken from the first current page. hasMore and getMore
     * compare dataList.size() against it, and a rejected current row lowers it by one.
     */
    private long resultsCountCurrent = 0;
    /**
     * Current page counter. While it is 0, the next current result is treated as the first page,
     * which records the total and clears the list.
     */
    private int currentPageCurrent = 0;

    /**
     * Past counterparts of the two fields above. Past page 0 records its total but does not clear
     * the list.
     */
    private long resultsCountPast = 0;
    private int currentPagePast = 0;

    /**
     * Loader ids. Each callback acts only on a result from its own id.
     */
    final int CURRENT_CHALLENGES_LOADER_ID = 29842039;
    final int PAST_CHALLENGES_LOADER_ID = 98420392;

    /**
     * Built on the first request of each kind, then reused for every later init or restart of that
     * loader.
     */
    private LoaderManager.LoaderCallbacks<ChallengesList> currentChallengesLoaderCallbacks, pastChallengesLoaderCallbacks;

    private transient ListView listView;

    private transient ListFooterLoading loadingFooter;

    /**
     * Set by each request and cleared by the first matching result, so a result delivered again
     * without a new request is not appended twice.
     */
    private boolean needToConsume;
    /**
     * All current rows come first, then past rows. The adapter is built on this same list, and
     * every append, removal or replacement is followed by notifyDataSetChanged.
     */
    private List<Challenge> dataList;
    private ChallengesAdapter adapter;

    /**
     * Shown in onCreate, then dismissed and set to null by the first result from either loader.
     */
    ProgressDialog progressDialog;

    /**
     * Position of the last tapped row, or -1 when no detail result is pending.
     */
    private int selectedChallenge = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_dashboard);

        findViewById(R.id.create_button).setVisibility(View.GONE);

        listView = (ListView) findViewById(R.id.challenges_list);
        listView.setEmptyView(findViewById(R.id.empty_view));
        loadingFooter = new ListFooterLoading(this);
        // The footer is added before setAdapter so it can be added and removed later. On older
        // platform versions, footers could only be added before an adapter was set. It is not
        // selectable, so a tap on it opens nothing.
        listView.addFooterView(loadingFooter, null, false);
        dataList = new ArrayList<>();
        adapter = new ChallengesAdapter(this, dataList, this);
        listView.setAdapter(adapter);
        listView.removeFooterView(loadingFooter);
        listView.setOnItemClickListener(this);

        if(progressDialog == null){
            progressDialog = DialogsUtil.showLoadingDialog(this);
        }

        // Requests the first 25 current rows. Past rows are requested only after every current row
        // is held.
        getCurrentChallenges(0, 25);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_all_challenges, menu);
        return true;
    }

    /**
     * Shows the footer, marks a request as pending, and then starts the loader with the given row
     * range.
     */
    private void getCurrentChallenges(long startRow, int numRows) {
        listView.addFooterView(loadingFooter, null, false);
        needToConsume = true;
        if(currentChallengesLoaderCallbacks == null) {

            currentChallengesLoaderCallbacks = new LoaderManager.LoaderCallbacks<ChallengesList>() {
                @Override
                public Loader<ChallengesList> onCreateLoader(int id, Bundle args) {
                    GetCurrentChallengesLoader loader = new GetCurrentChallengesLoader(AllChallengesActivity.this);
                    loader.setStartRow(args.getLong("startRow"));
                    loader.setNumRows(args.getInt("numRows"));
                    return loader;
                }

                @Override
                public void onLoadFinished(Loader<ChallengesList> loader, ChallengesList data) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // Results are consumed only when a request is pending, so the footer is
                    // removed once per request.
                    if (loader.getId() == CURRENT_CHALLENGES_LOADER_ID && needToConsume) {
                        needToConsume = false;
                        listView.removeFooterView(loadingFooter);
                        if(data != null && data.getSuccess()){
                            // A first page sets the total and replaces anything held, so the list
                            // always starts with current rows.
                            if(currentPageCurrent == 0){
                                resultsCountCurrent = data.getTotal();
                                dataList.clear();
                            }
                            // For example, with a total of 30, page 0 adds 25 rows and stops.
                            // getMore then asks for 25 rows from row 25, the list reaches 30, and
                            // past page 0 is requested. With a total of 0, the past page is
                            // requested at once.
                            if(data.getChallenges() != null) {
                                dataList.addAll(data.getChallenges());
                                adapter.notifyDataSetChanged();
                            }
                            // need to check if we reached the end of the current list and only then call the other loader
                            if(dataList.size() == resultsCountCurrent){
                                //get the first batch of past data
                                getPastChallenges(0, 25);
                            }
                        } else{
                            // On a null or failed result, the list and totals stay as they were,
                            // and only the footer removal above has taken effect.
                            Toast.makeText(AllChallengesActivity.this, R.string.general_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                // Does nothing, so the list keeps its rows when the loader is reset.
                @Override
                public void onLoaderReset(Loader<ChallengesList> loader) {

                }
            };
        }

        Bundle args = new Bundle();
        args.putLong("startRow", startRow);
        args.putInt("numRows", numRows);
        // initLoader would reuse an existing loader with its old arguments, so a loader that
        // already exists is restarted with the new row range instead.
        if (getLoaderManager().getLoader(CURRENT_CHALLENGES_LOADER_ID) == null) {
            getLoaderManager().initLoader(CURRENT_CHALLENGES_LOADER_ID, args, currentChallengesLoaderCallbacks);
        } else {
            getLoaderManager().restartLoader(CURRENT_CHALLENGES_LOADER_ID, args, currentChallengesLoaderCallbacks);
        }
    }

    /**
     * Mirrors getCurrentChallenges for past rows. Its results are appended after the current rows
     * and trigger no further request.
     */
    private void getPastChallenges(long startRow, int numRows) {
        listView.addFooterView(loadingFooter, null, false);
        needToConsume = true;
        if(pastChallengesLoaderCallbacks == null) {

            pastChallengesLoaderCallbacks = new LoaderManager.LoaderCallbacks<ChallengesList>() {
                @Override
                public Loader<ChallengesList> onCreateLoader(int id, Bundle args) {
                    GetPastChallengesLoader loader = new GetPastChallengesLoader(AllChallengesActivity.this);
                    loader.setStartRow(args.getLong("startRow"));
                    loader.setNumRows(args.getInt("numRows"));
                    return loader;
                }

                @Override
                public void onLoadFinished(Loader<ChallengesList> loader, ChallengesList data) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (loader.getId() == PAST_CHALLENGES_LOADER_ID && needToConsume) {
                        needToConsume = false;
                        listView.removeFooterView(loadingFooter);
                        if(data != null && data.getSuccess()){
                            // The list is not cleared here, because the current rows already held
                            // must stay ahead of the past rows.
                            if(currentPagePast == 0){
                                resultsCountPast = data.getTotal();
                            }
                            if(data.getChallenges() != null) {
                                dataList.addAll(data.getChallenges());
                                adapter.notifyDataSetChanged();
                            }
                        } else{
                            Toast.makeText(AllChallengesActivity.this, R.string.general_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onLoaderReset(Loader<ChallengesList> loader) {

                }
            };
        }

        Bundle args = new Bundle();
        args.putLong("startRow", startRow);
        args.putInt("numRows", numRows);
        if (getLoaderManager().getLoader(PAST_CHALLENGES_LOADER_ID) == null) {
            getLoaderManager().initLoader(PAST_CHALLENGES_LOADER_ID, args, pastChallengesLoaderCallbacks);
        } else {
            getLoaderManager().restartLoader(PAST_CHALLENGES_LOADER_ID, args, pastChallengesLoaderCallbacks);
        }
    }

    /**
     * More rows exist until the list holds both totals. For example, with 30 current and 10 past,
     * this stays true until 40 rows are held.
     */
    @Override
    public boolean hasMore() {
        return dataList.size() < resultsCountCurrent + resultsCountPast;
    }

    @Override
    public void getMore() {
        // Current pages are loaded until every current row is held, then past pages. The row
        // offset is the count of rows of that kind held, so a removed row shifts no later row
        // past it. Past page 0 is requested directly by the current callback.
        if(dataList.size() < resultsCountCurrent) {
            currentPageCurrent++;
            getCurrentChallenges(dataList.size(), 25);
        } else {
            currentPagePast++;
            // The past offset counts past rows already held. For example, with 30 current rows and
            // 55 rows held, the next past page starts at past row 25.
            getPastChallenges(dataList.size() - resultsCountCurrent, 25);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The footer is added after the rows and cannot be selected, so the position indexes
        // dataList directly.
        selectedChallenge = position;
        Intent viewChallengeIntent = new Intent(this, ViewChallengeActivity.class);
        viewChallengeIntent.putExtra("challenge", dataList.get(position));
        startActivityForResult(viewChallengeIntent, ViewChallengeActivity.VIEW_CHALLENGE_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // CHALLENGE_REJECTED removes the selected row and CHALLENGE_UPDATED replaces it with the
        // returned challenge. Any other code changes nothing.
        if (requestCode == ViewChallengeActivity.VIEW_CHALLENGE_REQUEST) {
            if (resultCode == ViewChallengeActivity.CHALLENGE_REJECTED) {
                handleChallengeRejected();
            } else if (resultCode == ViewChallengeActivity.CHALLENGE_UPDATED) {
                Serializable sChallenge = data.getSerializableExtra("challenge");
                // The instanceof check is also false for a missing extra, so a null extra changes
                // nothing.
                if (sChallenge instanceof Challenge) {
                    handleChallengeUpdated((Challenge) sChallenge);
                }
            }
        }
    }

    /**
     * Removes the last tapped row and lowers the matching total, so hasMore and the offsets in
     * getMore stay consistent with the list size.
     */
    public void handleChallengeRejected(){
        //remove the selected item
        if(selectedChallenge != -1){
            // Current rows come first, so the position tells which total loses the row.
            if(selectedChallenge < resultsCountCurrent) {
                // For example, with 30 current rows, rejecting position 12 leaves a current total
                // of 29.
                resultsCountCurrent--;
            } else {
                resultsCountPast--;
            }
            dataList.remove(selectedChallenge);
            // The position is reset so that a repeated result cannot remove another row.
            selectedChallenge = -1;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the last tapped row in place. Both totals stay as they are, because the row count
     * is unchanged.
     */
    public void handleChallengeUpdated(Challenge challenge){
        if(selectedChallenge != -1){
            dataList.set(selectedChallenge, challenge);
            adapter.notifyDataSetChanged();
            selectedChallenge = -1;
        }
    }
}
