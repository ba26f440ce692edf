/*
 * Base activity that opens a Flurry analytics session in onStart and ends it in onStop, each after
 * the superclass step has run.
 */
package com.meltetix.activity;

import android.view.MenuItem;

import com.flurry.android.FlurryAgent;

public class ActivityParent extends ActivityParentCommon{
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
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
