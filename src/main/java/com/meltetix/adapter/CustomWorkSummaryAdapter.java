/*
 * Lists the books and chapters of a custom work with no way to change them. Groups are books and
 * children are their chapters, looked up by position in the given list. Rows reuse the checkable
 * header and cell views but set only a label, and attach no listeners.
 */
package com.meltetix.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.meltetix.data.entity.Book;
import com.meltetix.data.entity.Chapter;
import com.meltetix.view.ChapterListCellView;
import com.meltetix.view.ExpandableCheckableListHeaderView;

import java.util.List;

/**
 * Adapter for a work summary, which lists the books and chapters of a custom work with no change options
 */
public class CustomWorkSummaryAdapter extends BaseExpandableListAdapter {

    Context context;
    List<Book> dataList;
    Long userId;

    public CustomWorkSummaryAdapter(Context context, List<Book> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public int getGroupCount() {
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int chapterCount = 0;
        // A position past the end, or a book with no chapter list, gives zero children.
        if (dataList != null && dataList.size() > groupPosition) {
            Book book = dataList.get(groupPosition);
            if (book != null && book.getChapters() != null) {
                chapterCount = book.getChapters().size();
            }
        }
        return chapterCount;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns null rather than throwing for a position past the end.
        if (dataList != null && dataList.size() > groupPosition) {
            return dataList.get(groupPosition);
        } else {
            return null;
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Chapter result = null;
        if (dataList != null && dataList.size() > groupPosition) {
            Book book = dataList.get(groupPosition);
            if (book != null && book.getChapters() != null && book.getChapters().get(childPosition) != null) {
                result = book.getChapters().get(childPosition);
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
        // Only the chapter position is used, so chapters in different books share ids.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ExpandableCheckableListHeaderView view;
        if (convertView instanceof ExpandableCheckableListHeaderView) {
            view = (ExpandableCheckableListHeaderView) convertView;
        } else {
            // No listener is attached, so taps on these rows change nothing.
            view = new ExpandableCheckableListHeaderView(context);
        }
        // No range check here; positions are bounded by getGroupCount, and a null book shows an
        // empty label.
        Book book = dataList.get(groupPosition);
        String label = "";
        if (book != null) {
            label = book.getName();
        }
        // The one-argument setData sets only the label.
        view.setData(label);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChapterListCellView view;
        if (convertView instanceof ChapterListCellView) {
            view = (ChapterListCellView) convertView;
        } else {
            view = new ChapterListCellView(context);
        }
        // A null chapter entry shows an empty label.
        Chapter chapter = dataList.get(groupPosition).getChapters().get(childPosition);
        String label = "";
        if (chapter != null) {
            label = chapter.getName();
        }
        view.setData(label);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
