/*
 * Runs the challenge-creation form shared by its subclasses. On attach it starts a loader for all
 * works, indexing them by name and grouping the names by category under a leading custom entry.
 * Tapping the subject field opens a chooser through the host listener, which reports back through
 * onWorkSelected. The date picker sets the end date, and each change to the date or work refreshes
 * a chapters-per-day summary. The create button builds a Challenge with the current user as the
 * CREATOR challenger and lets the subclass add challengers. It then checks the name, end date and
 * work, asks the subclass for further checks and hands saving to the subclass.
 */
package com.meltetix.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.meltetix.GSApplication;
import com.meltetix.R;
import com.meltetix.data.entity.Challenge;
import com.meltetix.data.entity.Challenger;
import com.meltetix.data.entity.ChallengerStatus;
import com.meltetix.data.entity.User;
import com.meltetix.data.entity.Work;
import com.meltetix.loader.AllWorksLoader;
import com.meltetix.utils.DateUtils;
import com.meltetix.utils.KeyboardHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public abstract class CreateChallengeFragmentBase extends Fragment implements
		View.OnClickListener, DatePickerDialog.OnDateSetListener, OnWorkSelectedCallback {
	
	/**
	 * Set only when the activity implements the interface; while null, the chooser, custom-work
	 * and created callbacks are skipped.
	 */
	protected transient CreateChallengeFragmentListener listener;
	protected transient View root;

	private Calendar					endDate;
	/**
	 * Null until the loader delivers, so showSubjectSelector does nothing before the works load.
	 */
	protected Map<String, Work>			allWorks;				// Key is work name
	protected Challenge					createdChallenge;
	private Work						selectedWork;
	protected ProgressDialog			progressDialog;
	/**
	 * A TreeMap, so the chooser's categories come out in alphabetical order.
	 */
	private Map<String, List<String>>	worksByCategory;
	protected Activity					activity;
	
	private boolean 					selectedWorkIsCustom = false;
	
	private LoaderManager.LoaderCallbacks<List<Work>> allWorksCallbacks;
	private final int ALL_WORKS_LOADER_ID = 28194827;

	
	public static interface CreateChallengeFragmentListener {
		public void onChallengeCreated(Challenge challenge);
		public void launchBuildCustomCompilation();
		public boolean isNeedToUpdateCustomWork();
		public Work getCustomWorkData();
		public void showWorkChooser(Map<String, List<String>> worksByCategory, String selected, String header, OnWorkSelectedCallback callback);
	}
	
	public CreateChallengeFragmentBase() {
		// Blank
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
		
		if (activity instanceof CreateChallengeFragmentListener) {
			listener = (CreateChallengeFragmentListener) activity;
		}
		
		// Runs on every attach, so the works are reloaded whenever the fragment is attached again.
		preLoadWorks(activity);
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = layoutInflater.inflate(R.layout.fragment_create_challenge, container, false);
		root.findViewById(R.id.end_date_input).setOnClickListener(this);
		root.findViewById(R.id.subject_input).setOnClickListener(this);
		root.findViewById(R.id.friends_input).setOnClickListener(this);
		root.findViewById(R.id.create_button).setOnClickListener(this);
		return root;
	}



	@Override
	public void onResume() {
		super.onResume();
		
		
		
		// Picks up a custom compilation when the fragment resumes after the listener's builder;
		// onResume follows onCreateView, so root is already inflated here.
		if (listener != null && listener.isNeedToUpdateCustomWork()) {
			selectedWork = listener.getCustomWorkData();
			selectedWorkIsCustom = true;
			((TextView) root.findViewById(R.id.subject_input)).setText(selectedWork.getName());
			setSummary();
		}
		
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.end_date_input:
				showDateSelector();
				break;
			case R.id.subject_input:
				showSubjectSelector();
				break;
			case R.id.friends_input:
				showFriendsSelector();
				break;
			case R.id.create_button:
				createChallenge();
				break;
		}
	}
	
	
	
