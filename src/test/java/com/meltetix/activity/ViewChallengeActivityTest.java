/*
 * Exercises the challenge details screen: opening it from a dashboard row, its header with the
 * pace and first unlogged chapter, the paged list of progress logs, and the log-progress chapter
 * chooser that saves logs back to the store. Helpers build the screen from an intent and wait for
 * the background log load by watching the loading footer go. They then press buttons and draw rows
 * through the adapters the way the list would. Saved state is checked on screen and through
 * ChallengesDao and ProgressUpdatesDao, and the screen's result is fed back to the dashboard to
 * check its row.
 */
package com.meltetix.activity;

import static com.meltetix.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltetix.R;
import com.meltetix.TestSupport;
import com.meltetix.data.ProgressUpdatesDao;
import com.meltetix.data.dao.ChallengesDao;
import com.meltetix.data.entity.Book;
import com.meltetix.data.entity.Challenge;
import com.meltetix.data.entity.Challenger;
import com.meltetix.data.entity.ProgressLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ViewChallengeActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() {
        TestSupport.signIn();
    }

    /**
     * A challenge on "Wisdom Books" that started yesterday and ends in 10 days.
     */
    private Challenge challenge() {
        // Start offset -1 and end offset 10, in days; the work's books and chapters come from
        // TestSupport.
        return TestSupport.challenge(context, "Wisdom", -1, 10);
    }

    private Challenge save(Challenge challenge) {
        return TestSupport.save(context, challenge);
    }

    private Challenge stored() {
        // Each test here saves one challenge, so the first current challenge for -1 is that one,
        // read back fresh from the store after each save.
        return new ChallengesDao(context).getCurrentChallengesForUser(-1, 0, 25).getChallenges().get(0);
    }

    /** Taps the dashboard's only row and returns the intent it starts, as another process gets it. */
    private Intent tapRow(DashboardActivity dashboard) {
        ListView rows = dashboard.findViewById(R.id.challenges_list);
        waitUntil("the challenge row", () -> rows.getFooterViewsCount() == 0 && rows.getCount() == 1);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(ViewChallengeActivity.VIEW_CHALLENGE_REQUEST, started.requestCode);
        assertEquals(ViewChallengeActivity.class.getName(), started.intent.getComponent().getClassName());
        // Writing the intent to a Parcel and reading it back serializes and deserializes the
        // Challenge extra. The details screen therefore gets a separate object, as it would across
        // processes, not the dashboard's own.
        Parcel parcel = Parcel.obtain();
        started.intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    private ViewChallengeActivity open(Intent intent) {
        ViewChallengeActivity activity = Robolectric.buildActivity(ViewChallengeActivity.class, intent).setup().get();
        waitUntil("the logs to load", () -> logs(activity) != null);
        return activity;
    }

    private ViewChallengeActivity open(Challenge challenge) {
        return open(new Intent(context, ViewChallengeActivity.class)
                .putExtra(ViewChallengeActivity.CHALLENGE_EXTRA, challenge));
    }

    /** The details' log list once it shows and has loaded, else null. */
    private static ListView logs(Activity activity) {
        ListView list = activity.findViewById(R.id.list_view);
        // Returns null while the list is missing or still shows its loading footer, so it also
        // serves as a wait condition.
        return list != null && list.getFooterViewsCount() == 0 ? list : null;
    }

    private static String logText(ListView logs, int row) {
        return text(logs.getAdapter().getView(row, null, logs), R.id.log_info);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Presses "log progress" and returns the chapter list of the log screen. */
    private static ExpandableListView logScreen(Activity activity) {
        activity.findViewById(R.id.primary_button).performClick();
        // Idling the main looper lets the log screen the button brings up get attached before its
        // list is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.chapters_list_view);
    }

    /** The row of a book (chapter -1) or of a chapter as the list draws it. */
    private static View row(ExpandableListView list, int book, int chapter) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Each call draws a new view with no convert view, so its checkbox shows the adapter's
        // current state.
        return chapter < 0 ? adapter.getGroupView(book, true, null, list)
                : adapter.getChildView(book, chapter, false, null, list);
    }

    private static void tick(ExpandableListView list, int book, int chapter) {
        row(list, book, chapter).findViewById(R.id.checkbox).performClick();
    }

    /** Saves the log screen and returns the details' log list once it holds the given number of logs. */
    private static ListView saveLog(Activity activity, int logs) {
        activity.findViewById(R.id.save_progress_button).performClick();
        // Waits on the count because both the save and the reload of the log list finish after the
        // click returns.
        waitUntil(logs + " logs", () -> logs(activity) != null && logs(activity).getCount() == logs);
        return logs(activity);
    }

    /** Draws the log list's rows as a scroll does, and waits until it holds the given number of logs. */
    private static void scroll(Activity activity, int logs) {
        ListView list = logs(activity);
        // Drawing every row is what makes the adapter ask for the next page.
        for (int row = 0; row < list.getCount(); row++) {
            list.getAdapter().getView(row, null, list);
        }
        waitUntil(logs + " logs after scrolling", () -> logs(activity) != null && logs(activity).getCount() == logs);
    }

    @Test
    public void dashboardRow_opensDetailsWithPaceFirstUnloggedChapterAndNoLogs() {
        // The dashboard row has to carry the same server id into the details, showing that the
        // extra survives the parcel round trip.
        Challenge challenge = save(challenge());
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Intent started = tapRow(dashboard);
        assertEquals(challenge.getServerId(),
                ((Challenge) started.getSerializableExtra(ViewChallengeActivity.CHALLENGE_EXTRA)).getServerId());

        ViewChallengeActivity activity = open(started);
        View header = activity.findViewById(R.id.challenge_header);
        assertEquals("Wisdom", text(header, R.id.challenge_name));
        // The 0.5 pace matches the five chapters the logging test needs to complete the challenge,
        // three in Proverbs and two in Ecclesiastes, spread over the ten days left.
        assertEquals("Read 0.5 chapters a day", text(header, R.id.must_read));
        assertEquals("First unlogged chapter: Proverbs - 1", text(header, R.id.first_unlogged));
        // start_studying opens the first unlogged chapter, Proverbs 1, with an ACTION_VIEW intent.
        header.findViewById(R.id.start_studying_button).performClick();
        Intent read = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, read.getAction());
        assertEquals(Uri.parse("https://www.example.org/wisdom/proverbs/1"), read.getData());
        // No logs and a visible log-progress button mean the challenge is not complete.
        assertEquals(0, logs(activity).getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.primary_button).getVisibility());
    }

    @Test
    public void loggingEveryChapter_listsLogsNewestFirstAndCompletesTheChallenge() {
        Challenge older = save(challenge());
        // The 25 blank logs fill the 25-row first page. Each new log therefore pushes an older one
        // off that page, and the count only grows after a scroll.
        for (int i = 0; i < 25; i++) {
            new ProgressUpdatesDao(context).logProgress(older.getServerId(), new ProgressLog());
        }
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        Intent started = tapRow(dashboard);
        ViewChallengeActivity activity = open(started);

        tick(logScreen(activity), 0, -1); // the whole of Proverbs
        ((EditText) activity.findViewById(R.id.notes_input)).setText("Wise words");
        // The first page stays at 25 with the new log on top. Its text counts Proverbs' 3 chapters
        // and quotes the notes on a second line.
        ListView logs = saveLog(activity, 25);
        assertEquals("You logged 3 chapters.\n\"Wise words\"", logText(logs, 0));
        // The scroll loads the 26th log. With Proverbs fully logged, Ecclesiastes 1 is the first
        // unlogged chapter, and with chapters left the challenger has no completed date.
        scroll(activity, 26);
        assertEquals("First unlogged chapter: Ecclesiastes - 1",
                text(activity.findViewById(R.id.challenge_header), R.id.first_unlogged));
        assertNull(stored().getChallengers().get(0).getCompletedDate());

        // Ticking Ecclesiastes chapters 0 and 1 logs the last two chapters, and the new log lists
        // ahead of the earlier one.
        ExpandableListView chapters = logScreen(activity);
        tick(chapters, 1, 0);
        tick(chapters, 1, 1);
        logs = saveLog(activity, 25);
        assertEquals("You logged 2 chapters.", logText(logs, 0));
        assertEquals("You logged 3 chapters.\n\"Wise words\"", logText(logs, 1));
        scroll(activity, 27);

        // The details screen set CHALLENGE_UPDATED together with a result intent. Handing both to
        // the dashboard as the launch result makes its row show the success text.
        assertEquals(ViewChallengeActivity.CHALLENGE_UPDATED, shadowOf(activity).getResultCode());
        shadowOf(dashboard).receiveResult(started, ViewChallengeActivity.CHALLENGE_UPDATED,
                shadowOf(activity).getResultIntent());
        ListView rows = dashboard.findViewById(R.id.challenges_list);
        assertEquals(context.getString(R.string.challenge_success),
                text(rows.getAdapter().getView(0, null, rows), R.id.updates_available));
        // 3 + 2 chapters gives 5 read and a completed date, and the completed challenge, when
        // reopened, hides the log-progress button.
        Challenger me = stored().getChallengers().get(0);
        assertEquals(Integer.valueOf(5), me.getChaptersRead());
        assertNotNull(me.getCompletedDate());
        assertEquals(View.GONE, open(stored()).findViewById(R.id.primary_button).getVisibility());
    }

    @Test
    public void readIt_opensTheChapterOrToastsWhenNoAppCanOpenIt() {
        // Book 0, chapter 1 of the log screen is Proverbs 2; its read_it button starts an
        // ACTION_VIEW for that chapter.
        ViewChallengeActivity activity = open(save(challenge()));
        View proverbs2 = row(logScreen(activity), 0, 1);
        proverbs2.findViewById(R.id.read_it).performClick();
        Intent read = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, read.getAction());
        assertEquals(Uri.parse("https://www.example.org/wisdom/proverbs/2"), read.getData());

        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // resolves a started intent. None does here, so the screen shows the no_browser toast
        // instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        proverbs2.findViewById(R.id.read_it).performClick();
        assertEquals(context.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void checkThenUncheckAsksBeforeSaving_uncheckingAChapterUnlogsItsCompleteBook() throws InterruptedException {
        Challenge challenge = challenge();
        // The creator starts with 3 chapters read, and Proverbs and all its chapters are logged by
        // -1, so the log screen opens with Proverbs ticked.
        challenge.getCreator().setChaptersRead(3);
        Book proverbs = challenge.getWork().getBooks().get(0);
        proverbs.setLoggedBy(new HashSet<>(Set.of(-1L)));
        proverbs.getChapters().forEach(c -> c.setLoggedBy(new HashSet<>(Set.of(-1L))));
        ViewChallengeActivity activity = open(save(challenge));

        ExpandableListView chapters = logScreen(activity);
        // Ticking and then unticking Ecclesiastes 1 leaves nothing new, so saving asks for
        // confirmation. The negative button cancels, and nothing is stored.
        tick(chapters, 1, 0);
        tick(chapters, 1, 0);
        activity.findViewById(R.id.save_progress_button).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You have not logged any chapters. Save anyway?",
                ((ShadowAlertDialog) Shadow.extract(confirm)).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        tick(chapters, 0, 1); // Proverbs 2
        // Unticking one chapter of a fully logged book unticks the book row too.
        assertFalse(((CheckBox) row(chapters, 0, -1).findViewById(R.id.checkbox)).isChecked());
        saveLog(activity, 1); // only this log: the cancelled one was not saved
        // Unlogging Proverbs 2 lowers chaptersRead from 3 to 2, makes Proverbs 2 the first
        // unlogged chapter, and drops -1 from the book's loggedBy.
        assertEquals("First unlogged chapter: Proverbs - 2",
                text(activity.findViewById(R.id.challenge_header), R.id.first_unlogged));
        assertEquals(Integer.valueOf(2), stored().getChallengers().get(0).getChaptersRead());
        assertFalse(stored().getWork().getBooks().get(0).getLoggedBy().contains(-1L));

        // the screen is turned while the next save runs: the log is kept and nothing breaks
        ActivityController<ViewChallengeActivity> turned = Robolectric.buildActivity(ViewChallengeActivity.class,
                new Intent(context, ViewChallengeActivity.class).putExtra(ViewChallengeActivity.CHALLENGE_EXTRA, stored())).setup();
        // Ticking Ecclesiastes 1 on the new screen sets up one more log to save.
        tick(logScreen(turned.get()), 1, 0);
        // The reset lets the loop below see only this save's analytics event.
        ShadowLog.reset();
        turned.get().findViewById(R.id.save_progress_button).performClick();
        // the save's last step has run, and its result waits on the main looper, which is not run yet
        for (int tries = 0; tries < 1000 && ShadowLog.getLogsForTag("FlurryAgent").stream()
                .noneMatch(log -> log.msg.equals("logEvent: LogProgressWithoutNotes")); tries++) {
            Thread.sleep(10);
        }
        Thread.sleep(50);
        // recreate destroys and rebuilds the activity, and idling afterwards delivers the pending
        // result to the rebuilt screen.
        turned.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // Two logs in the store, the earlier Proverbs one and this one, show that the save made
        // during the rebuild was kept.
        assertEquals(2, new ProgressUpdatesDao(context).getProgressUpdates(stored().getServerId(), 0, 25).getTotal());
    }
}
