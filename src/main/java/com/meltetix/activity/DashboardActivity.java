/*
 * Hosts the dashboard fragment and handles its requests to open the create screen or a challenge's
 * detail screen, each for a result. Results are routed to the fragment in R.id.dashboard_fragment:
 * created challenges are added, rejected ones removed and updated ones replaced.
 */
package com.meltetix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.meltetix.R;
import com.meltetix.data.entity.Challenge;
import com.meltetix.fragment.DashboardFragmentParent;

import java.io.Serializable;

public class DashboardActivity extends ActivityParent implements DashboardFragmentParent.DashboardFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dashboard);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void handleCreateChallengeClick() {
        Intent createChalIntent = new Intent(this, CreateChallengeActivity.class);
        // The request code tells onActivityResult which screen returned.
        startActivityForResult(createChalIntent, CreateChallengeActivity.CREATE_CHALLENGE_REQUEST);
    }

    @Override
    public void handleDisplayChallengeDetails(Challenge challenge) {
        Intent viewChalIntent = new Intent(this, ViewChallengeActivity.class);
        viewChalIntent.putExtra(CreateChallengeActivity.CHALLENGE_EXTRA, challenge);
        startActivityForResult(viewChalIntent, ViewChallengeActivity.VIEW_CHALLENGE_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ViewChallengeActivity.VIEW_CHALLENGE_REQUEST) {
            // The fragment is looked up when each result arrives, and the cast requires it to be a
            // DashboardFragmentParent.
            DashboardFragmentParent frag =
                    (DashboardFragmentParent) getFragmentManager().findFragmentById(R.id.dashboard_fragment);
            // CHALLENGE_REJECTED removes the challenge and CHALLENGE_UPDATED updates it with the
            // returned one. Any other code is ignored.
            if (resultCode == ViewChallengeActivity.CHALLENGE_REJECTED) {
                frag.handleChallengeRejected();
            } else if (resultCode == ViewChallengeActivity.CHALLENGE_UPDATED) {
                Serializable sChallenge = data.getSerializableExtra(CreateChallengeActivity.CHALLENGE_EXTRA);
                if (sChallenge instanceof Challenge) {
                    frag.handleChallengeUpdated((Challenge) sChallenge);
                }
            }
        } else if (requestCode == CreateChallengeActivity.CREATE_CHALLENGE_REQUEST) {
            DashboardFragmentParent frag =
                    (DashboardFragmentParent) getFragmentManager().findFragmentById(R.id.dashboard_fragment);
            // Only CHALLENGE_CREATED adds a challenge, so any other result leaves the dashboard
            // unchanged. The instanceof check also skips a missing extra.
            if (resultCode == CreateChallengeActivity.CHALLENGE_CREATED) {
                Serializable sChallenge = data.getSerializableExtra(CreateChallengeActivity.CHALLENGE_EXTRA);
                if (sChallenge instanceof Challenge) {
                    frag.handleChallengeAdded((Challenge) sChallenge);
                }
            }
        }
    }

}
