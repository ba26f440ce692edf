/*
 * Holds the challenge being logged, shows its books and chapters in an expandable list, and
 * records the books and chapters the user marks or unmarks as pending changes. Marks and unmarks
 * go into paired add and removal collections. A change that undoes a pending opposite change just
 * cancels it, which keeps an index out of both sides of a pair. The collections survive recreation
 * through the saved-instance bundle. Subclasses implement saveProgress and use
 * getAggregateNumLogged and buildUpLog to produce updateLog, and onAttach requires the host to
 * implement LogProgressFragmentListener.
 */
package com.meltetix.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.meltetix.R;
import com.meltetix.adapter.LogProgressAdapter;
import com.meltetix.data.entity.Book;
import com.meltetix.data.entity.Challenge;
import com.meltetix.data.entity.ProgressLog;
import com.meltetix.data.entity.Work;
import com.meltetix.utils.KeyboardHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public abstract class LogProgressFragmentBase extends Fragment
        implements View.OnClickListener, LogProgressAdapter.LogProgressAdapterListener {

    /**
     * Argument key under which newInstance stores the challenge and onCreate reads it back.
     */
    private static final String CHALLENGE_BUNDLE_KEY = "challenge";
    Challenge challenge;
    LogProgressAdapter adapter;
    ExpandableListView listView;
    List<Book> booksList;
    EditText notesInput;
    /**
     * Maps a book index to the chapter indices newly marked in it; chapterRemovals has the same
     * shape for unmarked chapters, and only these two maps feed the aggregate count, not the book
     * sets.
     */
    HashMap<Integer, HashSet<Integer>> chapterAdds;
    final private String CHAPTER_ADDS_BUNDLE_KEY = "chapterAdds";
    HashSet<Integer> bookAdds;
    final private String BOOK_ADDS_BUNDLE_KEY = "bookAdds";
    HashSet<Integer> bookRemovals;
    final private String BOOK_REMOVALS_BUNDLE_KEY = "bookRemovals";
    HashMap<Integer, HashSet<Integer>> chapterRemovals;
    final private String CHAPTER_REMOVALS_BUNDLE_KEY = "chapterRemovals";
    ProgressDialog progressDialog;
    /**
     * Rebuilt by buildUpLog on each save and read afterwards by the subclass and the host.
     */
    ProgressLog updateLog;

    /**
     * Returns the concrete LogProgressFragment and puts the challenge in the arguments, which are
     * kept across recreation so onCreate can read it again.
     */
    public static LogProgressFragment newInstance(Challenge challenge) {
        LogProgressFragment frag = new LogProgressFragment();
        Bundle args = new Bundle();
        args.putSerializable(CHALLENGE_BUNDLE_KEY, challenge);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only instances made through newInstance have these arguments.
        challenge = (Challenge) getArguments().getSerializable(CHALLENGE_BUNDLE_KEY);
        if (savedInstanceState != null) {
            // The saved trackers are restored only when the fragment is recreated; on a fresh
            // start they stay null until the defaults below.
            chapterAdds = (HashMap<Integer, HashSet<Integer>>) savedInstanceState
                    .getSerializable(CHAPTER_ADDS_BUNDLE_KEY);
            bookAdds = (HashSet<Integer>) savedInstanceState
                    .getSerializable(BOOK_ADDS_BUNDLE_KEY);
            bookRemovals = (HashSet<Integer>) savedInstanceState
                    .getSerializable(BOOK_REMOVALS_BUNDLE_KEY);
            chapterRemovals = (HashMap<Integer, HashSet<Integer>>) savedInstanceState
                    .getSerializable(CHAPTER_REMOVALS_BUNDLE_KEY);
        }

        //IF these are null, create them
        if (chapterAdds == null) {
            // After these defaults all four trackers are non-null, which the log and unlog methods
            // and getAggregateNumLogged rely on.
            chapterAdds = new HashMap<>();
        }
        if (bookAdds == null) {
            bookAdds = new HashSet<>();
        }
        if (bookRemovals == null) {
            bookRemovals = new HashSet<>();
        }
        if (chapterRemovals == null) {
            chapterRemovals = new HashMap<>();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (chapterAdds != null) {
            outState.putSerializable(CHAPTER_ADDS_BUNDLE_KEY, chapterAdds);
        }
        if (bookAdds != null) {
            outState.putSerializable(BOOK_ADDS_BUNDLE_KEY, bookAdds);
        }
        if (bookRemovals != null) {
            outState.putSerializable(BOOK_REMOVALS_BUNDLE_KEY, bookRemovals);
        }
        if (chapterRemovals != null) {
            outState.putSerializable(CHAPTER_REMOVALS_BUNDLE_KEY, chapterRemovals);
        }

    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_log_progress, container, false);
        root.findViewById(R.id.save_progress_button).setOnClickListener(this);
        listView = (ExpandableListView) root.findViewById(R.id.chapters_list_view);
        notesInput = (EditText) root.findViewById(R.id.notes_input);

        // Needs listView from just above and challenge from onCreate; with no work or an empty
        // book list, no adapter is set and only the bare list shows.
        setupAdapter();

        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host without the listener fails here at attach instead of at the later casts in
        // readChapter and the subclass's save.
        if (!(activity instanceof LogProgressFragmentListener)) {
            throw new IllegalStateException("The host activity must implement the " +
                    "LogProgressFragmentListener");
        }
    }


    @Override
    public void logBook(int index) {
        // Cancels a pending removal if one exists, otherwise records an add; unlogBook(2) then
        // logBook(2) leaves both sets empty.
        if(!bookRemovals.remove(index)) {
            bookAdds.add(index);
        }
    }

    @Override
    public void unlogBook(int index) {
        if (!bookAdds.remove(index)) {
            bookRemovals.add(index);
        }
    }

    @Override
    public void logChapter(int bookIndex, int chapterIndex) {
        // Creates the book's add set on demand, even when the call only cancels a pending removal,
        // which leaves an empty set that adds 0 to the count.
        if (chapterAdds.get(bookIndex) == null) {
            HashSet<Integer> chapters = new HashSet<>();
            chapterAdds.put(bookIndex, chapters);
        }
        if (chapterRemovals.get(bookIndex) == null ||
                !chapterRemovals.get(bookIndex).remove(chapterIndex)) {
            chapterAdds.get(bookIndex).add(chapterIndex);
        }
    }

    @Override
    public void unlogChapter(int bookIndex, int chapterIndex) {
        if (chapterRemovals.get(bookIndex) == null) {
            HashSet<Integer> chapters = new HashSet<>();
            chapterRemovals.put(bookIndex, chapters);
        }
        // Mirror of logChapter: a pending add for the chapter is cancelled, otherwise the chapter
        // is recorded as removed.
        if (chapterAdds.get(bookIndex) == null ||
                !chapterAdds.get(bookIndex).remove(chapterIndex)) {
            chapterRemovals.get(bookIndex).add(chapterIndex);
        }
    }

    private void setupAdapter() {
        if (challenge != null && listView != null) {
            Work work = challenge.getWork();
            if (work != null) {
                booksList = work.getBooks();
                if (booksList != null && booksList.size() > 0) {
                    adapter = new LogProgressAdapter(getActivity(), booksList, this);
                    listView.setAdapter(adapter);
                }
            }
        }
    }

    /**
     * Forwards the chapter's uri to the host, which is guaranteed by onAttach to implement the
     * listener.
     */
    @Override
    public void readChapter(String uri) {
        ((LogProgressFragmentListener) getActivity()).sendReadItIntent(uri);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_progress_button:
                // hide the keyboard before saving
                KeyboardHelper.hideKeyboard(getActivity(), v);
                saveProgress();
                break;
        }
    }

    /**
     * Logs the progress the user has indicated in the UI.
     */
    protected abstract void saveProgress();

    /**
     * With book 0 adds {1,2,3} and book 1 removals {4}, this returns 3 - 1 = 2.
     */
    protected int getAggregateNumLogged() {
        int adds = 0;
        for (Integer key : chapterAdds.keySet()) {
            adds += chapterAdds.get(key).size();
        }
        int removals = 0;
        for (Integer key : chapterRemovals.keySet()) {
            removals += chapterRemovals.get(key).size();
        }
        return adds - removals;
    }
    /**
     * Expects the challenge to have a work, since both labels read it directly; the time is
     * stamped when the log is built, and the notes are copied from the input if its text is
     * non-null.
     */
    protected void buildUpLog(int changeInChaptersRead) {
        updateLog = new ProgressLog();
        updateLog.setChaptersLabelPlural(challenge.getWork()
                .getChapterLabelPlural());
        updateLog.setChaptersLabelSingular(challenge.getWork()
                .getChapterLabelSingular());
        updateLog.setNumChapters(changeInChaptersRead);
        updateLog.setTime(System.currentTimeMillis());
        if (notesInput.getText() != null) {
            updateLog.setNotes(notesInput.getText().toString());
        }
    }

    /**
     * The host must implement this: it opens a chapter's read link and receives the saved log with
     * the updated challenge.
     */
    public interface LogProgressFragmentListener {
        void sendReadItIntent(String readItUri);
        void onProgressSaved(ProgressLog progressLog, Challenge challenge);
    }
}
