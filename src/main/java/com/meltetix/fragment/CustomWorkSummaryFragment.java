/*
 * Shows the custom work's books in an expandable list with a title field, and lets the user save
 * the work or add from another work. On attach it starts a loader for all works; when data arrives
 * it indexes them by name and groups the names by category, and until then the add button does
 * nothing. Choosing a work through the host's chooser comes back to onWorkSelected. That method
 * creates all-false selection maps for the work on first choice and asks the host to open chapter
 * selection with them. Saving requires a non-empty title and at least one book before the name is
 * set and the host is told.
 */
package com.meltetix.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.meltetix.R;
import com.meltetix.adapter.CustomWorkSummaryAdapter;
import com.meltetix.data.entity.Book;
import com.meltetix.data.entity.Work;
import com.meltetix.loader.AllWorksLoader;
import com.meltetix.utils.FlurryHelper;
import com.meltetix.utils.KeyboardHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CustomWorkSummaryFragment extends Fragment implements View.OnClickListener, OnWorkSelectedCallback {

    private Work customWork;
    private CustomWorkCreationCallbacks callbacks;
    private ExpandableListView listView;
    private CustomWorkSummaryAdapter adapter;
    /**
     * Work by name; null until the loader first delivers data, and showSubjectSelector returns
     * silently while it is null.
     */
    private Map<String, Work> allWorks;
    /**
     * Category to work names in load order; the TreeMap keeps categories sorted.
     */
    private Map<String, List<String>> worksByCategory;
    private LoaderManager.LoaderCallbacks<List<Work>> allWorksCallbacks;
    /**
     * Loader id in this fragment's LoaderManager; onLoadFinished ignores results from any other
     * id.
     */
    private final int ALL_WORKS_LOADER_ID = 28194827;
    private Activity activity;
    private EditText nameInput;
    /**
     * Selection flags by work name, then book index, then chapter index; held by reference and
     * filled in onWorkSelected.
     */
    private Map<String, Map<Integer, Map<Integer, Boolean>>> addedChaptersByWork;
    private Map<String, Map<Integer, Boolean>> addedBooksByWork;

    /**
     * The two maps are stored as given, so entries added later are visible to whoever passed them
     * in.
     */
    public static CustomWorkSummaryFragment newInstance(Work customWork, CustomWorkCreationCallbacks callbacks,
                  Map<String, Map<Integer, Map<Integer, Boolean>>> addedChaptersByWork,
                  Map<String, Map<Integer, Boolean>> addedBooksByWork) {
        CustomWorkSummaryFragment fragment = new CustomWorkSummaryFragment();
        fragment.setCustomWork(customWork);
        fragment.setCallbacks(callbacks);
        fragment.setAddedBooksByWork(addedBooksByWork);
        fragment.setAddedChaptersByWork(addedChaptersByWork);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        // Loading starts at attach time, before the view is created.
        preLoadWorks(activity);
        FlurryHelper.sendFlurryEvent(activity, "CustomWorkSummaryVisit");
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        View root = layoutInflater.inflate(R.layout.fragment_custom_work_summary, container, false);
        root.findViewById(R.id.save_button).setOnClickListener(this);
        root.findViewById(R.id.add_button).setOnClickListener(this);
        listView = (ExpandableListView) root.findViewById(R.id.chapters_list_view);
        listView.setEmptyView(root.findViewById(R.id.empty_view));
        adapter = new CustomWorkSummaryAdapter(activity, customWork.getBooks());
        listView.setAdapter(adapter);
        nameInput = (EditText) root.findViewById(R.id.work_title_input);
        // The stored title is put back only when it is non-empty; otherwise the field is left as
        // laid out.
        if (customWork != null && !TextUtils.isEmpty(customWork.getName())) {
            nameInput.setText(customWork.getName());
        }
        return root;
    }

    private void setCustomWork(Work customWork) {
        this.customWork = customWork;
    }

    private void setCallbacks(CustomWorkCreationCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    // Preload data

    private void preLoadWorks(final Context context) {
        // The callbacks object is made once and reused on later attaches.
        if (allWorksCallbacks == null) {
            allWorksCallbacks = new LoaderManager.LoaderCallbacks<List<Work>>() {
                @Override
                public Loader<List<Work>> onCreateLoader(int id, Bundle args) {
                    return new AllWorksLoader(context);
                }

                @Override
                public void onLoadFinished(Loader<List<Work>> loader, List<Work> data) {
                    // Both maps are rebuilt from scratch on each delivery. Example: (Alpha, A),
                    // (Beta, A), (Gamma, B) give {A: [Alpha, Beta], B: [Gamma]}. A later work with
                    // a repeated name replaces the earlier one in allWorks, but its name is still
                    // appended to its category list. Null data leaves the previous maps in place.
                    if (loader.getId() == ALL_WORKS_LOADER_ID && data != null){
                        allWorks = new HashMap<>();
                        worksByCategory = new TreeMap<>();
                        for (Work work : data) {
                            allWorks.put(work.getName(), work);
                            if (worksByCategory.get(work.getCategory()) == null) {
                                worksByCategory.put(work.getCategory(), new ArrayList<String>());
                            }
                            worksByCategory.get(work.getCategory()).add(work.getName());
                        }
                    }
                }

                @Override
                public void onLoaderReset(Loader<List<Work>> loader) {
                }
            };
        }

        Loader loader = getLoaderManager().getLoader(ALL_WORKS_LOADER_ID);
        // An existing loader is restarted so each attach loads fresh data; otherwise a new one is
        // created.
        if (loader == null) {
            getLoaderManager().initLoader(ALL_WORKS_LOADER_ID, null, allWorksCallbacks);
        } else {
            getLoaderManager().restartLoader(ALL_WORKS_LOADER_ID, null, allWorksCallbacks);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_button:
                KeyboardHelper.hideKeyboard(activity, v);
                showSubjectSelector();
                break;
            case R.id.save_button:
                KeyboardHelper.hideKeyboard(activity, v);
                final String workName = nameInput.getText().toString();
                // The title is checked before the book list, so only one alert shows per tap; the
                // name is written to the work only when both checks pass.
                if (TextUtils.isEmpty(workName)) {
                    new AlertDialog.Builder(activity)
                            .setCancelable(true)
                            .setMessage(R.string.no_name_custom_compilation)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else if (customWork.getBooks().size() == 0) {
                    new AlertDialog.Builder(activity)
                            .setCancelable(true)
                            .setMessage(R.string.no_books_custom_compilatoin)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    customWork.setName(workName);
                    if (callbacks != null) {
                        callbacks.onCompilationBuilt();
                    }
                }
                break;
            default:
                break;
        }
    }

    private void showSubjectSelector() {
        if (allWorks == null) {
            return;
        }

        if (callbacks != null) {
            KeyboardHelper.hideKeyboard(getActivity(), nameInput);
            // No work is preselected, and this fragment receives the choice in onWorkSelected.
            callbacks.showWorkChooser(worksByCategory, null, getString(R.string.work_to_select_from), this);
        }
    }

    public void notifyChangesMade() {
        // Requires onCreateView to have run, since the adapter is created there.
        adapter.notifyDataSetChanged();
    }

    // Adding subject

    @Override
    public void onWorkSelected(String workName) {
        Work selectedWork = allWorks.get(workName);
        // Maps are created only the first time a work is chosen, so choosing it again reuses
        // earlier ticks. Only the chapter map is checked, since both are written together here.
        // Example: books with 3 and 1 chapters give chapters {0: {0, 1, 2 all false}, 1: {0:
        // false}} and books {0: false, 1: false}.
        if (addedChaptersByWork.get(workName) == null) { // If not already added
            Map<Integer, Map<Integer, Boolean>> workChaptersMap = new TreeMap<>();
            Map<Integer, Boolean> workBookMap = new TreeMap<>();
            for (int i = 0; i < selectedWork.getBooks().size(); i++) {
                Map<Integer,Boolean> bookMap = new TreeMap<>();
                for (int j = 0; j < selectedWork.getBooks().get(i).getChapters().size(); j++) {
                    bookMap.put(j, false);
                }
                workChaptersMap.put(i, bookMap);
                workBookMap.put(i, false);
            }
            addedChaptersByWork.put(workName, workChaptersMap);
            addedBooksByWork.put(workName, workBookMap);
        }

        if (callbacks != null) {
            callbacks.launchSelectChapters(selectedWork, addedChaptersByWork.get(workName),
                    addedBooksByWork.get(workName));
        }
    }

    private void setAddedChaptersByWork(final Map<String, Map<Integer, Map<Integer, Boolean>>> addedChaptersByWork) {
        this.addedChaptersByWork = addedChaptersByWork;
    }

    private void setAddedBooksByWork(final Map<String, Map<Integer, Boolean>> addedBooksByWork) {
        this.addedBooksByWork = addedBooksByWork;
    }
}
