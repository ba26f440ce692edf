/*
 * Backs a two-level expandable list where each group row is a Book and each child row is one of
 * its Chapters, with a checkbox showing whether the current user's id is in that item's loggedBy
 * set. The adapter registers itself as listener on each header and cell view it creates, so check,
 * uncheck and read taps come back to it with their positions. Each tap first edits the in-memory
 * loggedBy sets, then reports the change through LogProgressAdapterListener, and calls
 * notifyDataSetChanged when rows other than the tapped one change. Checking a book checks all its
 * chapters, checking a chapter that leaves every chapter checked also checks the book, and
 * unchecking any chapter unchecks the book.
 */
package com.meltetix.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.meltetix.GSApplication;
import com.meltetix.data.entity.Book;
import com.meltetix.data.entity.Chapter;
import com.meltetix.view.ChapterListCellView;
import com.meltetix.view.ExpandableCheckableListHeaderView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LogProgressAdapter extends BaseExpandableListAdapter implements ExpandableCheckableListHeaderView.ExpandableCheckableHeaderListener, ChapterListCellView.ChapterListCellListener {
    Context context;
    /**
     * Stored as given, without copying; the check handlers below edit the Book and Chapter objects
     * inside it.
     */
    List<Book> dataList;
    /**
     * Captured once at construction, so every checkbox in this adapter reflects that single id.
     */
    Long userId;
    LogProgressAdapterListener adapterListener;

    public LogProgressAdapter(Context context, List<Book> dataList, LogProgressAdapterListener adapterListener) {
        this.context = context;
        this.dataList = dataList;
        this.adapterListener = adapterListener;

        // With no current user, or a user without an id, -1 is used, so a row shows checked only
        // if -1 is in its loggedBy set.
        if (GSApplication.getCurrentUser() != null && GSApplication.getCurrentUser().getUserId() != null)
            this.userId = GSApplication.getCurrentUser().getUserId();
        else
            this.userId = -1L;
    }

    @Override
    public int getGroupCount() {
        // A null list yields zero groups, so the list view asks for no rows.
        return dataList != null ? dataList.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {

        int retVal = 0;

        // Each missing piece (list, group index past the end, null book, null chapter list) leaves
        // the count at 0.
        if (dataList != null) {
            if (dataList.size() > groupPosition) {
                Book book = dataList.get(groupPosition);

                if (book != null) {
                    if (book.getChapters() != null)
                        retVal = book.getChapters().size();
                }
            }
        }

        return retVal;
    }

    @Override
    public Object getGroup(int groupPosition) {
        Book book = null;

        if (dataList != null && dataList.size() > groupPosition)
            book = dataList.get(groupPosition);

        return book;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Chapter chapter = null;

        // Returns null when the list, the book or its chapter list is missing, or the group index
        // is past the end.
        if (dataList != null && dataList.size() > groupPosition) {
            Book book = dataList.get(groupPosition);

            if (book != null) {
                if (book.getChapters() != null) {
                    if (book.getChapters().get(childPosition) != null)
                        chapter = book.getChapters().get(childPosition);
                }

            }
        }

        return chapter;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds reports false: the same id can name a
        // different item after the data changes.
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
        ExpandableCheckableListHeaderView headerView;

        // A recycled view already has this adapter as its listener, so the listener is attached
        // only to newly built views.
        if (convertView instanceof ExpandableCheckableListHeaderView) {
            headerView = (ExpandableCheckableListHeaderView)convertView;
        } else {
            headerView = new ExpandableCheckableListHeaderView(context);
            headerView.setHeaderListener(this);
        }

        // Precondition: groupPosition is below getGroupCount(); unlike getGroup there is no bounds
        // guard here.
        Book book = dataList.get(groupPosition);

        // A null book renders as an unnamed, unchecked header.
        String workName = "";
        boolean checked = false;

        if (book != null) {
            workName = book.getName();

            Set<Long> loggedBy = book.getLoggedBy();

            if (loggedBy != null)
                checked = loggedBy.contains(userId);
        }

        // The position is handed to the view so its callbacks can report which group was tapped.
        headerView.setData(workName, checked, groupPosition);

        return headerView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChapterListCellView cell;

        if (convertView instanceof ChapterListCellView) {
            cell = (ChapterListCellView)convertView;
        } else {
            cell = new ChapterListCellView(context);
            cell.setCellListener(this);
        }

        Book book = dataList.get(groupPosition);
        // The chapter list is used without a null check; a book with a null list reports zero
        // children, so no child view is requested for it.
        Chapter chapter = book.getChapters().get(childPosition);

        String name = "";
        boolean checked = false;

        if (chapter != null) {
            name = chapter.getName();

            Set<Long> loggedBy = chapter.getLoggedBy();

            if (loggedBy != null)
                checked = loggedBy.contains(userId);
        }

        cell.setData(name, checked, groupPosition, childPosition);

        return cell;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows are not selectable; taps are handled through the cell's own listener callbacks
        // instead.
        return false;
    }

    @Override
    public void onChildChecked(int groupPosition, int childPosition) {
        Book book = dataList.get(groupPosition);
        List<Chapter> chapters = book.getChapters();
        Set<Long> loggedBy = chapters.get(childPosition).getLoggedBy();

        // add the current user ID to the chapters logged_by set
        if (loggedBy == null) {
            loggedBy = new HashSet<>();
            // A new set is stored back on the chapter so later reads, including the loop below,
            // see the added id.
            chapters.get(childPosition).setLoggedBy(loggedBy);
        }

        loggedBy.add(userId);

        // The chapter is reported before the book is considered, so logChapter always precedes any
        // logBook for the same tap.
        if (adapterListener != null)
            adapterListener.logChapter(groupPosition, childPosition);

        // check if all chapters in this book are checked; if so, check the header
        boolean areAllChaptersChecked = true;

        // With zero or one chapter the loop is skipped and the flag stays true, so checking a
        // book's only chapter also logs the book. Example: 3 chapters with 2 already logged;
        // checking the third finds all three containing userId and logs the book.
        if (chapters.size() > 1) {
            for (Chapter chapter : chapters) {
                Set<Long> logs = chapter.getLoggedBy();

                if (logs == null || !logs.contains(userId)) {
                    areAllChaptersChecked = false;
                    break;
                }
            }
        }

        // if all chapters are checked, then also check the header, indicating the whole book is read
        if (areAllChaptersChecked) {
            Set<Long> bookLogs = book.getLoggedBy();

            if (bookLogs == null) {
                bookLogs = new HashSet<>();
                book.setLoggedBy(bookLogs);
            }

            bookLogs.add(userId);

            if (adapterListener != null)
                adapterListener.logBook(groupPosition);

            // Redrawn only in this case, when the header row changes along with the tapped cell.
            notifyDataSetChanged();
        }
    }

    @Override
    public void onChildUnchecked(int groupPosition, int childPosition) {
        Book book = dataList.get(groupPosition);
        List<Chapter> chapters = book.getChapters();
        // The chapter is assumed present: groupPosition and childPosition come from a cell this
        // adapter bound.
        Set<Long> loggedBy = chapters.get(childPosition).getLoggedBy();

        // remove this user's ID from the chapter's logs
        if (loggedBy != null)
            loggedBy.remove(userId);

        if (adapterListener != null)
            adapterListener.unlogChapter(groupPosition, childPosition);

        // since one of the chapters is not checked, the main ExpandableCheckableListHeaderView should be unchecked
        boolean shouldUpdateView = false;
        Set<Long> bookLogs = book.getLoggedBy();

        // Set.remove returns true only if userId was present, so unlogBook and the redraw happen
        // only when the book had been logged.
        if (bookLogs != null)
            shouldUpdateView = bookLogs.remove(userId);

        // if the whole book was logged, un-log it as well
        if (shouldUpdateView) {
            if (adapterListener != null)
                adapterListener.unlogBook(groupPosition);

            notifyDataSetChanged();
        }
    }

    @Override
    public void onReadItClicked(int groupPosition, int childPosition) {
        if (adapterListener != null) {
            Book book = dataList.get(groupPosition);

            if (book != null) {
                List<Chapter> chapters = book.getChapters();

                // Each level is guarded, and readChapter is called only with a non-empty url.
                if (chapters != null && chapters.size() > childPosition) {
                    Chapter chapter = chapters.get(childPosition);

                    if (chapter != null) {
                        String uri = chapter.getUrl();

                        if (!TextUtils.isEmpty(uri))
                            adapterListener.readChapter(uri);
                    }
                }
            }
        }
    }

    @Override
    public void onGroupChecked(int groupPosition) {
        Book book = dataList.get(groupPosition);
        Set<Long> loggedBy = book.getLoggedBy();

        if (loggedBy == null) {
            loggedBy = new HashSet<>();
            book.setLoggedBy(loggedBy);
        }

        // The book is logged and reported before any chapter, so logBook precedes the logChapter
        // calls.
        loggedBy.add(userId);

        if (adapterListener != null)
            adapterListener.logBook(groupPosition);

        List<Chapter> chapters = book.getChapters();
        boolean shouldUpdateView = false;

        if (chapters != null && chapters.size() > 0) {
            for (int i=0; i<chapters.size(); i++) {
                Set<Long> chaptersLoggedBy = chapters.get(i).getLoggedBy();

                if (chaptersLoggedBy == null) {
                    chaptersLoggedBy = new HashSet<>();
                    chapters.get(i).setLoggedBy(chaptersLoggedBy);
                }

                // Only chapters not yet holding userId are changed and reported. Example: 4
                // chapters with 1 already logged gives 3 logChapter calls.
                if (!chaptersLoggedBy.contains(userId)) {
                    chaptersLoggedBy.add(userId);

                    if (adapterListener != null)
                        adapterListener.logChapter(groupPosition, i);

                    shouldUpdateView = true;
                }
            }
        }

        // No redraw when every chapter was already logged, since then only the tapped header
        // changed.
        if (shouldUpdateView)
            notifyDataSetChanged();
    }

    @Override
    public void onGroupUnchecked(int groupPosition) {
        Book book = dataList.get(groupPosition);
        Set<Long> loggedBy = book.getLoggedBy();

        if (loggedBy != null) {
            loggedBy.remove(userId);
        }

        // unlogBook is reported even when the book's set was null or lacked userId.
        if (adapterListener != null)
            adapterListener.unlogBook(groupPosition);

        List<Chapter> chapters = book.getChapters();
        boolean shouldUpdateView = false;

        if (chapters != null && chapters.size() > 0) {
            for (int i=0; i<chapters.size(); i++) {
                Set<Long> chaptersLoggedBy = chapters.get(i).getLoggedBy();

                // Mirrors onGroupChecked: only chapters that held userId are changed and reported
                // through unlogChapter.
                if (chaptersLoggedBy != null && chaptersLoggedBy.contains(userId)) {
                    chaptersLoggedBy.remove(userId);

                    if (adapterListener != null)
                        adapterListener.unlogChapter(groupPosition, i);

                    shouldUpdateView = true;
                }
            }
        }

        if (shouldUpdateView)
            notifyDataSetChanged();
    }

    /*
     * Read it was selected for a group
     */
    @Override
    public void onReadItClicked(int groupPosition) {
        if (adapterListener != null) {
            adapterListener.readChapter("");
        }
    }

    /**
     * Positions in these callbacks are indexes into dataList at the time of the tap.
     */
    public interface LogProgressAdapterListener {
        void logChapter(int groupPosition, int childPosition);
        void unlogChapter(int groupPosition, int childPosition);
        void logBook(int groupPosition);
        void unlogBook(int groupPosition);
        void readChapter(String url);
    }
}
