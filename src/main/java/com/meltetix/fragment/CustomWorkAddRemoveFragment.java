/*
 * Lets the user pick books and chapters of one standard work to merge into a custom work. The
 * adapter reports each tick or untick through the add and remove callbacks. These are kept as
 * pending index sets, where an opposite action cancels the pending entry instead of queuing a new
 * one. Pressing the add button marks the session committed and merges the pending changes into the
 * custom work's book list, naming copied books with the standard work's name as a prefix.
 * Detaching without a commit instead writes the opposite flag back into the selection maps, which
 * are shared by reference with the adapter and the caller.
 */
package com.meltetix.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.meltetix.R;
import com.meltetix.adapter.CustomWorkBuilderAdapter;
import com.meltetix.data.entity.Book;
import com.meltetix.data.entity.Chapter;
import com.meltetix.data.entity.Work;
import com.meltetix.utils.DialogsUtil;
import com.meltetix.utils.FlurryHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class CustomWorkAddRemoveFragment extends Fragment implements CustomWorkBuilderAdapter.CustomWorkBuilderAdapterListener,
        View.OnClickListener {
    private CustomWorkCreationCallbacks callbacks;
    private Work standardWork;
    private Work customWork;
    private ExpandableListView listView;
    private CustomWorkBuilderAdapter adapter;
    private ProgressDialog progressDialog;
    private Activity activity;
    /**
     * Set just before building when the add button is pressed; when true, onDetach skips the
     * rollback.
     */
    private boolean committed = false;
    /**
     * Pending chapter additions per standard book index, ordered by key. A per-book set emptied by
     * cancellation stays in the map, so that book still counts as having chapter additions when
     * building.
     */
    private Map<Integer, Set<Integer>> chaptersToAdd = new TreeMap<>();
    /**
     * Pending whole-book additions by standard book index. An index never sits here and in
     * booksToRemove at once, because each callback first cancels the opposite entry.
     */
    private Set<Integer> booksToAdd = new TreeSet<>();
    private Map<Integer, Set<Integer>> chaptersToRemove = new TreeMap<>();
    private Set<Integer> booksToRemove = new TreeSet<>();
    /**
     * Selection flags by book index, then chapter index, held by reference. rollBackChanges writes
     * into it, so it must hold an inner map for every book index that has pending chapter changes.
     */
    private Map<Integer, Map<Integer, Boolean>> addedChapters;
    private Map<Integer, Boolean> addedBooks;

    /**
     * Stores the arguments in fields through the setters, keeping both maps by reference.
     * standardWork must be set before onCreateView, which reads its books.
     */
    public static CustomWorkAddRemoveFragment newInstance(Work standardWork, Work customWork,
                                final Map<Integer, Map<Integer, Boolean>> addedChapters,
                                final Map<Integer, Boolean> addedBooks, CustomWorkCreationCallbacks callbacks) {
        CustomWorkAddRemoveFragment frag = new CustomWorkAddRemoveFragment();
        frag.setCallbacks(callbacks);
        frag.setCustomWork(customWork);
        frag.setStandardWork(standardWork);
        frag.setAddedBooks(addedBooks);
        frag.setAddedChapters(addedChapters);
        return frag;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        FlurryHelper.sendFlurryEvent(activity, "CustomWorkAddRemoveVisit");
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View root = layoutInflater.inflate(R.layout.fragment_custom_work_builder, container, false);
        root.findViewById(R.id.add_button).setOnClickListener(this);
        adapter = new CustomWorkBuilderAdapter(activity, standardWork.getBooks(), this, addedChapters, addedBooks);
        listView = (ExpandableListView) root.findViewById(R.id.chapters_list_view);
        listView.setAdapter(adapter);
        return root;
    }

    @Override
    public void onDetach() {
        // Leaving without pressing add undoes the flags. A loading dialog is shown unless one is
        // already up, and it is dismissed below once the rollback has returned on this thread.
        if (!committed) {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = DialogsUtil.showLoadingDialog(activity);
            }

            rollBackChanges();
        }

        // Also closes the dialog opened by onClick when the session was committed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDetach();
    }

    // Setters

    public void setCallbacks(CustomWorkCreationCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setStandardWork(Work standardWork) {
        this.standardWork = standardWork;
    }

    public void setCustomWork(Work customWork) {
        this.customWork = customWork;
    }

    public void setAddedChapters(Map<Integer, Map<Integer, Boolean>> addedChapters) {
        this.addedChapters = addedChapters;
    }

    public void setAddedBooks(Map<Integer, Boolean> addedBooks) {
        this.addedBooks = addedBooks;
    }

    // Callbacks from updating adapter

    @Override
    public void addBook(int index) {
        // A pending removal is cancelled instead of queuing an add. Example: removeBook(3) then
        // addBook(3) leaves index 3 in neither set.
        if (!booksToRemove.remove(index)) {
            booksToAdd.add(index);
        }
    }

    @Override
    public void removeBook(int index) {
        if (!booksToAdd.remove(index)) {
            booksToRemove.add(index);
        }
    }

    @Override
    public void addChapter(int bookIndex,int chapterIndex) {
        // Same toggle per book: cancel a pending removal of this chapter if there is one,
        // otherwise queue it under its book, creating that book's set on first use.
        if (chaptersToRemove.get(bookIndex) == null || !chaptersToRemove.get(bookIndex).remove(chapterIndex)) {
            if (chaptersToAdd.get(bookIndex) == null){
                chaptersToAdd.put(bookIndex, new TreeSet<Integer>());
            }
            chaptersToAdd.get(bookIndex).add(chapterIndex);
        }
    }

    @Override
    public void removeChapter(int bookIndex,int chapterIndex) {
        // Mirror of addChapter: cancels a pending addition first, else queues a removal.
        if (chaptersToAdd.get(bookIndex) == null || !chaptersToAdd.get(bookIndex).remove(chapterIndex)) {
            if (chaptersToRemove.get(bookIndex) == null){
                chaptersToRemove.put(bookIndex, new TreeSet<Integer>());
            }
            chaptersToRemove.get(bookIndex).add(chapterIndex);
        }
    }

    // Click

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_button:
                // committed is set before building so a later onDetach does not undo the flags;
                // the dialog stays up until onDetach dismisses it.
                progressDialog = DialogsUtil.showLoadingDialog(activity);
                committed = true;
                buildOutCustomWork();
                if (callbacks != null) {
                    callbacks.acceptChanges();
                }
                break;
        }
    }

    /**
     * Merges the pending changes into customWork's own book list in place, then recomputes its
     * book and chapter counts.
     */
    private void buildOutCustomWork() {
        List<Book> standardBooksList = standardWork.getBooks();
        List<Book> existingBooks = customWork.getBooks();
        int insertIndex = 0;
        // Finds where this work's books start in the custom work: the first book whose name
        // contains the standard work's name, or the end of the list when there is none.
        while(insertIndex < existingBooks.size() && !existingBooks.get(insertIndex).getName().contains(standardWork.getName())) {
            insertIndex++;
        }
        // Walks the standard books in order, using insertIndex as a cursor over this work's block.
        // The cursor moves on only when the slot now holds this standard book, which keeps the
        // block in standard order. Example: existing [X:a, W:b2], W's books [b1, b2, b3],
        // booksToAdd {0}. The cursor starts at 1 and W:b1 is inserted there. b2 then matches at 2,
        // and b3 finds no book at 3, so nothing changes.
        for(int standardBookIndex = 0; standardBookIndex < standardBooksList.size(); standardBookIndex++) {
            boolean bookAdded = false;
            boolean chaptersAdded = false;
            boolean matchFound = false;
            String standardBookName = makeBookName(standardBooksList.get(standardBookIndex));
            if (booksToAdd.contains(standardBookIndex)) {
                bookAdded = true;
                Book toAdd = standardBooksList.get(standardBookIndex);
                // A whole-book add replaces an existing copy of the same book at the cursor, so
                // earlier partial picks are overwritten rather than duplicated.
                if(existingBooks.size() > insertIndex && existingBooks.get(insertIndex) != null && existingBooks.get(insertIndex).getName().equals(standardBookName)) {
                    existingBooks.set(insertIndex, toAdd.cloneWithNewName(standardBookName));
                } else {
                    existingBooks.add(insertIndex, toAdd.cloneWithNewName(standardBookName));
                }
            }
            if (!bookAdded) {
                if (chaptersToAdd.containsKey(standardBookIndex)) {
                    chaptersAdded = true;
                    Book toAdd = standardBooksList.get(standardBookIndex);
                    Book targetBook;
                    // Chapters go into the copy at the cursor if it exists; otherwise a new empty
                    // book is inserted there.
                    if (existingBooks.size() > insertIndex && existingBooks.get(insertIndex) != null &&
                            existingBooks.get(insertIndex).getName().equals(standardBookName)) {
                        targetBook = existingBooks.get(insertIndex);
                    } else {
                        targetBook = new Book();
                        targetBook.setName(standardBookName);
                        targetBook.setChapters(new ArrayList<Chapter>());
                        existingBooks.add(insertIndex, targetBook);
                    }
                    // Keyed by chapter name, so a chapter already present is not added twice. The
                    // existing copy is kept because it is added first. The order is the standard
                    // book's, so "2" comes before "10".
                    final List<String> standardNames = new ArrayList<>();
                    for (Chapter chapter : toAdd.getChapters()) {
                        standardNames.add(chapter.getName());
                    }
                    Set<Chapter> chapterSet = new TreeSet<>(new Comparator<Chapter>() {
                        @Override
                        public int compare(Chapter lhs, Chapter rhs) {
                            return standardNames.indexOf(lhs.getName()) - standardNames.indexOf(rhs.getName());
                        }
                    });
                    chapterSet.addAll(targetBook.getChapters());
                    // Chapter indexes are positions in the standard book's chapter list.
                    for (Integer chapterIndex: chaptersToAdd.get(standardBookIndex)) {
                        chapterSet.add(toAdd.getChapters().get(chapterIndex).cloneNew());
                    }
                    targetBook.setChapters(new ArrayList<>(chapterSet));
                    targetBook.setChapterCount(chapterSet.size());
                }
            }
            // With nothing pending for this book, the cursor still steps past an existing copy so
            // later books land after it.
            if (!bookAdded && !chaptersAdded) {
                if (existingBooks.size() > insertIndex && existingBooks.get(insertIndex) != null &&
                        existingBooks.get(insertIndex).getName().equals(standardBookName)) {
                    matchFound = true;
                }
            }
            if (bookAdded || chaptersAdded || matchFound) {
                insertIndex++;
            }
        }
        // For chapter removals, each book is found by its prefixed name anywhere in the list, and
        // chapters are matched by name, not by position.
        for (Integer bookIndex : chaptersToRemove.keySet()) {
            Book toRemoveFrom = standardWork.getBooks().get(bookIndex);
            String bookName = makeBookName(toRemoveFrom);
            Book targetBook = null;
            for (Book foundBook : existingBooks) {
                if (foundBook.getName().equals(bookName)) {
                    targetBook = foundBook;
                    break;
                }
            }
            if (targetBook != null) {
                Set<String> chapterNames = new HashSet<>();
                for (Integer chapterIndex : chaptersToRemove.get(bookIndex)) {
                    chapterNames.add(toRemoveFrom.getChapters().get(chapterIndex).getName());
                }
                // Walks backward so removing an entry does not shift the ones not yet visited, and
                // stops once every name has been matched.
                for (int i = targetBook.getChapters().size() - 1; i >= 0; i--) {
                    if (chapterNames.contains(targetBook.getChapters().get(i).getName())) {
                        chapterNames.remove(targetBook.getChapters().get(i).getName());
                        targetBook.getChapters().remove(i);
                    }
                    if (chapterNames.size() == 0) {
                        break;
                    }
                }
                targetBook.setChapterCount(targetBook.getChapters().size());
                // A book left with no chapters is dropped.
                if (targetBook.getChapterCount() == 0) {
                    existingBooks.remove(targetBook);
                }
            }
        }
        // This final sweep, also backward, drops any book with a null or empty chapter list, such
        // as one created above for a chapter set emptied by cancellation.
        for (int i = existingBooks.size() - 1; i >= 0; i--) {
            if (existingBooks.get(i).getChapters() == null || existingBooks.get(i).getChapters().size() == 0) {
                existingBooks.remove(i);
            }
        }
        customWork.setBookCount(existingBooks.size());
        // The total sums each book's stored chapter count rather than the size of its list.
        int chapterCount = 0;
        for (Book book : existingBooks) {
            chapterCount += book.getChapterCount();
        }
        customWork.setChapterCount(chapterCount);
    }

    /**
     * Undoes the session's ticks by writing the opposite of each pending change into the shared
     * maps: false for pending additions, true for pending removals.
     */
    private void rollBackChanges() {
        for (Integer index : booksToAdd) {
            addedBooks.put(index, false);
        }
        for (Integer index : booksToRemove) {
            addedBooks.put(index, true);
        }
        for (Integer bookIndex : chaptersToAdd.keySet()) {
            for (Integer chapterIndex : chaptersToAdd.get(bookIndex)) {
                addedChapters.get(bookIndex).put(chapterIndex, false);
            }
        }
        for (Integer bookIndex : chaptersToRemove.keySet()) {
            for (Integer chapterIndex : chaptersToRemove.get(bookIndex)) {
                addedChapters.get(bookIndex).put(chapterIndex, true);
            }
        }
    }

    /**
     * Prefixes the book name with the standard work's name; for example, work Alpha and book One
     * give Alpha:One. buildOutCustomWork matches existing books by this name.
     */
    private String makeBookName(Book book) {
        return standardWork.getName() + ":" + book.getName();
    }
}
