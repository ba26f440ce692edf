/*
 * Sets a current user with id -1 on creation. On each resume it records in GSApplication whether a
 * given package is installed and then requests data for id -1. Visibility is wrapped in a Flurry
 * session.
 */
package com.meltetix.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.flurry.android.FlurryAgent;
import com.meltetix.GSApplication;
import com.meltetix.data.entity.User;

public class LauncherActivity extends LauncherBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        User user = new User();
        user.setUserId(-1l);
        GSApplication.setCurrentUser(user);
    }

    @Override
    public void onResume() {
        super.onResume();
        PackageManager packageManager = getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, which sets
            // the flag to false. The check runs on every resume, so installs made while paused are
            // seen.
            packageManager.getPackageInfo("org.lds.ldssa", PackageManager.GET_ACTIVITIES);
            GSApplication.setGospelLibraryInstalled(true);
        } catch (PackageManager.NameNotFoundException e) {
            GSApplication.setGospelLibraryInstalled(false);
        }

        // The -1 matches the user id set in onCreate.
        getData(-1l);
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
}
