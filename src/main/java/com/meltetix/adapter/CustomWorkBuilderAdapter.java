/*
 * Lists books as checkable groups and their chapters as checkable children for building a custom
 * work. Check state lives in two maps owned by the caller, addedBooks by book position and
 * addedChapters by book then chapter position; rows read them when bound, and the header and cell
 * callbacks change them and pass each change to the builder listener. Checking a book checks all
 * its chapters, and checking the last unchecked chapter checks its book; unchecking mirrors this.
 * The maps must hold an entry for each book shown and an inner map for each book that is checked
 * or unchecked, because values are unboxed without null checks.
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
import java.util.Map;

/**
 * Expandable List Adapter for the interface to create a custom work in the app
 */
public class CustomWorkBuilderAdapter extends BaseExpandableListAdapter implements ExpandableCheckableListHeaderView.ExpandableCheckableHeaderListener, ChapterListCellView.ChapterListCellListener {

    /**
     * Listener for the creation of this adapter to handle books and chapters that are checked and unchecked
     */
    public interface CustomWorkBuilderAdapterListener {
        public void addBook(int bookIndex);

        public void addChapter(int bookIndex, int chapterIndex);

        public void removeBook(int bookIndex);

        public void removeChapter(int bookIndex, int chapterIndex);
    }

    private Context context;
    private List<Book> dataList;
    private CustomWorkBuilderAdapterListener builderListener;
    /**
     * Book position to chapter position to checked state; checking or unchecking needs an inner
     * map for that book.
     */
    private Map<Integer, Map<Integer, Boolean>> addedChapters;
    /**
     * Book position to checked state; getGroupView unboxes it, so every book position needs an
     * entry.
     */
    private Map<Integer, Boolean> addedBooks;

    /**
     * The maps are kept by reference, so every change made here is also seen by the caller that
     * passed them.
     */
    public CustomWorkBuilderAdapter(Context context, List<Book> dataList, CustomWorkBuilderAdapterListener listener, Map<Integer, Map<Integer, Boolean>> addedChapters, Map<Integer, Boolean> addedBooks) {
        this.context = context;
        this.dataList = dataList;
        this.builderListener = listener;
        this.addedChapters = addedChapters;
        this.addedBooks = addedBooks;
    }

    @Override
    public int getGroupCount() {
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        int chapterCount = 0;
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
            view = new ExpandableCheckableListHeaderView(context);
            // The listener is set only on new headers; recycled ones already carry it from when
            // they were created.
            view.setHeaderListener(this);
        }
        Book book = dataList.get(groupPosition);
        String label = "";
        boolean added = false;
        if (book != null) {
            label = book.getName();
            if (addedBooks.get(groupPosition)) {
                added = true;
            }
        }
        view.setData(label, added, groupPosition);
        //Read it is not offered while building a work
        view.hideReadIt();
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChapterListCellView view;
        if (convertView instanceof ChapterListCellView) {
            view = (ChapterListCellView) convertView;
        } else {
            view = new ChapterListCellView(context);
            view.setCellListener(this);
        }
        Chapter chapter = dataList.get(groupPosition).getChapters().get(childPosition);
        String label = "";
        boolean added = false;
        if (chapter != null) {
            label = chapter.getName();
            // A book with no inner map shows all chapters unchecked; if the map exists, the
            // chapter's entry must be present.
            if (addedChapters.get(groupPosition) != null && addedChapters.get(groupPosition).get(childPosition)) {
                added = true;
            }
        }
        view.setData(label, added, groupPosition, childPosition);
        //Read it is not offered while building a work
        view.hideReadIt();
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are not selectable; checking goes through the cell and header callbacks instead of
        // list clicks.
        return false;
    }

    //Added Chapters
    @Override
    public void onChildChecked(int groupPosition, int childPosition) {
        addedChapters.get(groupPosition).put(childPosition, true);
        boolean setBook = true;

        // The book counts as complete only if every chapter in its map is checked, e.g. {0:true,
        // 1:false} with chapter 1 just checked gives {0:true, 1:true}, so the book is checked too.
        for (Integer chapterIndex : addedChapters.get(groupPosition).keySet()) {
            if (!addedChapters.get(groupPosition).get(chapterIndex)) {
                setBook = false;
                break;
            }
        }
        if (setBook) {
            addedBooks.put(groupPosition, true);
        }
        if (builderListener != null) {
            builderListener.addChapter(groupPosition, childPosition);
            if (setBook) {
                builderListener.addBook(groupPosition);
                // Redraw so the book header shows its new checked state.
                notifyDataSetChanged();
            }
        }
    }

    //Removed Chapters
    @Override
    public void onChildUnchecked(int groupPosition, int childPosition) {
        addedChapters.get(groupPosition).put(childPosition, false);
        boolean unsetBook = true;

        // The chapter just unchecked is skipped, so the book is unchecked only if all its other
        // chapters are still checked, i.e. it was complete before; with {0:false, 1:true}
        // unchecking chapter 1 leaves the book as it was.
        for (Integer chapterIndex : addedChapters.get(groupPosition).keySet()) {
            if (chapterIndex == childPosition) {
                continue;
            }
            if (!addedChapters.get(groupPosition).get(chapterIndex)) {
                unsetBook = false;
                break;
            }
        }
        if (unsetBook) {
            addedBooks.put(groupPosition, false);
        }
        if (builderListener != null) {
            builderListener.removeChapter(groupPosition, childPosition);
            if (unsetBook) {
                builderListener.removeBook(groupPosition);
                // Redraw so the book header shows as unchecked.
                notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onReadItClicked(int groupPosition, int childPosition) {

    }

    //Add Book
    @Override
    public void onGroupChecked(int groupPosition) {
        // The book is marked and reported first, then each of its unchecked chapters is checked
        // and reported one by one.
        addedBooks.put(groupPosition, true);
        if (builderListener != null) {
            builderListener.addBook(groupPosition);
        }
        boolean changesMade = false;
        // Putting under keys that already exist only replaces values, so iterating the key set
        // while doing it stays valid.
        for (Integer chapterIndex : addedChapters.get(groupPosition).keySet()) {
            if (!addedChapters.get(groupPosition).get(chapterIndex)) {
                addedChapters.get(groupPosition).put(chapterIndex, true);
                changesMade = true;
                if (builderListener != null) {
                    builderListener.addChapter(groupPosition, chapterIndex);
                }
            }
        }
        if (changesMade) {
            // Redraw only when some chapter actually changed, so its row shows the new check.
            notifyDataSetChanged();
        }
    }

    //Remove Book
    @Override
    public void onGroupUnchecked(int groupPosition) {
        // Mirror of onGroupChecked: the book is cleared and reported, then each checked chapter is
        // cleared and reported.
        addedBooks.put(groupPosition, false);
        if (builderListener != null) {
            builderListener.removeBook(groupPosition);
        }
        boolean changesMade = false;
        for (Integer chapterIndex : addedChapters.get(groupPosition).keySet()) {
            if (addedChapters.get(groupPosition).get(chapterIndex)) {
                addedChapters.get(groupPosition).put(chapterIndex, false);
                changesMade = true;
                if (builderListener != null) {
                    builderListener.removeChapter(groupPosition, chapterIndex);
                }
            }
        }
        if (changesMade) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onReadItClicked(int groupPosition) {

    }
}
