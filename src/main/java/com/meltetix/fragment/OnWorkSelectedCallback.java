/*
 * Callback that receives the id of a selected work.
 */
package com.meltetix.fragment;

public interface OnWorkSelectedCallback {
    void onWorkSelected(String workId);
}
