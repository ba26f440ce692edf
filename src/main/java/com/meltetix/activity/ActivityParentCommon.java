/*
 * Gives its subclasses one shared options-menu handler. Picking the dashboard, all-challenges or
 * settings item starts that screen, and any other item goes to the Activity default.
 */
package com.meltetix.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import com.meltetix.R;

/**
 * Base of every screen with an options menu: its items open the dashboard, all challenges and
 * settings.
 */
public class ActivityParentCommon extends Activity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each pick starts a new screen on top of the current one with no intent flags, so back
        // returns here. Returning true marks the item as handled.
        switch (item.getItemId()) {
            case R.id.dashboard:
                startActivity(new Intent(this, DashboardActivity.class));
                return true;
            case R.id.all_callenges:
                startActivity(new Intent(this, AllChallengesActivity.class));
                return true;
            case R.id.settings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
