/*
 * Shows books as groups and their works as children, drawing each row from the map passed in.
 * Group positions follow a snapshot of the map's keys taken at construction, and children come
 * from the list stored under that key. Out-of-range positions give empty strings or zero counts
 * instead of throwing. A child row is marked selected when its text equals the selected work.
 */
package com.meltetix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.meltetix.view.ChooseWorksListCell;
import com.meltetix.view.ChooseWorksListHeader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Expandable list adapter that is responsible for displaying all the possible works in the app, organized by book
 */
public class ChooseWorkAdapter extends BaseExpandableListAdapter {

    private List<String> keySet;
    private Map<String, List<String>> dataMap;
    private String selectedWork;
    private ProvideContextListener contextListener;

    /**
     * Constructor
     * @param dataMap           Map<String,List<String>> of books -> works in the app
     * @param selected          String indicating which work is currently selected (it may just be a book)
     * @param contextListener   Allows a context to be given
     */
    public ChooseWorkAdapter(Map<String, List<String>> dataMap, String selected, ProvideContextListener contextListener) {
        this.dataMap = dataMap;
        // Snapshot of the keys in the map's iteration order; it fixes which book sits at each
        // group position and must match the map, so keys added later are not shown correctly.
        this.keySet = new ArrayList<String>(dataMap.keySet());
        this.selectedWork = selected;
        this.contextListener = contextListener;
    }

    @Override
    public int getGroupCount() {
        // The count comes from the map while rows are looked up in keySet; both agree only while
        // the map's keys are unchanged after construction.
        return dataMap != null ? dataMap.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int chapterCount = 0;
        // A position past the end gives zero children rather than an exception.
        if (dataMap != null && dataMap.size() > groupPosition) {
            if (dataMap.get(keySet.get(groupPosition)) != null) {
                chapterCount = dataMap.get(keySet.get(groupPosition)).size();
            }
        }
        return chapterCount;
    }

    @Override
    public String getGroup(int groupPosition) {
        // An out-of-range position yields an empty header label.
        String result = "";
        if (keySet != null && keySet.size() > groupPosition) {
            result = keySet.get(groupPosition);
        }
        return result;
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        String result = "";
        if (dataMap != null && dataMap.size() > groupPosition) {
            List<String> chapters = dataMap.get(keySet.get(groupPosition));
            if (chapters != null && chapters.size() > childPosition) {
                result = chapters.get(childPosition);
            }
        }
        return result;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Packs both positions into one id, e.g. group 2 child 5 gives 2005; ids stay distinct
        // only while each book has fewer than 1000 works.
        return groupPosition * 1000 + childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // The instanceof test also covers a null convertView, so a new header is built both when
        // nothing is recycled and when the recycled view is of another type.
        if (!(convertView instanceof ChooseWorksListHeader)) {
            convertView = new ChooseWorksListHeader(contextListener.provideContext());
        }
        ((ChooseWorksListHeader) convertView).setData(getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (!(convertView instanceof ChooseWorksListCell)) {
            convertView = new ChooseWorksListCell(contextListener.provideContext());
        }
        String child = getChild(groupPosition, childPosition);
        ((ChooseWorksListCell) convertView).setData(child, child.equals(selectedWork));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


    /**
     * Supplies a Context at the moment a row view must be created, since this adapter holds none
     * of its own.
     */
    public interface ProvideContextListener {
        public Context provideContext();
    }
}
