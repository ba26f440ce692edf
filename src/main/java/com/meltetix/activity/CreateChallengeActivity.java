/*
 * Hosts challenge creation. The creation fragment is shown first, and on request a
 * custom-compilation summary screen and then a chapter add/remove screen are pushed on the back
 * stack. The activity keeps the custom Work and the per-work maps of added books and chapters
 * across those screens, so reopening the summary reuses earlier choices. A finished challenge goes
 * back to the caller with result code CHALLENGE_CREATED under CHALLENGE_EXTRA. A work chooser
 * dialog's pick is forwarded once to the callback stored when the dialog was opened.
 */
package com.meltetix.activity;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import com.meltetix.R;
import com.meltetix.data.entity.Challenge;
import com.meltetix.data.entity.Work;
import com.meltetix.fragment.ChooseWorkDialogFragment;
import com.meltetix.fragment.CreateChallengeFrag;
import com.meltetix.fragment.CreateChallengeFragmentBase;
import com.meltetix.fragment.CustomWorkAddRemoveFragment;
import com.meltetix.fragment.CustomWorkCreationCallbacks;
import com.meltetix.fragment.CustomWorkSummaryFragment;
import com.meltetix.fragment.OnWorkSelectedCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateChallengeActivity extends ActivityParent
        implements CreateChallengeFragmentBase.CreateChallengeFragmentListener, CustomWorkCreationCallbacks, ChooseWorkDialogFragment.OnWorkSelectedListener {

    /**
     * Extra key for the challenge. Its value is the same "challenge" key that
     * AllChallengesActivity uses with ViewChallengeActivity.
     */
    public static final String CHALLENGE_EXTRA = "challenge";
    /**
     * Result code that DashboardActivity checks before adding the returned challenge.
     */
    public static final int CHALLENGE_CREATED = 938742;
    public static final int CREATE_CHALLENGE_REQUEST = 3291878;
    private CreateChallengeFrag createChallengeFrag;
    private CustomWorkSummaryFragment customSummaryFrag;
    private OnWorkSelectedCallback onWorkSelectedListener;
    /**
     * Set by onCompilationBuilt and cleared when getCustomWorkData hands out the work.
     */
    private boolean needToUpdateCustomWork = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_challenge);
        createChallengeFrag = new CreateChallengeFrag();
        FragmentTransaction tran = getFragmentManager().beginTransaction();
        tran.add(R.id.fragment_container, createChallengeFrag);
        tran.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_create_challenge, menu);
        return true;
    }

	@Override
    public void showWorkChooser(Map<String, List<String>> worksMap, String selectedWork, String displayText, OnWorkSelectedCallback onWorkSelectedCallback) {
		// Kept until a work is picked. Opening a second chooser before a pick replaces the first
		// callback.
		onWorkSelectedListener = onWorkSelectedCallback;
		ChooseWorkDialogFragment.newInstance(worksMap, selectedWork, displayText).show(getFragmentManager(), "");
    }

    @Override
    public void onChallengeCreated(Challenge challenge) {
        Intent data = new Intent();
        data.putExtra(CHALLENGE_EXTRA, challenge);
        setResult(CHALLENGE_CREATED, data);
        finish();
    }

    private Work customWork;
    /**
     * Maps keyed by a String per work, created together with customWork and passed to the summary
     * fragment each time it opens.
     */
    private Map<String, Map<Integer, Boolean>> addedBooksByWork;
    private Map<String, Map<Integer, Map<Integer, Boolean>>> addedChaptersByWork;
    private CustomWorkAddRemoveFragment addRemoveFrag;

    @Override
    public void launchBuildCustomCompilation() {
        // Only the first call builds the work and maps. Later calls reuse them, so earlier
        // additions persist.
        if(customWork == null) {
            customWork = new Work();
            // Initialize fields that need to be initialized, so they don't show as null when the custom works summary loads
            customWork.setBooks(new ArrayList<>());
            customWork.setBookLabelPlural(getString(R.string.book_label_plural));
            customWork.setBookLabelSingular(getString(R.string.book_label_singular));
            customWork.setChapterLabelPlural(getString(R.string.chapter_label_plural));
            customWork.setChapterLabelSingular(getString(R.string.chapter_label_singular));
            addedBooksByWork = new HashMap<>();
            addedChaptersByWork = new HashMap<>();
        }
        customSummaryFrag = CustomWorkSummaryFragment.newInstance(customWork, this, addedChaptersByWork, addedBooksByWork);
        FragmentTransaction tran = getFragmentManager().beginTransaction();
        tran.replace(R.id.fragment_container, customSummaryFrag);
        // Because of the back stack entry, back or popBackStack returns to the creation fragment.
        tran.addToBackStack(null);
        tran.commit();
    }

    @Override
    public void launchSelectChapters(Work selectedWork, Map<Integer, Map<Integer, Boolean>> chaptersModifiedMap, Map<Integer, Boolean> booksModifiedMap) {
        addRemoveFrag = CustomWorkAddRemoveFragment.newInstance(selectedWork, customWork, chaptersModifiedMap, booksModifiedMap, this);
        FragmentTransaction tran = getFragmentManager().beginTransaction();
        tran.replace(R.id.fragment_container, addRemoveFrag);
        tran.addToBackStack(null);
        tran.commit();
    }

    @Override
    public void acceptChanges() {
        // Pops the add/remove screen back to the summary and then tells the summary fragment.
        // launchBuildCustomCompilation must have run first, so that customSummaryFrag is set.
        getFragmentManager().popBackStack();
        customSummaryFrag.notifyChangesMade();
    }

    @Override
    public void onCompilationBuilt() {
        // Pops the summary back to the creation fragment and flags that the custom work has
        // changes to pick up.
        getFragmentManager().popBackStack();

        needToUpdateCustomWork = true;
    }

    @Override
    public boolean isNeedToUpdateCustomWork() {
        return needToUpdateCustomWork;
    }

    @Override
    public Work getCustomWorkData(){
        needToUpdateCustomWork = false;
        return customWork;
    }

    @Override
    public void onWorkSelected(String work) {
        if(onWorkSelectedListener != null) {
            onWorkSelectedListener.onWorkSelected(work);
			// The callback is cleared after one use, so a later pick without a new chooser does
			// nothing.
			onWorkSelectedListener = null;
		}
    }

}
