/*
 * Prepares the app before the dashboard appears. onCreate stores the saved user and records
 * whether a named package is installed. getData then reads the user's sharing setting and the last
 * works update time on a background thread, and pages new works through a loader ten rows at a
 * time. Each page is saved with WorksDao, and the next page is requested until the server's total
 * is reached. Every outcome ends by posting to finishHandler, which opens the dashboard and closes
 * this screen. worksLoaded, currentPage, worksLastUpdated and settingsDao carry state between
 * these steps.
 */
package com.meltetix.activity;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.TextView;

import com.meltetix.GSApplication;
import com.meltetix.R;
import com.meltetix.data.dao.SettingsDao;
import com.meltetix.data.dao.WorksDao;
import com.meltetix.data.entity.User;
import com.meltetix.data.entity.Work;
import com.meltetix.data.entity.WorksList;
import com.meltetix.loader.GetNewWorksLoader;
import com.meltetix.utils.SharedPrefsUtil;

/**
 * Launch screen. Sets the current user, reads settings, and saves new works page by page, then
 * opens the dashboard.
 */
public class LauncherBase extends Activity {

    transient TextView messagesView;
    /**
     * Any fixed id works as long as no other loader of this activity uses it. onLoadFinished
     * checks it before trusting the result.
     */
    final int GET_WORKS_LOADER_ID = 38520;
    int worksLoaded = 0;
    int currentPage = 0;
    /**
     * Epoch milliseconds from SettingsDao, or 0 when no update has finished. Every page's loader
     * gets it as its last-checked time.
     */
    long worksLastUpdated;
    /**
     * Created in getData's background task and reused in onLoadFinished to store the new update
     * time.
     */
    SettingsDao settingsDao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because the platform rejects window features requested
        // after the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_launcher);

        // getData writes to this view, so it may only be called after onCreate has run.
        messagesView = (TextView) findViewById(R.id.message_view);

        // set the app's current user
        User user = SharedPrefsUtil.getCurrentUser(this);
        // With no saved user, the current user is left as it was.
        if(user != null){
            GSApplication.setCurrentUser(user);
        }

        PackageManager packageManager = getPackageManager();
        // The lookup throws NameNotFoundException when the package is missing, which is the only
        // way the flag becomes false.
        try {
            packageManager.getPackageInfo("org.lds.ldssa", PackageManager.GET_ACTIVITIES);
            GSApplication.setGospelLibraryInstalled(true);
        } catch (PackageManager.NameNotFoundException e) {
            GSApplication.setGospelLibraryInstalled(false);
        }
    }

    /**
     * Built once, on the first getNewWorks call, and reused for every later page.
     */
    private LoaderManager.LoaderCallbacks<WorksList> getWorksCallbacks;

    /**
     * The Handler is created with the activity, so the dashboard is started from the activity's
     * thread.
     */
    Handler finishHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            // Finishing right after starting the dashboard takes the launcher off the back stack.
            startActivity(new Intent(LauncherBase.this, DashboardActivity.class));
            finish();
        }
    };

    /**
     * userId only selects whose usage-sharing setting is read. The works check is the same for
     * every user.
     */
    protected void getData(long userId) {
        messagesView.setText(R.string.checking_for_new_works);
        // each check counts its pages and works from zero
        worksLoaded = 0;
        currentPage = 0;
        // get user settings....
        new AsyncTask<Long, Void, Void>(){
            @Override
            protected Void doInBackground(Long... params) {
                // Settings are read off the main thread. worksLastUpdated must be set before
                // getNewWorks, because the loader reads it when created.
                settingsDao = new SettingsDao(LauncherBase.this);
                // params[0] is the userId given to executeOnExecutor, boxed into a Long for
                // getAllowUsageSharing.
                GSApplication.setUsageSharingAllowed(settingsDao.getAllowUsageSharing(params[0]));
                worksLastUpdated = settingsDao.getWorksLastUpdated();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // The first page is rows 0 to 9.
                getNewWorks(0, 10);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, userId);
    }

    /**
     * The row range travels in a Bundle because the loader is built inside onCreateLoader, which
     * receives only those args.
     */
    protected void getNewWorks(long startRow, int numRows) {
        if(getWorksCallbacks == null) {
            getWorksCallbacks = new LoaderManager.LoaderCallbacks<WorksList>() {
                @Override
                public Loader<WorksList> onCreateLoader(int id, Bundle args) {
                    GetNewWorksLoader loader = new GetNewWorksLoader(LauncherBase.this);
                    loader.setNumRows(args.getInt("numRows"));
                    loader.setStartRow(args.getLong("startRow"));
                    loader.setLastChecked(worksLastUpdated);
                    return loader;
                }

                @Override
                public void onLoadFinished(Loader<WorksList> loader, WorksList data) {
                    // getSuccess is a Boolean here and is null-checked before unboxing. Every
                    // branch ends in the finish message, so launch reaches the dashboard even on
                    // error.
                    if (loader.getId() == GET_WORKS_LOADER_ID && data != null && data.getSuccess() != null && data.getSuccess()) {
                        // A successful answer with no works means nothing is new, and the stored
                        // update time is then left unchanged.
                        if (data.getWorks() != null && data.getWorks().size() > 0) {
                            // One WorksDao serves the whole page, and each saveWork opens and
                            // closes its own database connection.
                            WorksDao dao = new WorksDao(LauncherBase.this);
                            for (Work work : data.getWorks()) {
                                dao.saveWork(work);
                                // Counts works saved across all pages, for comparison with the
                                // total.
                                worksLoaded++;
                            }
                            // For example, with a total of 23, pages start at rows 0, 10 and 20.
                            // After the third page worksLoaded is 23, so paging stops. The update
                            // time is written only after the last page, so an interrupted run asks
                            // again from the old time.
                            if (data.getTotal() != null && data.getTotal() > worksLoaded) {
                                currentPage++;
                                // currentPage times 10 gives the next start row, and numRows stays
                                // 10 to match the first page.
                                getNewWorks(currentPage * 10, 10);
                            } else {
                                // works list completely updated, update last updated date
                                settingsDao.setWorksLastUpdated(System.currentTimeMillis());
                                // finish
                                finishHandler.sendEmptyMessage(0);
                            }
                        } else {
                            // finish
                            finishHandler.sendEmptyMessage(0);
                        }
                    } else {
                        // unknown error
                        finishHandler.sendEmptyMessage(0);
                    }
                }

                // Nothing from the loader's data is kept here, so there is nothing to release.
                @Override
                public void onLoaderReset(Loader<WorksList> loader) {

                }
            };
        }

        // These keys must match the ones read in onCreateLoader.
        Bundle args = new Bundle();
        args.putLong("startRow", startRow);
        args.putInt("numRows", numRows);
        // initLoader on first use. After that, restartLoader is needed so the new startRow reaches
        // a fresh loader.
        if (getLoaderManager().getLoader(GET_WORKS_LOADER_ID) == null) {
            getLoaderManager().initLoader(GET_WORKS_LOADER_ID, args, getWorksCallbacks);
        } else {
            getLoaderManager().restartLoader(GET_WORKS_LOADER_ID, args, getWorksCallbacks);
        }
    }

}
