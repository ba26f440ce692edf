/*
 * Shows one challenge, taken from the launching intent, inside a details fragment and handles that
 * fragment's callbacks. Logging progress swaps in a log fragment on the back stack; saving pops
 * back, hands the new log to the details fragment and sets CHALLENGE_UPDATED with the changed
 * challenge as the result. Rejecting sets CHALLENGE_REJECTED and closes the screen, while an
 * update only records the result, so the caller gets the latest challenge whenever the user
 * leaves. Read-it references open in a browser.
 */
package com.meltetix.activity;

import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.widget.Toast;

import com.meltetix.R;
import com.meltetix.data.entity.Challenge;
import com.meltetix.data.entity.ProgressLog;
import com.meltetix.fragment.LogProgressFragment;
import com.meltetix.fragment.LogProgressFragmentBase;
import com.meltetix.fragment.ViewChallengeDetailsFragment;
import com.meltetix.fragment.ViewChallengeDetailsFragmentBase;

import java.io.Serializable;

public class ViewChallengeActivity extends ActivityParent implements ViewChallengeDetailsFragmentBase.ViewChallengeDetailsListener, LogProgressFragmentBase.LogProgressFragmentListener {
    public static final int VIEW_CHALLENGE_REQUEST = 8329187;
    /**
     * Key of the serialized Challenge both in the launching intent and in the result data returned
     * to the caller.
     */
    public static final String CHALLENGE_EXTRA = "challenge";
    public static final int CHALLENGE_REJECTED = 293874;
    public static final int CHALLENGE_UPDATED = 4920378;

    Challenge challenge;
    /**
     * Kept so onProgressSaved can pass a saved log back to the details fragment after the back
     * stack is popped.
     */
    ViewChallengeDetailsFragment viewFrag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Serializable sChallenge = getIntent().getSerializableExtra(CHALLENGE_EXTRA);
        // If the extra is missing or of another type, challenge stays null and null is passed to
        // the fragment.
        if (sChallenge instanceof Challenge) {
            challenge = (Challenge) sChallenge;
        }
        setContentView(R.layout.activity_view_challenge);
        viewFrag = ViewChallengeDetailsFragment.newInstance(challenge);
        FragmentTransaction tran = getFragmentManager().beginTransaction();
        tran.add(R.id.content_container, viewFrag);
        tran.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_view_challenge, menu);
        return true;
    }

    @Override
    public void launchLogProgress() {
        LogProgressFragment frag = LogProgressFragment.newInstance(challenge);
        FragmentTransaction tran = getFragmentManager().beginTransaction();
        tran.replace(R.id.content_container, frag);
        // On the back stack so popBackStack in onProgressSaved, or the back button, brings the
        // details fragment back.
        tran.addToBackStack(null);
        tran.commit();
    }

    @Override
    public void handleChallengeRejected() {
        setResult(CHALLENGE_REJECTED);
        finish();
    }

    @Override
    public void handleChallengeUpdated(Challenge challenge) {
        Intent dataBus = new Intent();
        dataBus.putExtra(CHALLENGE_EXTRA, challenge);
        // The activity stays open; the result is only delivered when it finishes, and a later
        // update replaces it.
        setResult(CHALLENGE_UPDATED, dataBus);
    }

    @Override
    public void startReadingAt(String reference) {
        sendReadItIntent(reference);
    }

    @Override
    public void onProgressSaved(ProgressLog update, Challenge challenge) {
        // Popping reverses the replace in launchLogProgress, so the details fragment is shown
        // again before it gets the update.
        getFragmentManager().popBackStack();
        viewFrag.onProgressLogged(update, challenge);
        Intent dataBus = new Intent();
        dataBus.putExtra(CHALLENGE_EXTRA, challenge);
        setResult(CHALLENGE_UPDATED, dataBus);
    }

    @Override
    public void sendReadItIntent(String reference) {
        // Everything from the first '?' on is dropped, e.g. "page?x=1" opens as "page"; with no
        // '?' the whole reference is used.
        String[] split = reference.split("\\?");

        Intent browser = new Intent(Intent.ACTION_VIEW);
        browser.setData(Uri.parse(split[0]));
        try {
            startActivity(browser);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.no_browser, Toast.LENGTH_SHORT).show();
        }
    }
}
