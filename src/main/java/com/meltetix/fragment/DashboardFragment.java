/*
 * Dashboard whose view needs no extra setup and which deletes the selected challenge off the main
 * thread. A loading dialog covers the delete. When it finishes, the dialog is dismissed and a
 * toast reports the result; on success an event is also logged and handleChallengeRejected is
 * called.
 */
package com.meltetix.fragment;

import android.os.AsyncTask;
import android.widget.Toast;

import com.meltetix.R;
import com.meltetix.data.dao.ChallengesDao;
import com.meltetix.utils.DialogsUtil;
import com.meltetix.utils.FlurryHelper;

public class DashboardFragment extends DashboardFragmentParent {
    @Override
    protected void doExtraOnCreateView() {
    }

    @Override
    protected void deleteChallenge() {
        progressDialog = DialogsUtil.showLoadingDialog(activity);
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            public Boolean doInBackground(Void... voids) {
                return new ChallengesDao(activity).deleteChallenge(dataList.get(selectedChallenge));
            }

            @Override
            public void onPostExecute(Boolean success) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (success) {
                    FlurryHelper.sendFlurryEvent(activity, "DeleteChallenge");
                    Toast.makeText(activity, R.string.success, Toast.LENGTH_SHORT).show();
                    handleChallengeRejected();
                } else {
                    Toast.makeText(activity, R.string.general_error, Toast.LENGTH_SHORT).show();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
