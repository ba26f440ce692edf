/*
 * Walks the create-challenge form through building a custom compilation: picking an end date and a
 * work, opening the summary, adding books or chapters through the add/remove builder, and saving
 * back to the form. The helpers share the controller, activity and end date that openSummary sets,
 * so openSummary must run first in the tests that use them. Screens are fragments swapped into one
 * container and works load in the background, so each step waits for the expected fragment or
 * chooser before touching it. The last two tests drive CustomWorkBuilderAdapter and
 * CustomWorkAddRemoveFragment directly on shared book and chapter maps.
 */
package com.meltetix.fragment;

import static com.meltetix.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.meltetix.R;
import com.meltetix.TestSupport;
import com.meltetix.activity.CreateChallengeActivity;
import com.meltetix.adapter.CustomWorkBuilderAdapter;
import com.meltetix.data.dao.ChallengesDao;
import com.meltetix.data.dao.WorksDao;
import com.meltetix.data.entity.Book;
import com.meltetix.data.entity.Challenge;
import com.meltetix.data.entity.Chapter;
import com.meltetix.data.entity.Work;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class CustomCompilationTest {
    private static final String WISDOM = "Wisdom Books";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Set by openSummary and read by the helpers below.
     */
    private ActivityController<CreateChallengeActivity> controller;
    private CreateChallengeActivity activity;
    /**
     * The date text the form showed after the picker, compared again when the form comes back.
     */
    private String endDate;

    @Before
    public void signIn() {
        TestSupport.signIn();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the form, picks an end date and a standard work, then opens the custom compilation summary from its chooser. */
    private View openSummary() {
        controller = Robolectric.buildActivity(CreateChallengeActivity.class).setup();
        activity = controller.get();
        View form = screen(CreateChallengeFrag.class);
        // Clicking the date field opens a DatePickerDialog, and its positive button accepts the
        // preset date. Idling lets the field update before its text is read.
        form.findViewById(R.id.end_date_input).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        endDate = ((TextView) form.findViewById(R.id.end_date_input)).getText().toString();
        // Picking a standard work first gives the form a subject, which it shows again when the
        // summary is left with back.
        choose(form.findViewById(R.id.subject_input), "Standard Works", WISDOM);
        choose(form.findViewById(R.id.subject_input),
                context.getString(R.string.custom), context.getString(R.string.create_custom_compilation));
        return screen(CustomWorkSummaryFragment.class);
    }

    /** Waits for the fragment of this type to show in the container and returns its view. */
    private View screen(Class<? extends Fragment> type) {
        // A one-element array holds the fragment because the lambda cannot assign a local. The
        // view check skips a fragment whose view is not created yet.
        Fragment[] shown = new Fragment[1];
        waitUntil(type.getSimpleName(), () -> type.isInstance(shown[0] = activity.getFragmentManager()
                .findFragmentById(R.id.fragment_container)) && shown[0].getView() != null);
        return shown[0].getView();
    }

    /** Clicks the button until the works have loaded and the chooser shows; returns its list. */
    private ExpandableListView chooser(View button) {
        Dialog[] dialog = new Dialog[1];
        // The click is repeated on every pass because the chooser only appears once the works have
        // loaded.
        waitUntil("the chooser", () -> {
            button.performClick();
            idle();
            dialog[0] = ShadowDialog.getLatestDialog();
            return dialog[0] != null && dialog[0].isShowing() && dialog[0].findViewById(R.id.chapters_list_view) != null;
        });
        return dialog[0].findViewById(R.id.chapters_list_view);
    }

    private void choose(View button, String group, String child) {
        ExpandableListView lv = chooser(button);
        ExpandableListAdapter adapter = lv.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            // The group test sits in the inner loop's condition, so children are scanned only in
            // the named group.
            for (int c = 0; c < adapter.getChildrenCount(g) && group.equals(adapter.getGroup(g)); c++) {
                if (child.equals(adapter.getChild(g, c))) {
                    // The group is expanded first so that getFlatListPosition can map the child to
                    // a list position to click.
                    lv.expandGroup(g);
                    lv.performItemClick(adapter.getChildView(g, c, false, null, lv),
                            lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
                    return;
                }
            }
        }
        fail("no " + group + "/" + child + " in the chooser");
    }

    /** The checkbox of a book (chapter -1) or of one of its chapters in a builder list. */
    private CheckBox box(View screen, int book, int chapter) {
        ExpandableListView lv = screen.findViewById(R.id.chapters_list_view);
        ExpandableListAdapter adapter = lv.getExpandableListAdapter();
        // Drawn fresh with no convert view, so the checkbox shows the adapter's present state.
        View row = chapter < 0 ? adapter.getGroupView(book, true, null, lv) : adapter.getChildView(book, chapter, false, null, lv);
        return row.findViewById(R.id.checkbox);
    }

    private ExpandableListAdapter books(View summary) {
        return ((ExpandableListView) summary.findViewById(R.id.chapters_list_view)).getExpandableListAdapter();
    }

    private void assertProverbsFirst(View summary, int bookCount) {
        assertEquals(bookCount, books(summary).getGroupCount());
        // Books in a compilation are named after their work, then a colon, then the book name, and
        // read_it is hidden on both book and chapter rows of the summary.
        assertEquals(WISDOM + ":Proverbs", ((Book) books(summary).getGroup(0)).getName());
        assertEquals(3, books(summary).getChildrenCount(0));
        ExpandableListView lv = summary.findViewById(R.id.chapters_list_view);
        assertEquals(View.GONE, books(summary).getGroupView(0, true, null, lv).findViewById(R.id.read_it).getVisibility());
        assertEquals(View.GONE, books(summary).getChildView(0, 0, false, null, lv).findViewById(R.id.read_it).getVisibility());
    }

    /** Turns the screen to landscape. */
    private void turn() {
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The controller applies the new configuration to the activity, and the helpers then look
        // up fragments again through screen.
        controller.configurationChange(landscape);
    }

    private String latestAlert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void buildCompilation_thenCreateChallengeWithIt() {
        View summary = openSummary();
        // A new compilation shows the empty view until a book is added.
        assertEquals(View.VISIBLE, summary.findViewById(R.id.empty_view).getVisibility());

        choose(summary.findViewById(R.id.add_button), "Standard Works", WISDOM);
        View builder = screen(CustomWorkAddRemoveFragment.class);
        // Book 0 of Wisdom Books is Proverbs, and ticking its row takes all three of its chapters.
        box(builder, 0, -1).performClick();
        builder.findViewById(R.id.add_button).performClick();
        summary = screen(CustomWorkSummaryFragment.class);
        assertProverbsFirst(summary, 1);

        choose(summary.findViewById(R.id.add_button), "General Conference", "General Conference April 2015");
        builder = screen(CustomWorkAddRemoveFragment.class);
        // One chapter of the first conference book makes the second book, bringing the total to 4
        // chapters.
        box(builder, 0, 0).performClick();
        builder.findViewById(R.id.add_button).performClick();
        summary = screen(CustomWorkSummaryFragment.class);
        assertEquals(2, books(summary).getGroupCount());

        // the earlier choice shows; unchecking it and leaving with back changes nothing
        choose(summary.findViewById(R.id.add_button), "Standard Works", WISDOM);
        CheckBox proverbs = box(screen(CustomWorkAddRemoveFragment.class), 0, -1);
        assertTrue(proverbs.isChecked());
        proverbs.performClick();
        // Popping the back stack leaves the builder without pressing add, so unticking Proverbs
        // there must not reach the summary.
        activity.getFragmentManager().popBackStackImmediate();
        summary = screen(CustomWorkSummaryFragment.class);
        assertProverbsFirst(summary, 2);

        // The first save has no title and stops with an alert; the second save returns to the
        // form.
        summary.findViewById(R.id.save_button).performClick();
        assertEquals(context.getString(R.string.no_name_custom_compilation), latestAlert());
        ((TextView) summary.findViewById(R.id.work_title_input)).setText("My Mix");
        summary.findViewById(R.id.save_button).performClick();

        View form = screen(CreateChallengeFrag.class);
        assertEquals("My Mix", ((TextView) form.findViewById(R.id.subject_input)).getText().toString());
        assertEquals(endDate, ((TextView) form.findViewById(R.id.end_date_input)).getText().toString());
        String counts = ((TextView) form.findViewById(R.id.challenge_summary)).getText().toString();
        // 2 books and 4 chapters: Proverbs' 3 plus the one conference chapter.
        assertTrue(counts, counts.startsWith("2 books, 4 chapters"));

        ((TextView) form.findViewById(R.id.name_input)).setText("Summer reading");
        // Creating finishes the activity once the save completes, with CHALLENGE_CREATED. The
        // store then holds the compilation, with both books, as the challenge's work.
        form.findViewById(R.id.create_button).performClick();
        waitUntil("the form to finish", activity::isFinishing);
        assertEquals(CreateChallengeActivity.CHALLENGE_CREATED, shadowOf(activity).getResultCode());
        Challenge saved = new ChallengesDao(context).getCurrentChallengesForUser(-1, 0, 10).getChallenges().get(0);
        assertEquals("My Mix", saved.getWork().getName());
        assertEquals(2, saved.getWork().getBooks().size());
    }

    @Test
    public void chaptersAddedInTwoVisits_keepTheBooksOrder_acrossTurnsOfTheScreen() {
        // A Psalms work with ten chapters named 1 to 10 is stored before the form loads its works.
        String chapters = IntStream.rangeClosed(1, 10).mapToObj(i -> "{\"name\":\"" + i + "\"}").collect(Collectors.joining(","));
        new WorksDao(context).saveWork(new Gson().fromJson("{\"name\":\"Psalms\",\"category\":\"Standard Works\",\"sortOrder\":3,"
                + "\"books\":[{\"name\":\"Psalms\",\"chapters\":[" + chapters + "]}]}", Work.class));
        View summary = openSummary();

        choose(summary.findViewById(R.id.add_button), "Standard Works", "Psalms");
        View builder = screen(CustomWorkAddRemoveFragment.class);
        // Chapter index 9 is named 10, and it must stay ticked across the turn before it is added.
        box(builder, 0, 9).performClick();
        turn();
        builder = screen(CustomWorkAddRemoveFragment.class);
        assertTrue(box(builder, 0, 9).isChecked());
        builder.findViewById(R.id.add_button).performClick();
        choose(screen(CustomWorkSummaryFragment.class).findViewById(R.id.add_button), "Standard Works", "Psalms");
        builder = screen(CustomWorkAddRemoveFragment.class);
        // A second visit adds index 1, named 2. The summary then lists 2 before 10, the chapters'
        // order in the book. That is neither the order they were added in nor text order, which
        // would put 10 first.
        box(builder, 0, 1).performClick();
        builder.findViewById(R.id.add_button).performClick();
        turn();

        summary = screen(CustomWorkSummaryFragment.class);
        // Both visits merge into one Psalms book.
        assertEquals(1, books(summary).getGroupCount());
        assertEquals(List.of("2", "10"), List.of(((Chapter) books(summary).getChild(0, 0)).getName(),
                ((Chapter) books(summary).getChild(0, 1)).getName()));
    }

    @Test
    public void saveWithoutBooks_showsAlertAndStays() {
        View summary = openSummary();
        // the works to add from, without the Custom group
        assertEquals(2, chooser(summary.findViewById(R.id.add_button)).getExpandableListAdapter().getGroupCount());
        ((TextView) summary.findViewById(R.id.work_title_input)).setText("Empty");
        // Even with a title, saving with no books stops with an alert, and the same summary view
        // stays in the container.
        summary.findViewById(R.id.save_button).performClick();
        assertEquals(context.getString(R.string.no_books_custom_compilatoin), latestAlert());
        assertEquals(summary, screen(CustomWorkSummaryFragment.class));

        // back on the form, the work and date picked before show again
        activity.getFragmentManager().popBackStackImmediate();
        View form = screen(CreateChallengeFrag.class);
        assertEquals(WISDOM, ((TextView) form.findViewById(R.id.subject_input)).getText().toString());
        assertEquals(endDate, ((TextView) form.findViewById(R.id.end_date_input)).getText().toString());
    }

    @Test
    public void builderAdapter_bookFollowsItsChapters() {
        // Book 0 has two unchecked chapters. The listener records each callback as + or - followed
        // by the book, or by book.chapter.
        Map<Integer, Map<Integer, Boolean>> chapters = new TreeMap<>(Map.of(0, new TreeMap<>(Map.of(0, false, 1, false))));
        Map<Integer, Boolean> books = new TreeMap<>(Map.of(0, false));
        List<String> heard = new ArrayList<>();
        CustomWorkBuilderAdapter adapter = new CustomWorkBuilderAdapter(context, null,
                new CustomWorkBuilderAdapter.CustomWorkBuilderAdapterListener() {
                    public void addBook(int b) { heard.add("+" + b); }
                    public void addChapter(int b, int c) { heard.add("+" + b + "." + c); }
                    public void removeBook(int b) { heard.add("-" + b); }
                    public void removeChapter(int b, int c) { heard.add("-" + b + "." + c); }
                }, chapters, books);

        // Checking one of two chapters leaves the book unchecked. Checking the second completes
        // the book, so the adapter also reports addBook.
        adapter.onChildChecked(0, 0);
        assertFalse(books.get(0));
        adapter.onChildChecked(0, 1);
        assertTrue(books.get(0));
        // Unchecking a chapter of a full book unchecks the book and reports both removals.
        adapter.onChildUnchecked(0, 0);
        assertFalse(books.get(0));
        // Checking the book ticks every chapter but reports only chapter 0, the one that was off,
        // so the record ends with +0 then +0.0.
        adapter.onGroupChecked(0);
        assertTrue(books.get(0));
        assertEquals(Map.of(0, true, 1, true), chapters.get(0));
        assertEquals(List.of("+0.0", "+0.1", "+0", "-0.0", "-0", "+0", "+0.0"), heard);
    }

    @Test
    public void leavingAddRemoveWithoutAdd_rollsBackSharedMaps() {
        // The maps are TreeMaps, so their text form lists keys in order and serves as a snapshot
        // of their contents.
        Work wisdom = new WorksDao(context).getAllWorks().stream().filter(w -> w.getName().equals(WISDOM)).findFirst().get();
        Map<Integer, Map<Integer, Boolean>> chapters = new TreeMap<>(Map.of(
                0, new TreeMap<>(Map.of(0, true, 1, false, 2, false)), 1, new TreeMap<>(Map.of(0, false, 1, false))));
        Map<Integer, Boolean> books = new TreeMap<>(Map.of(0, false, 1, false));
        String before = chapters + " " + books;
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The fragment gets the shared maps themselves and changes them in place while it shows,
        // as the check after the clicks proves.
        Fragment builder = CustomWorkAddRemoveFragment.newInstance(wisdom, new Work(), chapters, books, null);
        host.getFragmentManager().beginTransaction().add(android.R.id.content, builder).commitNow();

        // Ticking book 0 ticks all its chapters, and unticking chapter 0 then unticks the book.
        // Ticking book 1's chapter 1 leaves book 1 off, because its chapter 0 is still off.
        box(builder.getView(), 0, -1).performClick();
        box(builder.getView(), 0, 0).performClick();
        box(builder.getView(), 1, 1).performClick();
        assertEquals("{0={0=false, 1=true, 2=true}, 1={0=false, 1=true}} {0=false, 1=false}", chapters + " " + books);

        // Removing the fragment without pressing add restores the maps to the snapshot taken
        // before the clicks.
        host.getFragmentManager().beginTransaction().remove(builder).commitNow();
        assertEquals(before, chapters + " " + books);
    }
}
