/*
 * Tests the launcher's check for new works against local HTTP servers listening on the port of the
 * app's server address. The cases cover no server, a WorksServer serving a folder, a handler that
 * fails on page two, and one that holds page two until the activity has been paused and resumed.
 * Each test launches, waits for the launcher to start its next activity, and then checks the
 * stored works and the saved last-updated value. The After hook stops any WorksServer; raw
 * HttpServers are stopped in finally blocks.
 */
package com.meltetix.activity;

import static com.meltetix.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltetix.R;
import com.meltetix.data.dao.SettingsDao;
import com.meltetix.data.dao.WorksDao;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import worksserver.WorksServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    /**
     * The seeded database's works-last-updated value; the launcher keeps it whenever it saves
     * nothing new or fails part way.
     */
    private static final long SEEDED_WORKS_LAST_UPDATED = 1427734041000L;

    private final Context context = RuntimeEnvironment.getApplication();
    private WorksServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Starts the launcher as a user does and returns the intent it starts once it is done.
     */
    private Intent launch() {
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        LauncherActivity launcher = controller.get();
        // Checked right after setup, before the background check can finish.
        assertEquals(context.getString(R.string.checking_for_new_works),
                ((TextView) launcher.findViewById(R.id.message_view)).getText().toString());
        Intent[] started = new Intent[1];
        // The assignment inside the lambda records the intent, because the lambda cannot write to
        // a local variable.
        waitUntil("the dashboard to open", () -> (started[0] = shadowOf(launcher).getNextStartedActivity()) != null);
        assertTrue(launcher.isFinishing());
        // Runs the rest of the lifecycle, so each launch ends its activity before the next one
        // starts.
        controller.pause().stop().destroy();
        return started[0];
    }

    private void startServer(int works) throws IOException {
        Path folder = Files.createTempDirectory("works");
        for (int i = 0; i < works; i++) {
            // Each file is an added= line followed by the work's JSON. The added value is the
            // seeded value + 1000 + i, so work 0 is 1000 ms past it and work 11 is 1011 ms past
            // it, all later than the seeded date.
            Files.writeString(folder.resolve("work" + i + ".json"), "added=" + (SEEDED_WORKS_LAST_UPDATED + 1000 + i) + "\n"
                    + "{\"name\":\"New Work " + i + "\",\"category\":\"Classics\",\"sortOrder\":" + (10 + i)
                    + ",\"bookCount\":1,\"chapterCount\":1,\"books\":[{\"name\":\"Book\",\"chapterCount\":1,"
                    + "\"chapters\":[{\"name\":\"1\",\"url\":\"https://www.example.org/" + i + "\"}]}]}\n");
        }
        // Uses the port parsed from the app's server_url, so the app reaches this server without
        // changes.
        server = WorksServer.start(Uri.parse(context.getString(R.string.server_url)).getPort(), folder);
    }

    private long count(String table) {
        SQLiteDatabase db = new SettingsDao(context).getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, table);
    }

    @Test
    public void serverDown_dashboardOpensOnSeededDatabaseWithEmptyList() {
        Intent dashboardIntent = launch();
        assertEquals(DashboardActivity.class.getName(), dashboardIntent.getComponent().getClassName());

        // With nothing fetched, the seeded state stands: two works, two settings rows and the
        // seeded date.
        assertEquals(2, new WorksDao(context).getAllWorks().size());
        assertEquals(2, count("settings"));
        assertEquals(SEEDED_WORKS_LAST_UPDATED, new SettingsDao(context).getWorksLastUpdated());

        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, dashboardIntent).setup().get();
        ListView list = dashboard.findViewById(R.id.challenges_list);
        // With no challenges saved, the adapter settles at zero rows and the empty view is shown.
        waitUntil("the empty list", () -> list.getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.empty_view).getVisibility());
    }

    /**
     * The README's start: the launcher against the works server stand-in and its shipped works.
     */
    @Test
    public void launchWithShippedWorks_newWorksShowInTheChooserUnderTheirCategories() throws IOException {
        server = WorksServer.start(Uri.parse(context.getString(R.string.server_url)).getPort(),
                Paths.get("stubs/works-server/works"));
        launch();
        // 2 seeded works + 3 fetched from the folder = 5.
        assertEquals(5, new WorksDao(context).getAllWorks().size());

        CreateChallengeActivity create = Robolectric.buildActivity(CreateChallengeActivity.class).setup().get();
        // Clicks and idles until the chooser's dialog fragment can be found by its tag; the works
        // load in the background, so early passes may not find it.
        waitUntil("the work chooser", () -> {
            create.findViewById(R.id.subject_input).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            return create.getFragmentManager().findFragmentByTag("") != null;
        });
        Dialog chooser = ((DialogFragment) create.getFragmentManager().findFragmentByTag("")).getDialog();
        ExpandableListAdapter works = ((ExpandableListView) chooser.findViewById(R.id.chapters_list_view)).getExpandableListAdapter();
        List<String> categories = new ArrayList<>();
        for (int group = 0; group < works.getGroupCount(); group++) {
            categories.add((String) works.getGroup(group));
        }
        // The new Classics category sorts first, ahead of the seeded ones.
        assertEquals(Arrays.asList("Classics", context.getString(R.string.custom), "General Conference", "Standard Works"), categories);
        assertEquals("Aesop's Fables", works.getChild(0, 0));
        assertEquals(Arrays.asList("General Conference April 2015", "General Conference October 2015"),
                Arrays.asList(works.getChild(2, 0), works.getChild(2, 1)));
    }

    @Test
    public void newWorks_savedOverTwoPagesThenDateMovesOn() throws IOException {
        startServer(12);
        long before = System.currentTimeMillis();

        launch();

        // 12 new works take two requests, and the second asks from start=10, which fits pages of
        // ten.
        assertEquals(2, server.requestCount());
        assertTrue(server.lastQuery().contains("start=10"));
        // 2 seeded + 12 fetched = 14.
        assertEquals(14, new WorksDao(context).getAllWorks().size());
        long lastUpdated = new SettingsDao(context).getWorksLastUpdated();
        // The saved value moves to the launch time or later, not to the added values of the works.
        assertTrue(lastUpdated >= before);

        // a second launch asks with the new date and finds nothing new
        launch();
        // The check makes one more request, because a single page with nothing newer ends it.
        assertEquals(3, server.requestCount());
        assertTrue(server.lastQuery().contains("added_after=" + lastUpdated));
        assertEquals(14, new WorksDao(context).getAllWorks().size());
    }

    /** A page of the works Work from to Work to - 1, of total works. */
    private static byte[] page(int from, int to, int total) {
        StringBuilder works = new StringBuilder();
        for (int i = from; i < to; i++) {
            // Puts a comma before every work but the first; page(0, 2, 2) gives Work 0 and Work 1
            // joined by one comma.
            works.append(i == from ? "" : ",").append("{\"name\":\"Work ").append(i).append("\",\"category\":\"Classics\"}");
        }
        // The total covers all pages: with a total of 12 and 10 works on page one, a second page
        // is due.
        return ("{\"success\":true,\"total\":" + total + ",\"works\":[" + works + "]}").getBytes(StandardCharsets.UTF_8);
    }

    /** Starts a server on the app's server address that answers each request with the handler. */
    private HttpServer serve(HttpHandler handler) throws IOException {
        // Binds the loopback address on the app's server port; a backlog of 0 leaves the queue
        // length to the system default.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Uri.parse(context.getString(R.string.server_url)).getPort()), 0);
        http.createContext("/", handler);
        http.start();
        return http;
    }

    @Test
    public void errorOnSecondPage_keepsWorksLastUpdatedSoTheNextLaunchAsksAgain() throws IOException {
        int[] requests = new int[1];
        HttpServer failing = serve(exchange -> {
            // The first request gets works 0 to 9 of 12; every later one gets a failure body.
            byte[] body = requests[0]++ == 0 ? page(0, 10, 12) : "{\"success\":false}".getBytes(StandardCharsets.UTF_8);
            // The counter has already been incremented, so the first response sees 1 and gets
            // status 200 and later ones get 500.
            exchange.sendResponseHeaders(requests[0] == 1 ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            launch();
        } finally {
            // In finally, so the port is freed even if launch fails.
            failing.stop(0);
        }

        assertEquals(2, requests[0]);
        // 2 seeded + the 10 from page one = 12 are kept, but the date stays at the seeded value,
        // so the next launch asks for everything again.
        assertEquals(12, new WorksDao(context).getAllWorks().size());
        assertEquals(SEEDED_WORKS_LAST_UPDATED, new SettingsDao(context).getWorksLastUpdated());
    }

    @Test
    public void leftAndResumedWhilePageTwoIsOutstanding_savesAllWorksBeforeTheDateMovesOn() throws Exception {
        CountDownLatch resumed = new CountDownLatch(1);
        AtomicInteger pageTwoAsked = new AtomicInteger();
        HttpServer slow = serve(exchange -> {
            boolean pageTwo = exchange.getRequestURI().getQuery().contains("start=10");
            if (pageTwo) {
                pageTwoAsked.incrementAndGet();
                try {
                    // Holds page two until the test has paused and resumed the launcher, for at
                    // most ten seconds.
                    resumed.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            // 13 works in all: 10 on page one and 3 on page two.
            byte[] body = pageTwo ? page(10, 13, 13) : page(0, 10, 13);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
        try {
            waitUntil("page 2 to be asked for", () -> pageTwoAsked.get() > 0);
            controller.pause().stop().restart().resume();
            // Released only after the resume, so the page-two response reaches the resumed
            // activity.
            resumed.countDown();
            waitUntil("the dashboard to open", () -> shadowOf(controller.get()).getNextStartedActivity() != null);
        } finally {
            // Counted down again here so the handler does not sit out its ten seconds if the test
            // fails early; a second countDown has no effect.
            resumed.countDown();
            slow.stop(0);
        }

        // 2 seeded + 13 = 15: both pages were saved despite the pause, and the date moved on only
        // after that.
        assertEquals(15, new WorksDao(context).getAllWorks().size());
        assertTrue(new SettingsDao(context).getWorksLastUpdated() > SEEDED_WORKS_LAST_UPDATED);
    }
}