/*
 * DatePicker implementation
 */
	
	private void showDateSelector() {
		if (activity != null) {
			// The first opening defaults to tomorrow at the current time of day; that time of day
			// is kept through later picks.
			if (endDate == null ) {
				endDate = Calendar.getInstance();
				endDate.add(Calendar.DAY_OF_MONTH, 1);
			}
			
			Calendar minDate = Calendar.getInstance();
			minDate.add(Calendar.DAY_OF_MONTH, 1);
			// Only the hour is cleared, so the minimum is tomorrow with today's minutes. At 15:42
			// the earliest selectable moment is tomorrow at 00:42, which still bars today.
			minDate.set(Calendar.HOUR_OF_DAY, 0);
			
			DatePickerDialog dialog = new DatePickerDialog(
					activity, 
					this,
					endDate.get(Calendar.YEAR), 
					endDate.get(Calendar.MONTH), 
					endDate.get(Calendar.DAY_OF_MONTH));
			dialog.setTitle(R.string.challenge_end_date);
			dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
			dialog.show();
		}
	}

	@Override
	public void onDateSet(DatePicker datePicker, int year, int monthOfYear,
			int dayOfMonth) {
		// endDate is never null here, because the picker is only shown after showDateSelector has
		// set it.
		endDate.set(year, monthOfYear, dayOfMonth);
		// US locale gives an English month abbreviation, a two-digit day and a four-digit year.
		SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.US);
		
		((TextView) root.findViewById(R.id.end_date_input)).setText(sdf.format(endDate.getTime()));
		setSummary();
	}
	
/*
 * Selectors
 */
	
	private void showSubjectSelector() {
		if (allWorks != null && listener != null) {
			// An empty string means nothing is selected yet.
			String selected = "";
			if (selectedWork != null) {
				selected = selectedWork.getName();
			}
			KeyboardHelper.hideKeyboard(getActivity(), root);
			// Passes this fragment as the callback, so the chosen name arrives in onWorkSelected.
			listener.showWorkChooser(worksByCategory, selected, getString(R.string.choose_work_for_challenge), this);
		}
	}

	protected void showFriendsSelector() { 
		// No-op by default
	}
	
	private void setSummary() {
		// The summary needs both an end date and a work; until both are set it stays hidden.
		if (endDate != null && selectedWork != null) {
			Integer chapters = selectedWork.getChapterCount();
			String chapterLabel = selectedWork.getChapterLabelPlural();
			
			Integer books = selectedWork.getBookCount();
			String bookLabel = selectedWork.getBookLabelPlural();
			
			if (books == null) {
				books = 0;
			}
			if (books == 1) {
				bookLabel = selectedWork.getBookLabelSingular();
			}
			if (chapters == null) {
				chapters = 0;
			}
			if (chapters == 1) {
				chapterLabel = selectedWork.getChapterLabelSingular();
			}
			
			long now = System.currentTimeMillis();
			long end = endDate.getTimeInMillis();
			
			int days = DateUtils.getFullDaysBetween(now, end);
			
			// Rate is chapters per full day left. For 89 chapters and 30 days it is 89 / 30 ≈
			// 2.97. When days is 0 or negative it falls back to the whole chapter count, which
			// avoids dividing by zero.
			float rate = chapters;
			if (days > 0) {
				rate = chapters / new Float(days);
			}
			
			((TextView) root.findViewById(R.id.challenge_summary)).setText(String.format(
					getString(R.string.challenge_summary_formatted), 
					books,
					bookLabel,
					chapters,
					chapterLabel,
					days,
					rate,
					chapterLabel));
			root.findViewById(R.id.challenge_summary).setVisibility(View.VISIBLE);
		} else {
			root.findViewById(R.id.challenge_summary).setVisibility(View.GONE);
		}
	}
	
	private void preLoadWorks(final Context ctx) {
		// Built once and reused, so later attaches restart the loader with the same callbacks.
		if (allWorksCallbacks == null) {
			allWorksCallbacks = new LoaderManager.LoaderCallbacks<List<Work>>() {

				@Override
				public Loader<List<Work>> onCreateLoader(int id, Bundle args) {
					return new AllWorksLoader(ctx);
				}

				@Override
				public void onLoadFinished(Loader<List<Work>> loader, List<Work> works) {
					// A null list leaves the previous maps as they were; otherwise both maps are
					// rebuilt from scratch.
					if (loader.getId() == ALL_WORKS_LOADER_ID && works != null) {
						allWorks = new HashMap<String, Work>();
						worksByCategory = new TreeMap<String, List<String>>();
						
						List<String> customList = new ArrayList<String>();
						// The custom group holds one entry, the create-compilation label;
						// onWorkSelected matches that label to launch the builder.
						customList.add(getString(R.string.create_custom_compilation));
						worksByCategory.put(getString(R.string.custom), customList);
						for (Work work : works) {
							// A repeated name overwrites the earlier work in allWorks but is
							// listed twice in its category.
							allWorks.put(work.getName(), work);
							// Names keep the loader's order within each category. A work whose
							// category equals the custom label is appended to the custom group.
							if (worksByCategory.get(work.getCategory()) == null) {
								worksByCategory.put(work.getCategory(), new ArrayList<String>());
							}
							worksByCategory.get(work.getCategory()).add(work.getName());
						}
					}
				}

				@Override
				public void onLoaderReset(Loader<List<Work>> loader) {
					// Nothing to do here.
				}
			};
		}
		
		
		// The first call creates the loader; later calls restart it so a reattached fragment gets
		// fresh data instead of the cached result.
		if (getLoaderManager().getLoader(ALL_WORKS_LOADER_ID) == null) {
			// Load the works.
			getLoaderManager().initLoader(ALL_WORKS_LOADER_ID, null, allWorksCallbacks);
		} else {
			getLoaderManager().restartLoader(ALL_WORKS_LOADER_ID, null, allWorksCallbacks);
		}
	}
	
