/*
 * Saves the chapter progress the user marked in the base fragment's lists. saveProgress shows a
 * loading dialog and computes the net chapter change. If that change is zero, it asks the user to
 * confirm before calling finishSave; otherwise it calls finishSave straight away. finishSave
 * builds the progress log and sends it on a background thread; on success it adds the change to
 * the first challenger's chapter count, stores the challenge locally and sends an analytics event.
 * Back on the main thread it dismisses the dialog, shows a toast and, on success, hands the log
 * and challenge to the host.
 */
package com.meltetix.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.meltetix.R;
import com.meltetix.data.ProgressUpdatesDao;
import com.meltetix.data.dao.ChallengesDao;
import com.meltetix.utils.DialogsUtil;
import com.meltetix.utils.FlurryHelper;

import java.util.Locale;

public class LogProgressFragment extends LogProgressFragmentBase {

    /**
     * Net chapter change set by saveProgress and read by finishSave's background task, so it must
     * be assigned before finishSave runs; it can be negative.
     */
    private int aggregate;

    @Override
    protected void saveProgress() {
        // The loading dialog goes up before the zero check, so it stays behind the confirm dialog;
        // the cancel button and a back or outside cancel both dismiss it, while continue leaves it
        // for onPostExecute.
        progressDialog = DialogsUtil.showLoadingDialog(getActivity());
        // Adds minus removals: marking 3 chapters and unmarking 1 gives 2, while marking and then
        // unmarking the same chapter cancel out in the base class and give 0.
        aggregate = getAggregateNumLogged();
        // Make sure the user has actually logged something
        if (aggregate == 0) {

            // Uses the generic chapters string unless the work supplies a non-empty plural label.
            String chaptersLabel = getString(R.string.chapters);
            if (challenge.getWork() != null) {
                if (!TextUtils.isEmpty(challenge.getWork().getChapterLabelPlural())) {
                    chaptersLabel = challenge.getWork().getChapterLabelPlural();
                }
            }
            new AlertDialog.Builder(getActivity())
                    .setMessage(String
                            .format(Locale.US, getString(R.string.zero_length_log), chaptersLabel))
                    .setCancelable(true)
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    })
                    .setPositiveButton(R.string.continue_button, new DialogInterface.OnClickListener
                            () {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Continue saves a log with zero chapters anyway, and the loading
                            // dialog stays up until the task finishes.
                            finishSave();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    })
                    .show();
        } else {
            // Negative totals, with more chapters unmarked than marked, also save without a
            // prompt.
            finishSave();
        }
    }

    /**
     * Runs on THREAD_POOL_EXECUTOR, so it can run in parallel with other AsyncTasks instead of
     * waiting on the serial default executor.
     */
    private void finishSave() {
        // Call out to the server and try to log this progress
        new AsyncTask<Void, Void, Boolean>(){

            @Override
            protected Boolean doInBackground(Void... params) {
                // Fills updateLog, which onPostExecute later passes to the host.
                buildUpLog(aggregate);
                boolean success = new ProgressUpdatesDao(getActivity())
                        .logProgress(challenge.getServerId(), updateLog);

                if (success) {
                    //We need to update our local copy of the challenge too
                    int currentCount = 0;
                    // Only the first challenger entry is updated, and a null chapter count starts
                    // from 0, so a null count with aggregate 4 becomes 4.
                    if (challenge.getChallengers() != null &&
                            challenge.getChallengers().size() > 0 &&
                            challenge.getChallengers().get(0) != null) {
                        if (challenge.getChallengers().get(0).getChaptersRead() != null) {
                            currentCount = challenge.getChallengers().get(0).getChaptersRead();
                        }
                        currentCount += aggregate;
                        challenge.getChallengers().get(0).setChaptersRead(currentCount);

                        // Completion is stamped only on an exact match, such as 10 read of a
                        // 10-chapter work; a count that goes past the chapter count sets no date.
                        if (challenge.getWork() != null && challenge.getWork().getChapterCount()
                                != null && challenge.getWork().getChapterCount() == currentCount) {
                            //We're done with the challenge!
                            challenge.getChallengers().get(0)
                                    .setCompletedDate(System.currentTimeMillis());
                        }
                    }
                    // The local copy is stored whenever the server accepts the log, even when
                    // there is no challenger entry to update.
                    new ChallengesDao(getActivity()).updateChallenge(challenge);
                    // The analytics event name depends on whether the notes text is non-empty.
                    if (!TextUtils.isEmpty(notesInput.getText().toString())) {
                        FlurryHelper.sendFlurryEvent(getActivity(),
                                "LogProgressWithNotes");
                    } else {
                        FlurryHelper.sendFlurryEvent(getActivity(),
                                "LogProgressWithoutNotes");                    }
                }
                return success;

            }

            @Override
            protected void onPostExecute(Boolean success) {
                // A screen left or recreated meanwhile has no host to tell; the saved log shows
                // when the challenge is opened again.
                if (getActivity() == null) {
                    return;
                }
                // The dialog is dismissed only after the host is known to exist.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (success) {
                    // The cast holds because the base class's onAttach rejects hosts that don't
                    // implement LogProgressFragmentListener.
                    Toast.makeText(getActivity(),
                            R.string.success,
                            Toast.LENGTH_SHORT)
                            .show();
                    ((LogProgressFragmentListener) getActivity())
                            .onProgressSaved(updateLog, challenge);
                } else {
                    Toast.makeText(getActivity(),
                            R.string.general_error,
                            Toast.LENGTH_SHORT
                    )
                            .show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

}
