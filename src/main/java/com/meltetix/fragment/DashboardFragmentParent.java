package com.meltetix.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.meltetix.R;
import com.meltetix.adapter.ChallengesAdapter;
import com.meltetix.adapter.LoadMoreAdapter;
import com.meltetix.data.entity.Challenge;
import com.meltetix.data.entity.ChallengesList;
import com.meltetix.loader.GetCurrentChallengesLoader;
import com.meltetix.utils.DialogsUtil;
import com.meltetix.utils.FlurryHelper;
import com.meltetix.view.ListFooterLoading;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class for the dashboard fragment.
 */
public abstract class DashboardFragmentParent extends Fragment
        implements LoadMoreAdapter.LoadMoreListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener
{

    /**
     * The callback interface via which we communicate with the host
     */
    DashboardFragmentListener listener;
    /**
     * A ProgressDialog to use to tell the user we're loading data
     */
    ProgressDialog progressDialog;
    /**
     * The host activity (saved in onAttach)
     */
    protected Activity activity;
    /**
     * The root view (set in initialization)
     */
    private transient View root;
    /**
     * The ListView for the list of current challenges (set in initialization)
     */
    private transient ListView listView;
    /**
     * The footer to show while data is loading
     */
    private transient ListFooterLoading loadingFooter;
    /**
     * The total number of challenges available on the server
     */
    private long resultsCount = 0L;
    /**
     * The page of data we are currently on
     */
    private int currentPage = 0;

    /**
     * Used to control whether we process results or ignore them (set in getChallenges)
     */
    private boolean needToConsume;
    /**
     * The callback via which we communicate with the LoaderManager
     */
    private LoaderManager.LoaderCallbacks<ChallengesList> challengesLoaderCallbacks;
    /**
     * An arbitrary number we use to ID this classes loader
     */
    final int CHALLENGES_LOADER_ID = 29849203;
    /**
     * The list of current challenges
     */
    protected List<Challenge> dataList;
    /**
     * The adapter we'll use to display our data
     */
    private ChallengesAdapter adapter;
    /**
     * Index into dataList of the row last clicked or long-clicked, or -1 for none.
     * handleChallengeRejected and handleChallengeUpdated act on this row and then reset it to -1.
     */
    int selectedChallenge = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_dashboard, container, false);

        root.findViewById(R.id.create_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.handleCreateChallengeClick();
                }
            }
        });
        listView = (ListView) root.findViewById(R.id.challenges_list);
        // Set up the empty view, if necessary
        listView.setEmptyView(root.findViewById(R.id.empty_view));
        // Set up the footer for progress
        loadingFooter = new ListFooterLoading(activity);
        // The footer is added before setAdapter so the ListView wraps the adapter in one that
        // supports footers. getChallenges can then add the footer again later. It is removed right
        // away until a load starts. It is not selectable, so a tap on it opens nothing.
        listView.addFooterView(loadingFooter, null, false);

        // Set up the adapter.
        dataList = new ArrayList<>();
        adapter = new ChallengesAdapter(activity, dataList, this);
        listView.setAdapter(adapter);
        listView.removeFooterView(loadingFooter);

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // onLoadFinished dismisses this dialog and sets it to null, so a new one is created only
        // when none is pending.
        if (progressDialog == null) {
            progressDialog = DialogsUtil.showLoadingDialog(activity);
        }
        // The first page is rows 0-24. The page size of 25 must match the one in getMore.
        currentPage = 0;
        getChallenges(0, 25);

        doExtraOnCreateView();

        return root;
    }

    /**
     * Called after the first load has been requested, so subclasses can rely on the views and
     * dataList existing.
     */
    protected abstract void doExtraOnCreateView();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // The listener is optional. It stays null if the host does not implement the interface, so
        // every use checks for null.
        if (activity instanceof DashboardFragmentListener) {
            listener = (DashboardFragmentListener) activity;
        }
        FlurryHelper.sendFlurryEvent(activity, "DashboardVisit");
    }

    /**
     * Initialize the loader to get this list of challenges or restart it if necessary
     */
    private void getChallenges(final long startRow, final int numRows) {
        // Set up the footer for progress
        listView.addFooterView(loadingFooter, null, false);
        // Only the first onLoadFinished after each request is processed. A result the
        // LoaderManager delivers again, for example on restart, is ignored. The progress dialog is
        // still dismissed.
        needToConsume = true;
        if (challengesLoaderCallbacks == null) {
            // Created once and reused, so every request shares the same needToConsume flag and
            // list.
            challengesLoaderCallbacks = new LoaderManager.LoaderCallbacks<ChallengesList>() {
                @Override
                public Loader<ChallengesList> onCreateLoader(int id, Bundle args) {
                    GetCurrentChallengesLoader loader = new GetCurrentChallengesLoader(activity);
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
                    // needToConsume is cleared before the data is handled, so a repeated delivery
                    // of the same result cannot append the page twice.
                    if (loader.getId() == CHALLENGES_LOADER_ID && needToConsume) {
                        needToConsume = false;

                        listView.removeFooterView(loadingFooter);

                        if (data != null && data.getSuccess()) {
                            // Page 0 means a refresh. The server total is read only from the first
                            // page, and the old rows are dropped before the new ones are added.
                            if (currentPage == 0) {
                                resultsCount = data.getTotal();
                                // We are on the first page, so we're refreshing
                                dataList.clear();
                            }
                            if (data.getChallenges() != null) {
                                dataList.addAll(data.getChallenges());
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(activity, R.string.general_error, Toast.LENGTH_SHORT).show();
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
        // initLoader would reuse an existing loader with its old args. restartLoader is needed so
        // the new startRow and numRows take effect.
        if (getLoaderManager().getLoader(CHALLENGES_LOADER_ID) == null) {
            getLoaderManager().initLoader(CHALLENGES_LOADER_ID, args, challengesLoaderCallbacks);
        } else {
            getLoaderManager().restartLoader(CHALLENGES_LOADER_ID, args, challengesLoaderCallbacks);
        }
    }

    @Override
    public boolean hasMore() {
        // With 60 on the server and 50 loaded, this returns true. handleChallengeAdded raises
        // resultsCount and handleChallengeRejected lowers it, to keep this count in step with local
        // inserts and removals.
        return resultsCount > dataList.size();
    }

    @Override
    public void getMore() {
        currentPage += 1;
        // The next page starts after the rows held, so with 50 held it covers rows 50-74.
        getChallenges(dataList.size(), 25);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedChallenge = position;
        if (listener != null) {
            listener.handleDisplayChallengeDetails(dataList.get(position));
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        selectedChallenge = position;
        // Returns true to consume the long click, so onItemClick does not also fire for the same
        // row.
        new AlertDialog.Builder(activity)
                .setCancelable(true)
                .setMessage(R.string.delete_challenge_confirm)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel clears the selection. Continue keeps it, so deleteChallenge and
                        // handleChallengeRejected know which row to drop.
                        selectedChallenge = -1;
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteChallenge();
                        dialog.dismiss();
                    }
                })
                .show();
        return true;
    }

    /**
     * Called while selectedChallenge still holds the long-clicked row.
     */
    protected abstract void deleteChallenge();

    /**
     * The call via which the host provides us with callbacks.
     */
    public interface DashboardFragmentListener {
        /**
         * Called when the user clicks the "Create New Challenge" button
         */
        void handleCreateChallengeClick();

        void handleDisplayChallengeDetails(Challenge challenge);
    }

    public void handleChallengeRejected() {
        if (selectedChallenge != -1) {
            dataList.remove(selectedChallenge);
            resultsCount--;
            selectedChallenge = -1;
            adapter.notifyDataSetChanged();
        }
    }

    public void handleChallengeUpdated(Challenge challenge) {
        if (selectedChallenge != -1) {
            dataList.set(selectedChallenge, challenge);
            adapter.notifyDataSetChanged();
            selectedChallenge = -1;
        }
    }

    /**
     * Inserts the new challenge before the first row that ends strictly later. For existing end
     * dates 10, 20 and 30, a new end date of 25 goes at index 2. An equal end date goes after the
     * existing rows. Rows with a null end date are skipped. If no row ends later, the challenge is
     * appended.
     */
    public void handleChallengeAdded(Challenge challenge) {
        resultsCount++;
        // The new challenge's end date must not be null, because unboxing it here would throw.
        long endTime = challenge.getEndDate();
        //The list of challenges is sorted with the challenges that end soonest at the top.
        // based on this, we want to ensure that the new challenge gets inserted in the correct order
        boolean added = false;
        if (dataList.size() > 0) {
            for (int i = 0; i < dataList.size(); i++) {
                if (dataList.get(i).getEndDate() != null) {
                    long existingEnd = dataList.get(i).getEndDate();
                    if (existingEnd > endTime) {
                        dataList.add(i, challenge);
                        added = true;
                        break;
                    }
                }
            }
        }
        if (!added) {
            dataList.add(challenge);
        }
        adapter.notifyDataSetChanged();
    }
}
