/*
 * Drives the dashboard and the create-challenge form end to end under Robolectric. Tests fill the
 * form, hand its result back to the dashboard, and check the order of the list and what the
 * database keeps. They check that the form's validation toasts block saving. They delete rows by
 * long press while the list pages in 25 at a time. Each test signs in as user -1 first, and the
 * helpers idle the main looper until background loads and saves finish before anything is
 * asserted.
 */
package com.meltetix.activity;

import static com.meltetix.TestSupport.challenge;
import static com.meltetix.TestSupport.save;
import static com.meltetix.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltetix.GSApplication;
import com.meltetix.R;
import com.meltetix.TestSupport;
import com.meltetix.data.dao.ChallengesDao;
import com.meltetix.data.entity.Challenge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    /**
     * Used for resource strings and to open DAOs directly, bypassing the activities.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() {
        TestSupport.signIn();
    }

    /** Opens the dashboard and waits until its first load is done. */
    private DashboardActivity openDashboard() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Read straight after setup, when the latest dialog is the dashboard's loading dialog; its
        // closing marks the end of the first load.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitUntil("the challenges to load", () -> !loading.isShowing());
        return dashboard;
    }

    /** The challenge names as the list's cells show them. */
    private List<String> names(DashboardActivity dashboard) {
        ListView list = dashboard.findViewById(R.id.challenges_list);
        List<String> names = new ArrayList<>();
        // Stops before the footer rows, so the loading row is never read as a challenge. Building
        // the last rows with getView can also start the next page load, which the delete test
        // relies on.
        for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            View cell = list.getAdapter().getView(i, null, list);
            names.add(((TextView) cell.findViewById(R.id.challenge_name)).getText().toString());
        }
        return names;
    }

    /** Picks the date daysAfterTomorrow days after the picker's default (tomorrow). */
    private void pickEndDate(CreateChallengeActivity create, int daysAfterTomorrow) {
        create.findViewById(R.id.end_date_input).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        DatePicker picker = dialog.getDatePicker();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        Calendar min = Calendar.getInstance();
        min.setTimeInMillis(picker.getMinDate());
        // The picker must not allow a date before tomorrow; only the day of the year is compared.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), min.get(Calendar.DAY_OF_YEAR));
        Calendar date = Calendar.getInstance();
        date.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        // Calendar.add rolls over month and year ends, so three days past the last day of a month
        // lands in the next month.
        date.add(Calendar.DAY_OF_MONTH, daysAfterTomorrow);
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        // The OK button is what passes the date to the form; updateDate only moves the picker.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Clicks the subject input until the works have loaded and the chooser shows. */
    private ExpandableListView openWorkChooser(CreateChallengeActivity create) {
        // The one-element array lets the lambda hand back the list it finds, since a lambda may
        // only use effectively final locals.
        ExpandableListView[] list = new ExpandableListView[1];
        waitUntil("the work chooser", () -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing()) {
                list[0] = latest.findViewById(R.id.chapters_list_view);
            }
            // Clicks only while no showing dialog holds the list, so once the chooser is open it
            // is not opened a second time.
            if (list[0] == null) {
                create.findViewById(R.id.subject_input).performClick();
            }
            return list[0] != null;
        });
        return list[0];
    }

    private void createFromDashboard(DashboardActivity dashboard, String name, int daysAfterTomorrow, String summary) {
        dashboard.findViewById(R.id.create_button).performClick();
        // Robolectric records the start instead of running it, so the create form is built by hand
        // from the recorded intent.
        ShadowActivity.IntentForResult started = shadowOf(dashboard).getNextStartedActivityForResult();
        assertEquals(CreateChallengeActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(CreateChallengeActivity.CREATE_CHALLENGE_REQUEST, started.requestCode);

        CreateChallengeActivity create = Robolectric.buildActivity(CreateChallengeActivity.class, started.intent).setup().get();
        ((TextView) create.findViewById(R.id.name_input)).setText(name);
        pickEndDate(create, daysAfterTomorrow);
        ExpandableListView chooser = openWorkChooser(create);
        ExpandableListAdapter works = chooser.getExpandableListAdapter();
        assertEquals(Arrays.asList("Custom", "General Conference", "Standard Works"),
                Arrays.asList(works.getGroup(0), works.getGroup(1), works.getGroup(2)));
        assertEquals("General Conference April 2015", works.getChild(1, 0));
        // Expanding first makes a flat position exist for child (2, 0); the click then selects the
        // first work of that category.
        chooser.expandGroup(2);
        chooser.performItemClick(works.getChildView(2, 0, true, null, chooser),
                chooser.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0)), 0);
        TextView summaryView = create.findViewById(R.id.challenge_summary);
        assertEquals(View.VISIBLE, summaryView.getVisibility());
        // The rate is chapters over days, shown to one decimal: 5 / 9 = 0.56 shows as 0.6, and 5 /
        // 3 = 1.67 shows as 1.7.
        assertEquals(summary, summaryView.getText().toString());

        create.findViewById(R.id.create_button).performClick();
        // The save runs off the main thread, so the form finishing is the sign that it is done.
        waitUntil("the challenge to be saved", create::isFinishing);
        assertEquals(CreateChallengeActivity.CHALLENGE_CREATED, shadowOf(create).getResultCode());
        Intent result = shadowOf(create).getResultIntent();
        assertNotNull(((Challenge) result.getSerializableExtra(CreateChallengeActivity.CHALLENGE_EXTRA)).getServerId());
        // Hands the form's result to the dashboard as onActivityResult would get it, which is how
        // the new row reaches the list.
        shadowOf(dashboard).receiveResult(started.intent, CreateChallengeActivity.CHALLENGE_CREATED, result);
    }

    @Test
    public void createTwoChallenges_listedSoonestEndFirstAndKeptInDatabase() {
        DashboardActivity dashboard = openDashboard();

        createFromDashboard(dashboard, "Long read", 9, "2 books, 5 chapters in 9 days: 0.6 chapters a day");
        assertEquals(Arrays.asList("Long read"), names(dashboard));
        createFromDashboard(dashboard, "Short read", 3, "2 books, 5 chapters in 3 days: 1.7 chapters a day");
        // Short read ends sooner, so it goes above Long read even though it was created later.
        assertEquals(Arrays.asList("Short read", "Long read"), names(dashboard));

        // A fresh dashboard reads the same order back from the database, not from the first
        // activity's memory.
        assertEquals(Arrays.asList("Short read", "Long read"), names(openDashboard()));
    }

    @Test
    public void missingFields_showErrorsAndSaveNothing() {
        CreateChallengeActivity create = Robolectric.buildActivity(CreateChallengeActivity.class).setup().get();
        View createButton = create.findViewById(R.id.create_button);

        // Each click reports only the first missing field, in the order name, end date, work, so
        // the fields are filled one at a time.
        createButton.performClick();
        assertEquals(context.getString(R.string.challenge_name_error), ShadowToast.getTextOfLatestToast());
        ((TextView) create.findViewById(R.id.name_input)).setText("No date");
        createButton.performClick();
        assertEquals(context.getString(R.string.challenge_end_date_error), ShadowToast.getTextOfLatestToast());
        pickEndDate(create, 2);
        openWorkChooser(create);
        // Cancelling the chooser leaves no work chosen, which brings out the third error.
        ShadowDialog.getLatestDialog().cancel();
        createButton.performClick();
        assertEquals(context.getString(R.string.challenge_work_error), ShadowToast.getTextOfLatestToast());

        assertFalse(create.isFinishing());
        // The total counts every matching challenge of user -1, not just the 25 asked for; here it
        // is none.
        assertEquals(0, new ChallengesDao(context).getCurrentChallengesForUser(-1, 0, 25).getTotal());
    }

    private void longPress(DashboardActivity dashboard, int position, int button) {
        ListView list = dashboard.findViewById(R.id.challenges_list);
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.delete_challenge_confirm), shadowOf(confirm).getMessage().toString());
        confirm.getButton(button).performClick();
        // Idling runs the work posted by the click; after that, the dialog must be gone whichever
        // button was pressed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
    }

    @Test
    public void deleteChallenge_cancelKeepsItContinueRemovesIt() {
        // End days of 2, 5 and 10 to 37 give a fixed order, First, Second, then Later 0 to Later
        // 27: 30 challenges, more than one page of 25.
        save(context, challenge(context, "First", 0, 2));
        save(context, challenge(context, "Second", 0, 5));
        for (int i = 0; i < 28; i++) {
            save(context, challenge(context, "Later " + i, 0, 10 + i));
        }
        DashboardActivity dashboard = openDashboard();
        ListView list = dashboard.findViewById(R.id.challenges_list);
        // 25 means the first page only, with no loading footer counted yet.
        assertEquals(25, list.getAdapter().getCount());

        // Row 0 is First; the negative button cancels, so all 30 remain.
        longPress(dashboard, 0, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(30, new ChallengesDao(context).getCurrentChallengesForUser(-1, 0, 25).getTotal());

        // deleted while the second page is not yet asked for
        longPress(dashboard, 1, DialogInterface.BUTTON_POSITIVE);
        // Row 1 is Second, so 24 rows are left.
        waitUntil("the row to go", () -> list.getAdapter().getCount() == 24);
        assertEquals(context.getString(R.string.success), ShadowToast.getTextOfLatestToast());
        // drawing every row loads the other five, then asks for no further page; the loading row
        // below is not taken as a tap on a row
        names(dashboard);
        // Position 24 is just past the 24 rows, where names() has caused the loading footer to be
        // added.
        assertFalse(list.getAdapter().isEnabled(24));
        // 24 + 5 = 29 rows once the next page arrives, and the footer goes because nothing remains
        // to load.
        waitUntil("the rest to load", () -> names(dashboard).size() == 29 && list.getFooterViewsCount() == 0);
        assertEquals(Arrays.asList("First", "Later 0"), names(dashboard).subList(0, 2));
        // Later 27, the last end date, at index 28 shows that the next page neither skipped nor
        // repeated a row, even though the delete moved every later row up by one.
        assertEquals("Later 27", names(dashboard).get(28));
        // The total drops from 30 to 29 in the database, not just in the list.
        assertEquals(29, new ChallengesDao(context).getCurrentChallengesForUser(-1, 0, 25).getTotal());
        assertEquals(Arrays.asList("First", "Later 0"), names(openDashboard()).subList(0, 2));

        // with no current user the rows still show
        GSApplication.setCurrentUser(null);
        assertEquals(Arrays.asList("First", "Later 0"), names(openDashboard()).subList(0, 2));
    }
}
