package com.meltetix.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.meltetix.R;
import com.meltetix.adapter.ChallengeProgressAdapter;
import com.meltetix.data.entity.Challenge;
import com.meltetix.data.entity.ProgressLog;
import com.meltetix.data.entity.ProgressLogList;
import com.meltetix.data.entity.Work;
import com.meltetix.loader.GetProgressUpdatesLoader;
import com.meltetix.utils.FlurryHelper;
import com.meltetix.view.ListFooterLoading;
import com.meltetix.view.ViewChallengesListCell;

import java.util.ArrayList;
import java.util.List;

/**
 * Base screen for one challenge: a header, a primary button and a paged list of progress updates.
 * The subclass must set listView in customInit, because onCreateView loads the first page right
 * after it returns. updatesAdapter must be set before a load finishes.
 */
public abstract class ViewChallengeDetailsFragmentBase extends Fragment implements View.OnClickListener {

	private static final String CHALLENGE_BUNDLE_KEY = "challenge";

	//	Challenge object displayed by this fragment
	Challenge challenge;
	Work work;

	//	Have we checked to see if this challenge has ended?
	boolean challengeEnded = false;

	//	Views, etc
	ChallengeProgressAdapter updatesAdapter;
	ListView listView;
	ViewChallengesListCell header;
	TextView primaryButton;

	//	Loader callbacks
	private LoaderManager.LoaderCallbacks<ProgressLogList> progressLoaderCallbacks;
	/**
	 * An arbitrary ID. It only has to be unique within this fragment's LoaderManager.
	 */
	private final int PROGRESS_LOADER_ID = 2185923;

	//	Updates array to display challenges
	List<ProgressLog> updatesList;

	//	Current page of results we're on
	int currentPage = 0;

	//	Flag that we need to process the data returned
	boolean needToConsumeData = false;

	//	Our footer
	ListFooterLoading loadingView;

	//	Total updates
	long totalUpdates;

	/**
	 * Creates a new instance of this fragment to display a Challenge
	 *
	 * @return The new instance
	 */
	public static ViewChallengeDetailsFragment newInstance(Challenge challenge) {
		// The concrete subclass is built here, so every instance gets the challenge in its
		// arguments.
		ViewChallengeDetailsFragment f = new ViewChallengeDetailsFragment();
		Bundle args = new Bundle();
		args.putSerializable(CHALLENGE_BUNDLE_KEY, challenge);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		// The arguments must hold a non-null challenge, because setChallenge dereferences it. The
		// header does not exist yet, so only the fields are set here.
		setChallenge((Challenge)getArguments().getSerializable(CHALLENGE_BUNDLE_KEY));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fail early: the header callback later casts getActivity() to this listener.
		if (!(activity instanceof ViewChallengeDetailsFragmentBase.ViewChallengeDetailsListener)) {
			throw new IllegalStateException("The host activity must implement the ViewChallengeDetailsListener");
		}
		FlurryHelper.sendFlurryEvent(activity, "ViewChallenge");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		/*
		* Check saved instance state for challenge
		* */
		if ((savedInstanceState != null) && (savedInstanceState.getSerializable(CHALLENGE_BUNDLE_KEY) != null)) {
			// Saved state wins over the arguments. It is assigned directly, so work and
			// challengeEnded keep the values computed in onCreate.
			challenge = (Challenge)savedInstanceState.getSerializable(CHALLENGE_BUNDLE_KEY);
		}

		/*
		* Create the view
		* */
		View view = inflater.inflate(R.layout.fragment_view_challenge, null);

		/*
		* Set up challenge header
		* */
		header = (ViewChallengesListCell) view.findViewById(R.id.challenge_header);
		header.setOnStartStudyingListener(new ViewChallengesListCell.OnStartStudyingListener() {
			@Override
			public void onStartStudying(String bookId) {
				ViewChallengeDetailsListener viewChallengeDetailsListener = (ViewChallengeDetailsListener)
						getActivity();
				viewChallengeDetailsListener.startReadingAt(bookId);
			}
		});

		/*
		* Set up primary button
		* */
		primaryButton = (TextView)view.findViewById(R.id.primary_button);
		primaryButton.setOnClickListener(this);

		/*
		* Create footer
		* */
		loadingView = new ListFooterLoading(getActivity());
		// Created before customInit, so the subclass can build its adapter on this list.
		updatesList = new ArrayList<ProgressLog>();

		/*
		* Handle custom init
		* */
		customInit(view);

		/*
		* Now set properties
		* */
		if (challenge != null) {

			// Set the header data
			header.setChallengeData(challenge, false);

			// Hide the primary button if the challenge has ended or succeeded
			if ((challengeEnded) || (header.getChallengeSuccess())) {
				// Done here because setChallenge ran in onCreate, before the header existed.
				primaryButton.setVisibility(View.GONE);
			}
		}

		/*
		* Get updates
		* */
		currentPage = 0;
		getProgressUpdates(0, 25);

		/*
		* Done
		* */
		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// With no challenge saved, onCreateView falls back to the one from the arguments.
		if (challenge != null) {
			outState.putSerializable(CHALLENGE_BUNDLE_KEY, challenge);
		}
	}

