/*
 * Hooks the custom-work screens call on their host. The summary screen asks for a work chooser and
 * for chapter selection with its selection maps, and reports a built compilation; the add/remove
 * screen reports accepted changes.
 */
package com.meltetix.fragment;

import com.meltetix.data.entity.Work;

import java.util.List;
import java.util.Map;

public interface CustomWorkCreationCallbacks {
    void showWorkChooser(final Map<String, List<String>> worksByCategory, final String selectedWorkId,
                                final String callbackActionTitle, OnWorkSelectedCallback callback);

    void launchSelectChapters(final Work work, final Map<Integer, Map<Integer, Boolean>> addedChapters,
                              final Map<Integer, Boolean> addedBooks);

    void onCompilationBuilt();

    void acceptChanges();
}
