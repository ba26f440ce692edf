/*
 * Checks ChallengesDao and WorksDao against the SQLite store: saving challenges, paging and
 * sorting the current and past lists per user, and moving a challenge to the past list by updating
 * its end date. It also checks the upgrade of a database file built at version 1. All times are
 * set relative to the current clock, so the current/past split depends only on the hour offsets.
 */
package com.meltetix.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.meltetix.R;
import com.meltetix.data.dao.ChallengesDao;
import com.meltetix.data.dao.SettingsDao;
import com.meltetix.data.dao.WorksDao;
import com.meltetix.data.entity.Challenge;
import com.meltetix.data.entity.ChallengesList;
import com.meltetix.data.entity.Challenger;
import com.meltetix.data.entity.Work;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChallengesDataTest {
    private static final long HOUR = 60L * 60 * 1000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final ChallengesDao dao = new ChallengesDao(context);

    /**
     * Every challenge started 100 hours ago and ends endsInHours from now, so a negative value
     * makes it past. The save must succeed and assign a server id.
     */
    private Challenge save(String name, long userId, long endsInHours) {
        Challenger creator = new Challenger();
        creator.setUserId(userId);
        Challenge challenge = new Challenge();
        challenge.setName(name);
        challenge.setCreator(creator);
        challenge.setStartDate(System.currentTimeMillis() - 100 * HOUR);
        challenge.setEndDate(System.currentTimeMillis() + endsInHours * HOUR);
        assertTrue(dao.saveNewChallenge(challenge));
        assertNotNull(challenge.getServerId());
        return challenge;
    }

    private static List<String> names(ChallengesList list) {
        List<String> names = new ArrayList<>();
        for (Challenge challenge : list.getChallenges()) {
            names.add(challenge.getName());
        }
        return names;
    }

    @Test
    public void currentAndPastChallenges_perUserSortedPagedAndUpdated() {
        // Saved out of end order. The other user's challenge ends soonest of all, so it would lead
        // the list if rows were not filtered by user.
        Challenge late = save("late", -1, 72);
        Challenge soon = save("soon", -1, 24);
        save("middle", -1, 48);
        save("ended", -1, -24);
        save("someone else's", 7, 1);
        assertNotEquals(late.getServerId(), soon.getServerId());

        // Offset 0 with limit 2 gives the two soonest ends. The total counts all 3 current rows
        // rather than the page, and offset 2 returns the one left.
        ChallengesList first = dao.getCurrentChallengesForUser(-1, 0, 2);
        assertEquals(Arrays.asList("soon", "middle"), names(first));
        assertEquals(3, first.getTotal());
        assertEquals(soon.getServerId(), first.getChallenges().get(0).getServerId());
        ChallengesList second = dao.getCurrentChallengesForUser(-1, 2, 2);
        assertEquals(Arrays.asList("late"), names(second));
        assertEquals(3, second.getTotal());
        assertEquals(Arrays.asList("ended"), names(dao.getPastChallengesForUser(-1, 0, 25)));

        // Moving the end one hour into the past drops late from the current list. The past list
        // orders by most recent end, so late now comes before ended, which ended 24 hours ago.
        late.setName("late, now over");
        late.setEndDate(System.currentTimeMillis() - HOUR);
        assertTrue(dao.updateChallenge(late));
        assertEquals(Arrays.asList("soon", "middle"), names(dao.getCurrentChallengesForUser(-1, 0, 25)));
        ChallengesList past = dao.getPastChallengesForUser(-1, 0, 25);
        assertEquals(Arrays.asList("late, now over", "ended"), names(past));
        assertEquals(2, past.getTotal());
    }

    @Test
    public void versionOneDatabase_upgradesWorkCategoriesAndWorksLastUpdated() {
        // The file is built under the name the DAOs open and set to version 1, so the next DAO
        // call finds it and has to upgrade it.
        File file = context.getDatabasePath("MelteTixDb");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL(context.getString(R.string.create_settings_table));
        db.execSQL("INSERT INTO settings VALUES (-1, 'works_last_updated', '1400000000000')");
        db.execSQL("CREATE TABLE works (_id INTEGER PRIMARY KEY AUTOINCREMENT, work_name TEXT NOT NULL UNIQUE,"
                + " sort_order INTEGER, json TEXT NOT NULL)");
        // Only Fables carries a category in its JSON; the other three get one from the upgrade.
        String[] names = {"Fables", "General Conference October 2014", "Old Testament", "Something Else"};
        for (int i = 0; i < names.length; i++) {
            String category = i == 0 ? ",\"category\":\"Classics\"" : "";
            db.execSQL("INSERT INTO works (work_name, sort_order, json) VALUES (?, ?, ?)", new Object[]{names[i], i,
                    "{\"name\":\"" + names[i] + "\",\"sortOrder\":" + i + category + "}"});
        }
        db.setVersion(1);
        db.close();

        List<String> categories = new ArrayList<>();
        for (Work work : new WorksDao(context).getAllWorks()) {
            categories.add(work.getName() + ": " + work.getCategory());
        }
        // The stored category is kept. The conference work, Old Testament and the remaining work
        // get General Conference, Standard Works and Uncategorized, and the stored
        // works_last_updated value is replaced by the one asserted.
        assertEquals(Arrays.asList("Fables: Classics", "General Conference October 2014: General Conference",
                "Old Testament: Standard Works", "Something Else: Uncategorized"), categories);
        assertEquals(1426688583000L, new SettingsDao(context).getWorksLastUpdated());
    }
}