	/*****************************************************************
	 *
	 *                    Data management
	 *
	 ******************************************************************/
	/**
	 * Sets the challenge and, if the header exists, sets the data for the header
	 *
	 * @param currentChallenge the challenge to display
	 */
	private void setChallenge(Challenge currentChallenge) {

		// Set it as a field
		challenge = currentChallenge;
		// Requires a non-null challenge.
		work = challenge.getWork();

		// See if it's over
		if ((challenge.getEndDate() != null) && (challenge.getEndDate() < System.currentTimeMillis())) {
			// The end date is compared with System.currentTimeMillis, so it is epoch milliseconds.
			// The flag is only ever set, never cleared.
			challengeEnded = true;
		}

		// Now set the data on the header
		if (header != null) {
			header.setChallengeData(challenge, false);

			// Hide the primary button if the challenge has ended or succeeded
			if ((challengeEnded) || (header.getChallengeSuccess())) {
				primaryButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Adds the footer and marks data as pending. The footer is removed only when a matching result
	 * arrives.
	 */
	protected void getProgressUpdates(final long start, final int limit) {

		// Add the footer view
		listView.addFooterView(loadingView);

		// Set loading flag
		needToConsumeData = true;

		//Set up loader callbacks
		if (progressLoaderCallbacks == null) {
			// Built once and reused for every later page request.
			progressLoaderCallbacks = new LoaderManager.LoaderCallbacks<ProgressLogList>() {

				@Override
				public Loader<ProgressLogList> onCreateLoader(int id, Bundle args) {
					GetProgressUpdatesLoader progressLoader = new GetProgressUpdatesLoader(getActivity());
					// These keys must match the ones written into the bundle below.
					progressLoader.setChallengeId(args.getLong("challengeId"));
					progressLoader.setStartRow(args.getLong("startRow"));
					progressLoader.setNumRows(args.getInt("numRows"));
					return progressLoader;
				}

				@Override
				public void onLoadFinished(Loader<ProgressLogList> loader, ProgressLogList data) {

					// Make sure it's the progress loader
					if ((loader.getId() == PROGRESS_LOADER_ID) && needToConsumeData) {

						// Remove loading view
						listView.removeFooterView(loadingView);

						// Reset flag
						needToConsumeData = false;

						// Now process data and update the fragment
						if ((data != null) && (data.getSuccess() != null) && (data.getSuccess())) {

							// Reset list if it's the first page
							if (currentPage == 0) {
								// The first page replaces the list, and only the first page sets
								// the total. The int cast truncates totals above
								// Integer.MAX_VALUE.
								updatesList.clear();
								totalUpdates = data.getTotal();
								updatesAdapter.setTotalUpdates((int)totalUpdates);
							}

							// A null or empty page leaves the list and adapter untouched.
							if ((data.getUpdates() != null) && (data.getUpdates().size() > 0)) {
								updatesList.addAll(data.getUpdates());
								updatesAdapter.notifyDataSetChanged();
							}
						}
					}
				}

				@Override
				public void onLoaderReset(Loader<ProgressLogList> loader) {
				}
			};
		}

		//Create bundle
		Bundle args = new Bundle();
		args.putLong("challengeId", challenge.getServerId());
		args.putLong("startRow", start);
		args.putInt("numRows", limit);

		//Start loader
		if (getLoaderManager().getLoader(PROGRESS_LOADER_ID) != null) {
			// restartLoader is needed when a loader exists. initLoader would reuse the old loader
			// and its old start and row count.
			getLoaderManager().restartLoader(PROGRESS_LOADER_ID, args, progressLoaderCallbacks);
		} else {
			getLoaderManager().initLoader(PROGRESS_LOADER_ID, args, progressLoaderCallbacks);
		}
	}

	/**
	 * reset the challenge data upon successfully logging progress
	 *
	 * @param progressLog the newly logged progress update
	 * @param existingChallenge the updated challenge
	 */
	public void onProgressLogged(ProgressLog progressLog, Challenge existingChallenge) {
		this.challenge = existingChallenge;
		// A new log goes to the top of the list and counts toward the total.
		this.updatesList.add(0, progressLog);
		this.totalUpdates++;
		this.updatesAdapter.notifyDataSetChanged();
		this.header.setChallengeData(this.challenge, false);
	}

	/**
	 * Calls onto the subclass prior to setting values.
	 * You are obligated to set listView in here.
	 * @param view - the fragment's root view
	 */
	protected abstract void customInit(View view);

	/*****************************************************************
	 *
	 *                    Interfaces
	 *
	 ******************************************************************/
	public interface ViewChallengeDetailsListener {
		/**
		 * The host activity must implement this; onAttach enforces it.
		 */
		public void launchLogProgress();
		public void handleChallengeRejected();
		public void handleChallengeUpdated(Challenge updatedChallenge);
		public void startReadingAt(String bookId);
	}
}
