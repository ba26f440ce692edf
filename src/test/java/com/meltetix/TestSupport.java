/*
 * Holds helpers that the activity tests share. signIn puts user -1 on the application, challenge
 * builds an unsaved challenge dated from now, and save stores it through the DAO. waitUntil drives
 * the Robolectric main looper until background work has reported back. Tests call signIn first,
 * because the challenges built here belong to user -1.
 */
package com.meltetix;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.meltetix.data.dao.ChallengesDao;
import com.meltetix.data.dao.WorksDao;
import com.meltetix.data.entity.Challenge;
import com.meltetix.data.entity.Challenger;
import com.meltetix.data.entity.ChallengerStatus;
import com.meltetix.data.entity.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * Signs in and saves challenges as the app does, and waits for work that runs on background threads and reports on the main looper.
 */
public final class TestSupport {

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; the L makes the product long arithmetic from the start.
     */
    public static final long DAY = 24L * 60 * 60 * 1000;

    private TestSupport() {
    }

    /**
     * Makes the user with id -1 current, as LauncherActivity does, with usage sharing allowed.
     */
    public static void signIn() {
        User user = new User();
        user.setUserId(-1L);
        GSApplication.setCurrentUser(user);
        GSApplication.setUsageSharingAllowed(true);
    }

    /**
     * A challenge of user -1 on "Wisdom Books" (Proverbs 1-3, Ecclesiastes 1-2), running from now
     * plus startInDays to now plus endInDays; its creator is its only challenger.
     */
    public static Challenge challenge(Context context, String name, long startInDays, long endInDays) {
        Challenger creator = new Challenger();
        creator.setUserId(-1L);
        creator.setStatus(ChallengerStatus.CREATOR);
        Challenge challenge = new Challenge();
        challenge.setName(name);
        // Start and end each read the clock separately, so the span can be a few milliseconds over
        // the whole days; for example, 0 and 2 give about 172,800,000 ms.
        challenge.setStartDate(System.currentTimeMillis() + startInDays * DAY);
        challenge.setEndDate(System.currentTimeMillis() + endInDays * DAY);
        // get(0) needs at least one stored work and takes whichever the DAO lists first.
        challenge.setWork(new WorksDao(context).getAllWorks().get(0));
        challenge.setCreator(creator);
        // The ArrayList copy keeps the challenger list changeable, since singletonList alone
        // cannot be added to.
        challenge.setChallengers(new ArrayList<>(Collections.singletonList(creator)));
        return challenge;
    }

    /**
     * Saves the challenge as the create form does, which sets its serverId.
     */
    public static Challenge save(Context context, Challenge challenge) {
        if (!new ChallengesDao(context).saveNewChallenge(challenge)) {
            throw new AssertionError("challenge not saved");
        }
        return challenge;
    }

    /**
     * Idles the main looper until the condition holds, failing after ten seconds.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs every task queued on the main looper, so results posted from background threads
            // are handled before the condition is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Tested after the condition, so a condition that holds on the final pass still
            // passes; fail throws, which ends the loop.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
