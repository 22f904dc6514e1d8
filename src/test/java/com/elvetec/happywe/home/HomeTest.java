/*
 * Tests of the main screen that run under Robolectric. Each test logs a user in, puts data on the
 * server through TestSupport.http (moods, groups, invites), starts ActMain or a screen it opens,
 * then waits before checking views, preferences or database rows. Started screens are kept newest
 * first, so a test can pause and resume the latest one and tearDown can stop them all. A Counter
 * registered on the event bus counts refresh and score events. A test reads the count before an
 * action and waits for it to pass that value. Screens that a screen launches are read from
 * Robolectric's started-activity queue with drain and find.
 */
package com.elvetec.happywe.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.elvetec.happywe.AppPreferences;
import com.elvetec.happywe.MyApplication;
import com.elvetec.happywe.RefreshHelper;
import com.elvetec.happywe.TestSupport;
import com.elvetec.happywe.activities.ActHighlight;
import com.elvetec.happywe.activities.ActJoinOGTCafe;
import com.elvetec.happywe.activities.ActMain;
import com.elvetec.happywe.backend.models.ApiLoginResponse;
import com.elvetec.happywe.events.EventConnectionsRefreshed;
import com.elvetec.happywe.events.EventRefreshGroups;
import com.elvetec.happywe.events.HappyScoreUpdatedEvent;
import com.elvetec.happywe.fragments.FragGrid;
import com.elvetec.happywe.fragments.FragMain;
import com.elvetec.happywe.helper.BusHelper;
import com.elvetec.happywe.models.AppDatabase;
import com.elvetec.happywe.models.Connection;
import com.elvetec.happywe.models.Group;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import nl.talvarix.happywe.R;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The Robolectric application, whose database setUp empties before every test.
     */
    private MyApplication app;
    /**
     * JUnit 4 makes a new test object for each test method, so both counts start at zero in every
     * test.
     */
    private final Counter counter = new Counter();
    /**
     * start inserts at index 0, so started.get(0) is always the screen started last.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    /** Counts the app's bus events the tests wait on. */
    public static class Counter {
        public int refreshed, scores;

        /**
         * refresh() reads this count before it asks for a refresh, then waits for it to grow.
         */
        public void onEvent(EventConnectionsRefreshed e) {
            refreshed++;
        }

        /**
         * The score tests wait on this count to know that a score answer has reached the screens.
         */
        public void onEvent(HappyScoreUpdatedEvent e) {
            scores++;
        }
    }

    @Before
    public void setUp() {
        TestSupport.backend();
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // The database singleton outlives the test's application: start each test from an empty one.
        app.deleteDb();
        // Registered only after the database is emptied. tearDown unregisters it, so a counter
        // left from an earlier test cannot keep counting on the shared bus.
        BusHelper.register(counter);
    }

    @After
    public void tearDown() throws Exception {
        // The refreshes the screens started answer within this test, not in the next one's database.
        TestSupport.settle();
        // Stopped screens leave the app-wide event bus, so they hear nothing of the next test.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
        BusHelper.unregister(counter);
    }

    /**
     * setup() takes the screen through create, start and resume. Passing a null intent, as most
     * tests do, leaves Robolectric to build the launch intent.
     */
    private <T extends android.app.Activity> T start(Class<T> activity, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(activity, intent).setup();
        // Putting the controller at the front makes tearDown take down the newest screen first,
        // and lets tests reach it as started.get(0).
        started.add(0, c);
        return c.get();
    }

    @Test
    public void mainShellSwitchesTabsFromTheBottomBarAndFollowsThePager() throws Exception {
        TestSupport.loggedIn(app, "Mia");
        ActMain main = start(ActMain.class, null);
        ViewPager pager = main.findViewById(R.id.pager);
        BottomNavigationView bar = main.findViewById(R.id.bottom_bar);
        assertEquals(ActMain.POS_HOME, pager.getCurrentItem());

        // items and pages pair up by index. The last pair, moods and POS_HOME, brings the pager
        // back to the page it started on.
        int[] items = {R.id.action_timeline, R.id.action_score, R.id.action_quotes, R.id.action_more, R.id.action_moods};
        int[] pages = {ActMain.POS_TIMELINE, ActMain.POS_SCORE, ActMain.POS_QUOTES, ActMain.POS_MORE, ActMain.POS_HOME};
        for (int i = 0; i < items.length; i++) {
            bar.findViewById(items[i]).performClick();
            // The condition is always true, so waitFor's check passes the first time it is made.
            TestSupport.waitFor("page " + pages[i], () -> true);
            assertEquals(pages[i], pager.getCurrentItem());
            assertEquals(items[i], bar.getSelectedItemId());
        }
        // Goes the other way: moving the pager itself must change the bar's selection.
        pager.setCurrentItem(ActMain.POS_SCORE);
        assertEquals(R.id.action_score, bar.getSelectedItemId());
    }

    @Test
    public void homeGridShowsTheGroupsAndTheConnectionsMoodFromTheServer() throws Exception {
        ApiLoginResponse anna = TestSupport.loggedIn(app, "Anna");
        ApiLoginResponse bram = TestSupport.newUser("Bram");
        connect(anna, anna.groups[0].id, bram, bram.groups[0].id);
        TestSupport.http("POST", "update", bram.token, "update[score]", "4", "update[message]", "Fine",
                "update[group_ids]", String.valueOf(bram.groups[0].id));

        ActMain main = start(ActMain.class, null);
        // tile searches the whole window, so the tile can be found on whichever page of the pager
        // holds it.
        TestSupport.waitFor("Bram's tile", () -> tile(main.getWindow().getDecorView(), "Bram") != null);

        TabLayout tabs = main.findViewById(R.id.tabs);
        // Three tabs, one for each group a newly logged-in user has, with Friends first.
        assertEquals(3, tabs.getTabCount());
        assertEquals("Friends", tabs.getTabAt(0).getText().toString());
        View bramTile = tile(main.getWindow().getDecorView(), "Bram");
        ImageView smiley = bramTile.findViewById(R.id.grid_user_smiley);
        // getCreatedFromResId names the drawable resource the smiley was made from. smiley_4
        // matches the score of 4 that Bram posted.
        assertEquals(R.drawable.smiley_4, shadowOf(smiley.getDrawable()).getCreatedFromResId());
        assertEquals("Today", ((TextView) bramTile.findViewById(R.id.lastUpdate)).getText().toString());
        assertNotNull("own tile", tile(main.getWindow().getDecorView(), "Anna"));

        // A group added on the server: coming back to the screen rebuilds it with a tab more
        TestSupport.http("POST", "groups", anna.token, "name", "Club");
        // Pausing and resuming the last started screen makes it finish. Robolectric does not
        // launch the ActMain it asks for on its own, so the test takes that intent from the queue
        // and starts it by hand below.
        started.get(0).pause().resume();
        TestSupport.waitFor("main restarted", main::isFinishing);
        ActMain rebuilt = start(ActMain.class, find(drain(main, new ArrayList<>()), ActMain.class));
        TabLayout newTabs = rebuilt.findViewById(R.id.tabs);
        // The three first groups plus Club make four tabs, with Club last at index 3.
        assertEquals(4, newTabs.getTabCount());
        assertEquals("Club", newTabs.getTabAt(3).getText().toString());
    }

    @Test
    public void scoreTabShowsTheScoresTheServerComputed() throws Exception {
        ApiLoginResponse zoe = TestSupport.loggedIn(app, "Zoe");
        String group = String.valueOf(zoe.groups[0].id);
        // Seconds since the epoch. Exactly seven days earlier is always in the previous calendar
        // week, whatever today is.
        long lastWeek = System.currentTimeMillis() / 1000 - 7 * 86400;
        TestSupport.http("POST", "update", zoe.token, "update[score]", "5", "update[group_ids]", group);
        TestSupport.http("POST", "update", zoe.token, "update[score]", "3", "update[group_ids]", group);
        TestSupport.http("POST", "update", zoe.token, "update[score]", "2", "update[group_ids]", group,
                "update[timestamp]", String.valueOf(lastWeek));
        // The server's score is read before the screen starts, so the wait below can compare the
        // worldwide total with it.
        JsonObject score = JsonParser.parseString(TestSupport.http("GET", "happy_score", zoe.token)).getAsJsonObject();

        ActMain main = start(ActMain.class, null);
        ((BottomNavigationView) main.findViewById(R.id.bottom_bar)).findViewById(R.id.action_score).performClick();
        TestSupport.waitFor("scores", () -> counter.scores > 0 && main.findViewById(R.id.tv_worldwide) != null
                && text(main, R.id.tv_worldwide).equals(score.get("worldwide_total").getAsString()));

        // Counted by hand: 5 + 3 + 2 = 10 in total, 5 + 3 = 8 this week, and 2 last week.
        assertEquals("10", text(main, R.id.tv_total_score));
        assertEquals("8", text(main, R.id.tv_this_week));
        assertEquals("2", text(main, R.id.tv_last_week));
        // The shown total must also match the total the server sent.
        assertEquals(score.get("total").getAsString(), text(main, R.id.tv_total_score));
    }

    @Test
    public void scoreHighlightIsShownOnce() throws Exception {
        ApiLoginResponse finn = TestSupport.loggedIn(app, "Finn");
        TestSupport.http("POST", "update", finn.token, "update[score]", "4", "update[group_ids]", String.valueOf(finn.groups[0].id));

        ActMain main = start(ActMain.class, null);
        List<Intent> intents = new ArrayList<>();
        // drain takes intents off the queue, so each check adds them to the same list and none are
        // lost between checks.
        TestSupport.waitFor("highlight", () -> find(drain(main, intents), ActHighlight.class) != null);

        ActHighlight highlight = start(ActHighlight.class, find(intents, ActHighlight.class));
        assertEquals(app.getString(R.string.highlight_happyscore), ((TextView) highlight.findViewById(R.id.message)).getText().toString());
        highlight.findViewById(R.id.button).performClick();
        assertTrue(highlight.isFinishing());
        // Set only by the click above. It is what keeps the second ActMain from showing the
        // highlight.
        assertTrue(new AppPreferences(app).highlightScoreShown().get());

        // Reading the count first means the wait below needs a score event that comes after the
        // second screen starts.
        int scores = counter.scores;
        ActMain again = start(ActMain.class, null);
        TestSupport.waitFor("score again", () -> counter.scores > scores);
        assertNull(find(drain(again, new ArrayList<>()), ActHighlight.class));
    }

    @Test
    public void joiningTheCafeSetsTheFlagOnTheServerAndIsOfferedOnce() throws Exception {
        ApiLoginResponse lena = TestSupport.loggedIn(app, "Lena");
        AppPreferences preferences = new AppPreferences(app);
        // ogtLang comes back from GET user; waiting for it keeps the settings sync ahead of the join
        preferences.ogtLang().put("not synced");
        ActMain main = start(ActMain.class, null);
        TestSupport.waitFor("settings synced", () -> "nl".equals(preferences.ogtLang().get()));
        // The intents are drained only after the settings wait has passed.
        List<Intent> opened = drain(main, new ArrayList<>());
        Intent offer = find(opened, ActJoinOGTCafe.class);
        assertNotNull(offer);
        // With the first offer removed, a second match in the list would mean the offer was opened
        // twice.
        opened.remove(offer);
        assertNull("offered once", find(opened, ActJoinOGTCafe.class));

        // Seen and closed without joining: the next start offers it no more.
        start(ActJoinOGTCafe.class, offer).finish();
        // The marker is put back, so the next wait passes only after the new screen has fetched
        // the user again.
        preferences.ogtLang().put("not synced");
        ActMain declined = start(ActMain.class, null);
        TestSupport.waitFor("settings synced", () -> "nl".equals(preferences.ogtLang().get()));
        assertNull(find(drain(declined, new ArrayList<>()), ActJoinOGTCafe.class));

        // Reuses the intent from the first offer.
        ActJoinOGTCafe join = start(ActJoinOGTCafe.class, offer);
        join.findViewById(R.id.button_1).performClick();
        TestSupport.waitFor("joined", join::isFinishing);
        JsonObject user = JsonParser.parseString(TestSupport.http("GET", "user", lena.token)).getAsJsonObject();
        // Reading the user back from the server shows the join reached it, not just the local
        // preferences.
        assertEquals(1, user.get("isOneGoodThingCafeEnabled").getAsInt());

        assertTrue(preferences.isOgtCafeEnabled().get());
        preferences.ogtLang().put("not synced");
        ActMain again = start(ActMain.class, null);
        TestSupport.waitFor("settings synced", () -> "nl".equals(preferences.ogtLang().get()));
        assertNull(find(drain(again, new ArrayList<>()), ActJoinOGTCafe.class));
    }

    @Test
    public void openingOneConnectionLeavesTheOthersMarkedNew() throws Exception {
        ApiLoginResponse anna = TestSupport.loggedIn(app, "Anna");
        ApiLoginResponse bram = TestSupport.newUser("Bram"), ida = TestSupport.newUser("Ida");
        connect(anna, anna.groups[0].id, bram, bram.groups[0].id);
        connect(anna, anna.groups[0].id, ida, ida.groups[0].id);
        ActMain main = start(ActMain.class, null);
        View screen = main.getWindow().getDecorView();
        TestSupport.waitFor("tiles", () -> tile(screen, "Bram") != null && tile(screen, "Ida") != null);
        // Lets the refreshes the screen started answer first, so they cannot rewrite the rows
        // after the flags are set below.
        TestSupport.settle();
        // Both shared something new, as their pushes mark it.
        for (Connection c : AppDatabase.getInstance(app).connectionDao().getAll()) {
            c.hasNewUpdates = true;
            c.save();
        }
        tile(screen, "Bram").performClick();
        // get(0) is used because each of the two users here has one connection, in Anna's first
        // group.
        assertFalse(Connection.getConnectionsByUserId(bram.user.id).get(0).hasNewUpdates);
        assertTrue(Connection.getConnectionsByUserId(ida.user.id).get(0).hasNewUpdates);
    }

    @Test
    public void aGroupTabOpenedLaterFillsItsPageHeight() throws Exception {
        ApiLoginResponse noor = TestSupport.loggedIn(app, "Noor");
        ActMain main = start(ActMain.class, null);
        TestSupport.waitFor("own tile", () -> tile(main.getWindow().getDecorView(), "Noor") != null);
        TestSupport.settle();
        Fragment home = null;
        // Walks every fragment and keeps the last FragMain it finds.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f instanceof FragMain) home = f;
        // Copied into a final local so the lambda below can use it.
        Fragment fragMain = home;
        ((ViewPager) fragMain.requireView().findViewById(R.id.pager)).setCurrentItem(2);
        // 32 dp in pixels. At density 2.0 this is 64, so a 1000 px scroll view calls for a 936 px
        // page.
        int margin = (int) (32 * main.getResources().getDisplayMetrics().density);
        TestSupport.waitFor("the third group's page", () -> {
            for (Fragment f : fragMain.getChildFragmentManager().getFragments()) {
                // Skips the pages of other groups and any page whose view does not exist yet.
                if (f.requireArguments().getInt(FragGrid.ARG_GROUP_ID) != noor.groups[2].id || f.getView() == null) continue;
                ViewGroup pages = f.requireView().findViewById(R.id.page_wrapper);
                View scroll = f.requireView().findViewById(R.id.scrollview);
                // Requiring the scroll view to be taller than the margin rules out a view that has
                // not been measured yet.
                return pages.getChildCount() == 1 && scroll.getHeight() > margin
                        && pages.getChildAt(0).getHeight() == scroll.getHeight() - margin;
            }
            return false;
        });
    }

    @Test
    public void groupsChangedWhilePausedRebuildTheMainScreenOnReturn() throws Exception {
        TestSupport.loggedIn(app, "Rob");
        ActMain main = start(ActMain.class, null);
        started.get(0).pause();
        EventBus.getDefault().post(new EventRefreshGroups());
        started.get(0).resume();
        assertTrue(main.isFinishing());
        assertNotNull(find(drain(main, new ArrayList<>()), ActMain.class));
    }

    @Test
    public void refreshConnectionsSyncsGroupsAndConnections() throws Exception {
        ApiLoginResponse eva = TestSupport.loggedIn(app, "Eva");
        ApiLoginResponse tom = TestSupport.newUser("Tom");
        ApiLoginResponse ida = TestSupport.newUser("Ida");
        // The server ids of the three groups a new user starts with.
        int friends = eva.groups[0].id, family = eva.groups[1].id, team = eva.groups[2].id;
        connect(eva, friends, tom, tom.groups[0].id);
        connect(eva, family, ida, ida.groups[0].id);
        TestSupport.http("PUT", "groups/" + family, eva.token, "name", "Cousins");
        TestSupport.http("DELETE", "groups/" + team, eva.token);
        // The server's reply to a new group carries that group's id.
        int club = JsonParser.parseString(TestSupport.http("POST", "groups", eva.token, "name", "Club"))
                .getAsJsonObject().get("id").getAsInt();
        AppDatabase db = AppDatabase.getInstance(app);
        // The local row from before the refresh, kept so the checks below can show the rename
        // updated the same row.
        Group oldFamily = db.groupDao().getGroup(family);

        refresh();
        // Team is gone and Club is added; groupDao().getAll() gives the rows in this order.
        assertEquals(List.of(friends, family, club), groupIds(db));
        assertEquals("Cousins", db.groupDao().getGroup(family).name);
        // Group.id is the local row id. groupId is the server's id that getGroup looks up by.
        assertEquals(oldFamily.id, db.groupDao().getGroup(family).id);
        Connection toTom = db.connectionDao().getConnection(tom.user.id, friends);
        assertEquals("Tom", toTom.firstname);
        // A connection points to its group by the local row id, not by the server id.
        assertEquals(db.groupDao().getGroup(friends).id, toTom.localGroupId);
        // Tom has not posted anything yet, so his last score is 0.
        assertEquals(0, toTom.lastScore);
        assertNotNull(db.connectionDao().getConnection(ida.user.id, family));

        // Tom shares a mood; the family group goes away on the server, and Ida with it
        TestSupport.http("POST", "update", tom.token, "update[score]", "5", "update[group_ids]", String.valueOf(tom.groups[0].id));
        TestSupport.http("DELETE", "groups/" + family, eva.token);
        refresh();
        Connection tomAgain = db.connectionDao().getConnection(tom.user.id, friends);
        // The same local row is updated in place rather than replaced.
        assertEquals(toTom.id, tomAgain.id);
        assertEquals(5, tomAgain.lastScore);
        assertNull(db.connectionDao().getConnection(ida.user.id, family));
        assertEquals("kept while Ida's connection still pointed at it", List.of(friends, family, club), groupIds(db));

        // Only this next refresh drops the family group, which no connection uses any more.
        refresh();
        assertEquals(List.of(friends, club), groupIds(db));
        assertEquals(1, db.connectionDao().getAll().size());

        // Tom moves from friends to the club: one connection id, a row per group
        TestSupport.http("PUT", "connections/user/" + tom.user.id, eva.token, "group_ids", String.valueOf(club));
        refresh();
        assertNull(db.connectionDao().getConnection(tom.user.id, friends));
        assertNotNull(db.connectionDao().getConnection(tom.user.id, club));
        // After the move there is still one row, now under the club.
        assertEquals(1, db.connectionDao().getAll().size());
    }

    /**
     * Reads the count before the call, so an event from an earlier refresh cannot end the wait.
     */
    private void refresh() {
        int before = counter.refreshed;
        RefreshHelper.refreshConnections(app);
        TestSupport.waitFor("refresh", () -> counter.refreshed > before);
    }

    /**
     * The server ids of the local groups, in the order groupDao().getAll() returns them.
     */
    private static List<Integer> groupIds(AppDatabase db) {
        List<Integer> ids = new ArrayList<>();
        for (Group g : db.groupDao().getAll()) ids.add(g.groupId);
        return ids;
    }

    /** The two users connect through the stand-in's invite flow: a invites into group ga, b accepts into gb. */
    private static void connect(ApiLoginResponse a, int ga, ApiLoginResponse b, int gb) throws Exception {
        // The token field of the invite reply is what b accepts with.
        String invite = TestSupport.http("POST", "invite_user", a.token, "invite[group_id]", String.valueOf(ga), "invite[name]", b.user.firstName);
        String token = JsonParser.parseString(invite).getAsJsonObject().get("token").getAsString();
        TestSupport.http("POST", "accept_invite_token", b.token, "token", token, "group_id", String.valueOf(gb));
    }

    private static String text(ActMain main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Moves every intent in the started-activity queue into the given list, and returns the list.
     * If the queue is empty, the list is left as it was.
     */
    private static List<Intent> drain(ActMain main, List<Intent> into) {
        for (Intent i = shadowOf(main).getNextStartedActivity(); i != null; i = shadowOf(main).getNextStartedActivity()) into.add(i);
        return into;
    }

    /**
     * Returns the first intent whose explicit component names the given class. Intents without a
     * component are skipped, and null comes back if none match.
     */
    private static Intent find(List<Intent> intents, Class<?> activity) {
        for (Intent i : intents) if (i.getComponent() != null && activity.getName().equals(i.getComponent().getClassName())) return i;
        return null;
    }

    /** The grid tile whose name shows the given text. */
    private static View tile(View view, String name) {
        if (view.getId() == R.id.grid_user_name && name.contentEquals(((TextView) view).getText())) return (View) view.getParent();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = tile(((ViewGroup) view).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }
}
