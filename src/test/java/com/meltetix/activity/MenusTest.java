/*
 * Drives the dashboard, all-challenges and settings screens under Robolectric through their option
 * menus, list rows and usage-sharing switch. Each test stores challenges or settings first, then
 * builds screens with open, which waits for their first background loads. It moves between screens
 * with choose or openFromMenu, which only hand back the started intent, so the next screen has to
 * be built from that intent. Results from the challenge viewer are played back into the list
 * screens with receiveResult, to check that rows are replaced or removed in place. Analytics are
 * checked by reading the shadow log under the analytics tag.
 */
package com.meltetix.activity;

import static com.meltetix.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.meltetix.GSApplication;
import com.meltetix.R;
import com.meltetix.TestSupport;
import com.meltetix.data.dao.ChallengesDao;
import com.meltetix.data.dao.SettingsDao;
import com.meltetix.data.entity.Challenge;
import com.meltetix.data.entity.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signIn() {
        TestSupport.signIn();
    }

    /**
     * Stores a challenge with start offset -20 and end offset endInDays. A negative endInDays
     * makes it a past challenge and a positive one a current challenge.
     */
    private void save(String name, long endInDays) {
        TestSupport.save(context, TestSupport.challenge(context, name, -20, endInDays));
    }

    /** Opens the activity and waits until its first loads are done. */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, but its data arrives later,
        // so without the waits below the assertions would race the loads.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // The settings screen counts as ready once its switch shows selected, which is the stored
        // choice at the start of each test. The list screens count as ready once the loading
        // footer row has gone.
        if (activity instanceof SettingsActivity) {
            View usage = activity.findViewById(R.id.usage_sharing_switch);
            waitUntil("the stored setting", usage::isSelected);
        } else {
            ListView list = activity.findViewById(R.id.challenges_list);
            waitUntil("the challenges", () -> list.getFooterViewsCount() == 0);
        }
        return activity;
    }

    /** Chooses the menu item and returns the intent it starts. */
    private Intent choose(Activity activity, int itemId) {
        // A fresh RoboMenu is filled through the activity's own onCreateOptionsMenu, so the item
        // looked up is one the screen itself declares.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // onOptionsItemSelected must return true, meaning the screen handled the item.
        // getNextStartedActivity then takes the started intent off the shadow's queue, so each
        // call sees only the newest start.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(itemId)));
        return shadowOf(activity).getNextStartedActivity();
    }

    private <T extends Activity> T openFromMenu(Activity from, int itemId, Class<T> type) {
        // Robolectric records started activities but does not launch them, so the target is
        // checked by class name and then built from that same intent.
        Intent intent = choose(from, itemId);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    private String nameAt(ListView list, int position) {
        // Reads the adapter's Challenge rather than the drawn text, so the checks are on the data
        // order.
        return ((Challenge) list.getAdapter().getItem(position)).getName();
    }

    @Test
    public void allChallenges_currentSoonestFirstThenPast_updatedRowReplaced() {
        // End offsets 10, -10, 2 and -2 are saved out of order. The expected list can only come
        // from sorting: current challenges by soonest end (2, then 10), then past ones by most
        // recent end (-2, then -10).
        save("Current later", 10);
        save("Past old", -10);
        save("Current soon", 2);
        save("Past recent", -2);
        DashboardActivity dashboard = open(DashboardActivity.class, null);

        AllChallengesActivity all = openFromMenu(dashboard, R.id.all_callenges, AllChallengesActivity.class);

        // The create button is hidden on this screen.
        assertEquals(View.GONE, all.findViewById(R.id.create_button).getVisibility());
        ListView list = all.findViewById(R.id.challenges_list);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Current soon", nameAt(list, 0));
        assertEquals("Current later", nameAt(list, 1));
        assertEquals("Past recent", nameAt(list, 2));
        assertEquals("Past old", nameAt(list, 3));
        // Row 3 is a past challenge. Its view is passed as the convert view for row 0, a current
        // one, to check that a recycled row shows the days-left label again instead of keeping
        // whatever the past row set.
        View reused = list.getAdapter().getView(0, list.getAdapter().getView(3, null, list), list);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.days_left_label).getVisibility());

        // Tapping row 2 starts the viewer for a result, with the Challenge as a serializable
        // extra. Renaming that object and returning it with CHALLENGE_UPDATED must replace row 2
        // alone, leaving the count and row 1 unchanged.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
        IntentForResult started = shadowOf(all).getNextStartedActivityForResult();
        assertEquals(ViewChallengeActivity.class.getName(), started.intent.getComponent().getClassName());
        Challenge challenge = (Challenge) started.intent.getSerializableExtra(ViewChallengeActivity.CHALLENGE_EXTRA);
        assertEquals("Past recent", challenge.getName());

        challenge.setName("Past renamed");
        shadowOf(all).receiveResult(started.intent, ViewChallengeActivity.CHALLENGE_UPDATED,
                new Intent().putExtra(ViewChallengeActivity.CHALLENGE_EXTRA, challenge));
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Past renamed", nameAt(list, 2));
        assertEquals("Current later", nameAt(list, 1));
    }

    @Test
    public void allChallenges_rowRejectedWhileCurrentPagesLoad_restAndPastStillLoad() {
        // The 26 current challenges end in 10 to 35 days and overflow the 25-row first page by
        // one. The past challenge sorts after all of them, so the second current page and the past
        // rows both load later.
        for (int i = 0; i < 26; i++) {
            save("Current " + i, 10 + i);
        }
        save("Past old", -10);
        AllChallengesActivity all = open(AllChallengesActivity.class, null);
        ListView list = all.findViewById(R.id.challenges_list);
        assertEquals(25, list.getAdapter().getCount());

        // Row 0 is Current 0, the one that ends soonest.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        IntentForResult started = shadowOf(all).getNextStartedActivityForResult();
        // the viewer reports the challenge rejected, and it is gone from the store
        new ChallengesDao(context).deleteChallenge((Challenge) started.intent.getSerializableExtra(ViewChallengeActivity.CHALLENGE_EXTRA));
        shadowOf(all).receiveResult(started.intent, ViewChallengeActivity.CHALLENGE_REJECTED, null);
        // Dropping the rejected row leaves 24 rows, Current 1 to Current 24, while the store still
        // holds 25 current challenges.
        assertEquals(24, list.getAdapter().getCount());

        // a scroll asks for the rest; the loading row below is not taken as a tap on a row
        list.getAdapter().getView(8, null, list);
        // The count of 25 is the 24 rows plus the loading footer at position 24, which isEnabled
        // reports as not clickable.
        assertEquals(25, list.getAdapter().getCount());
        assertFalse(list.getAdapter().isEnabled(24));
        // Each pass draws every data row, as a scroll would, to trigger further page loads until
        // no footer is left and the count is 26. The next current page has to start at 24, the
        // number of rows the list holds, not at 25: starting at 25 would skip Current 25, which
        // the assertion at position 24 needs.
        waitUntil("the rest and the past row", () -> {
            for (int row = 0; row < list.getAdapter().getCount() - list.getFooterViewsCount(); row++) {
                list.getAdapter().getView(row, null, list);
            }
            return list.getAdapter().getCount() == 26 && list.getFooterViewsCount() == 0;
        });
        assertEquals("Current 1", nameAt(list, 0));
        assertEquals("Current 25", nameAt(list, 24));
        assertEquals("Past old", nameAt(list, 25));
    }

    /** The analytics events sent while the dashboard opens. */
    private List<String> dashboardEvents() {
        // The reset keeps only the events from this dashboard opening, and the filter drops the
        // analytics tag's other log lines.
        ShadowLog.reset();
        open(DashboardActivity.class, null);
        return ShadowLog.getLogsForTag("FlurryAgent").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("logEvent")).collect(Collectors.toList());
    }

    @Test
    public void settings_usageSharingSwitchStoredAndStopsAnalytics() {
        // The settings screen is reached through the dashboard's menu, and open has already waited
        // for its switch to show selected.
        DashboardActivity dashboard = open(DashboardActivity.class, null);
        SettingsActivity settings = openFromMenu(dashboard, R.id.settings, SettingsActivity.class);
        View usage = settings.findViewById(R.id.usage_sharing_switch);
        SettingsDao dao = new SettingsDao(context);

        // One click turns sharing off. The wait covers both the choice stored for -1 and the
        // application-wide check, which settle after the click returns. A dashboard opened after
        // that must log no events.
        usage.performClick();
        assertFalse(usage.isSelected());
        waitUntil("sharing off saved", () -> !dao.getAllowUsageSharing(-1L)
                && !GSApplication.isUsageSharingAllowed(context));
        assertEquals(Collections.emptyList(), dashboardEvents());

        // Turning sharing back on brings back the DashboardVisit event when the next dashboard
        // opens.
        usage.performClick();
        assertTrue(usage.isSelected());
        waitUntil("sharing on saved", () -> dao.getAllowUsageSharing(-1L)
                && GSApplication.isUsageSharingAllowed(context));
        assertTrue(dashboardEvents().contains("logEvent: DashboardVisit"));

        // another user signs in: their own stored choice counts
        dao.setAllowUsageSharing(7L, false);
        User other = new User();
        other.setUserId(7L);
        GSApplication.setCurrentUser(other);
        // With user 7 current and their stored choice off, the dashboard logs nothing even though
        // the choice for -1 is on. So the check follows the current user's id.
        assertEquals(Collections.emptyList(), dashboardEvents());
    }

    @Test
    public void menus_leadToTheOtherScreens() {
        // Each screen is opened directly rather than through a menu, so each menu is checked on a
        // freshly set up screen.
        DashboardActivity dashboard = open(DashboardActivity.class, null);
        AllChallengesActivity all = open(AllChallengesActivity.class, null);
        SettingsActivity settings = open(SettingsActivity.class, null);

        assertMenu(dashboard, R.id.all_callenges, AllChallengesActivity.class, R.id.settings, SettingsActivity.class);
        assertMenu(all, R.id.dashboard, DashboardActivity.class, R.id.settings, SettingsActivity.class);
        assertMenu(settings, R.id.dashboard, DashboardActivity.class, R.id.all_callenges, AllChallengesActivity.class);
    }

    /**
     * Each screen's menu holds exactly two items, the other two screens. The size is checked on
     * one inflated menu, and each item through choose, which inflates its own menu.
     */
    private void assertMenu(Activity activity, int first, Class<?> firstType, int second, Class<?> secondType) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(2, menu.size());
        assertEquals(firstType.getName(), choose(activity, first).getComponent().getClassName());
        assertEquals(secondType.getName(), choose(activity, second).getComponent().getClassName());
    }
}
