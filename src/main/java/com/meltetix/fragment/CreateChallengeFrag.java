/*
 * Creates a challenge for the current user only. The base form is reused with the friends and
 * at-stake fields hidden, and no challengers are added beyond the creator. No extra validation is
 * applied. Saving runs on a background thread: it records analytics events, stores the challenge
 * through ChallengesDao, then on the UI thread closes the loading dialog, shows a toast and tells
 * the listener on success.
 */
package com.meltetix.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.meltetix.R;
import com.meltetix.data.dao.ChallengesDao;
import com.meltetix.data.entity.Challenger;
import com.meltetix.utils.DialogsUtil;
import com.meltetix.utils.FlurryHelper;

import java.util.List;

public class CreateChallengeFrag extends CreateChallengeFragmentBase {

	@Override
	public View onCreateView(LayoutInflater layoutInflater,
			ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(layoutInflater, container, savedInstanceState);
		// Hides both the label and the input of each field, so this variant never collects friends
		// or stakes.
		view.findViewById(R.id.friends_label).setVisibility(View.GONE);
		view.findViewById(R.id.friends_input).setVisibility(View.GONE);
		view.findViewById(R.id.at_stake_label).setVisibility(View.GONE);
		view.findViewById(R.id.at_stake_input).setVisibility(View.GONE);
		
		return view;
	}

	@Override
	protected void completeCreateChallenge(List<Challenger> challengers) {
		// Nothing more to be done.
	}

	@Override
	public boolean continueValidateChallenge() {
		return true;
	}

	@Override
	protected void saveChallenge() {
		progressDialog = DialogsUtil.showLoadingDialog(activity);
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				FlurryHelper.sendFlurryEvent(activity, "ChallengeCreated");
				// A name found in allWorks counts as a preset work. Anything else, such as a
				// custom compilation from the listener, is logged as a custom work.
				if (allWorks.containsKey(createdChallenge.getWork().getName())) {
					FlurryHelper.sendFlurryEvent(activity, "ChallengeCreatedStandardWork");
				} else {
					FlurryHelper.sendFlurryEvent(activity, "ChallengeCreatedCustomWork");
				}
				// The DAO result decides which toast onPostExecute shows.
				return new ChallengesDao(activity).saveNewChallenge(createdChallenge);
			}
			@Override
		    protected void onPostExecute(Boolean result) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				if (result) {
					Toast.makeText(activity, R.string.success, Toast.LENGTH_SHORT).show();
					if (listener != null) {
						listener.onChallengeCreated(createdChallenge);
					}
				} else {
					Toast.makeText(activity, R.string.general_error, Toast.LENGTH_SHORT).show();
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