/*
 * Creating the challenge
 */
	
	private void createChallenge() {
		// Each press builds a fresh Challenge starting now. A missing end date or work is left
		// unset for validation to report.
		createdChallenge = new Challenge();
		createdChallenge.setName(((TextView) root.findViewById(R.id.name_input)).getText().toString());
		createdChallenge.setStartDate(System.currentTimeMillis());
		if (endDate != null) {
			createdChallenge.setEndDate(endDate.getTimeInMillis());
		}
		if (selectedWork != null) {
			createdChallenge.setWork(selectedWork);
		}
		
		List<Challenger> challengerArray = new ArrayList<Challenger>();
		Challenger challenger = new Challenger();
		
		User currentUser = GSApplication.getCurrentUser();
		challenger.setStatus(ChallengerStatus.CREATOR);
		// With no current user, the creator challenger carries only its CREATOR status.
		if (currentUser != null) {
			challenger.setUsername(currentUser.getUsername());
			challenger.setUserId(currentUser.getUserId());
			challenger.setEmail(currentUser.getEmail());
			challenger.setRealName(currentUser.getRealName());
		}
		challengerArray.add(challenger);
		createdChallenge.setCreator(challenger);
		createdChallenge.setChallengers(challengerArray);
		
		// Runs before validation, so the subclass can append challengers to the same list the
		// challenge now holds.
		completeCreateChallenge(challengerArray);
		
		if (validateChallenge()) {
			saveChallenge();
		}
	}
	
	protected abstract void completeCreateChallenge(List<Challenger> challenger);

	/**
	 * Checks in order: name, end date, work, then the subclass. The first failure stops the rest,
	 * so at most one toast appears.
	 */
	private boolean validateChallenge() {
		boolean isValid = true;
		
		if (createdChallenge == null) {
			isValid = false;
		} 
		
		if (isValid && TextUtils.isEmpty(createdChallenge.getName())) {
			isValid= false;
			Toast.makeText(activity, R.string.challenge_name_error, Toast.LENGTH_LONG).show();
		} 
		
		if (isValid && createdChallenge.getEndDate() == null) {
			isValid = false;
			Toast.makeText(activity, R.string.challenge_end_date_error, Toast.LENGTH_LONG).show();
		}
		
		if (isValid && createdChallenge.getWork() == null) {
			isValid = false;
			Toast.makeText(activity, R.string.challenge_work_error, Toast.LENGTH_LONG).show();
		} 
		
		if (isValid) {
			isValid = continueValidateChallenge();
		}
	
		return isValid;
	}
	
	protected abstract boolean continueValidateChallenge();
	protected abstract void saveChallenge();
	
	
	private void launchBuildCustom() {
		if (listener != null) {
			listener.launchBuildCustomCompilation();
		}
	}

	@Override
	public void onWorkSelected(String workName) {
		if (!TextUtils.isEmpty(workName)) {
			// The custom entry does not change selectedWork; the built work arrives later through
			// onResume.
			if (workName.equals(getString(R.string.create_custom_compilation))) {
				launchBuildCustom();
			} else {
				// A name not in allWorks leaves selectedWork null, which hides the summary.
				selectedWork = allWorks.get(workName);
				selectedWorkIsCustom = false;
				((TextView) root.findViewById(R.id.subject_input)).setText(workName);
				setSummary();
			}
		}
		
	}
	
	
}
