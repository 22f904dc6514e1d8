/*
 * Drives the timeline screens under Robolectric as a logged-in viewer who, before each test, is
 * connected to one other user through HTTP calls. Helpers post updates and read timelines,
 * reactions and groups straight from the server's JSON. timeline() starts ActTimeline from an
 * intent like the one a home grid tile sends, then waits for the load to finish. row() selects a
 * position and lays the list out so that row has a view, which is also what makes the list fetch
 * its next page. Every started activity is kept newest first, so tearDown can shut each one down.
 * The last test drives UpdateArrayAdapter directly, without the server.
 */
package com.elvetec.happywe.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.elvetec.happywe.MyApplication;
import com.elvetec.happywe.RefreshHelper;
import com.elvetec.happywe.TestSupport;
import com.elvetec.happywe.activities.ActMain;
import com.elvetec.happywe.activities.ActTimeline;
import com.elvetec.happywe.activities.ActUsersList;
import com.elvetec.happywe.adapters.UpdateArrayAdapter;
import com.elvetec.happywe.backend.Backend;
import com.elvetec.happywe.backend.models.ApiLoginResponse;
import com.elvetec.happywe.backend.models.ApiUser;
import com.elvetec.happywe.events.EventTimelineRefreshed;
import com.elvetec.happywe.models.AppDatabase;
import com.elvetec.happywe.models.Reaction;
import com.elvetec.happywe.models.Update;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;
import nl.talvarix.happywe.R;

/** Jobs 12-15: timelines and what a user does on them, as Anna (in the app) with her connection Bram. */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {
    /**
     * The application also reached as MyApplication and passed to AppDatabase and RefreshHelper,
     * so the tests and the app share one database.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Login response of the app's logged-in viewer; its token signs most HTTP calls, and its first
     * two groups serve as the tile and dialog groups.
     */
    private ApiLoginResponse anna;
    private ApiLoginResponse bram;
    /**
     * The ActTimeline most recently opened by timeline(); the like test reads the next activity it
     * started.
     */
    private ActTimeline activity;
    /**
     * Controllers of every activity a test started, newest at index 0, so the recreate test takes
     * the current timeline from index 0.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.backend();
        // The database singleton outlives the test's application: start each test from an empty one.
        ((MyApplication) context).deleteDb();
        // The viewer is logged into the app, the second user only exists on the server, and
        // connect joins them through the viewer's first group.
        anna = TestSupport.loggedIn(context, "Anna");
        bram = TestSupport.newUser("Bram");
        connect(anna, bram);
    }

    @After
    public void tearDown() {
        // Stopped screens leave the app-wide event bus, so they hear nothing of the next test.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
    }

    @Test
    public void ownConnectionGlobalAndDayTimelinesLoadInPages() throws Exception {
        // Seconds since the epoch, the unit post() sends as a timestamp.
        long now = System.currentTimeMillis() / 1000;
        // Twelve updates one minute apart: "Bram 0" at now-60 is the newest and "Bram 11" at
        // now-720 the oldest, so a page of ten leaves two for page two.
        for (int i = 0; i < 12; i++) post(bram, 3, "Bram " + i, now - (i + 1) * 60);
        post(anna, 4, "Anna today", now);
        // Exactly 604800 seconds back, so that only the day timeline further down holds it.
        post(anna, 2, "Anna last week", now - 7 * 86400);

        ListView list = timeline(connectionTimeline(bram, 0));
        assertEquals(10, adapter(list).getCount());
        // Position -1 is the header row; on a connection's timeline it shows its options.
        assertEquals(View.VISIBLE, row(list, -1).findViewById(R.id.options_wrapper).getVisibility());
        assertEquals("Bram 0", text(row(list, 0), R.id.row_update_message));
        // The last rows are off screen after the first layout, so reaching row 9 is a real scroll.
        assertTrue(list.getLastVisiblePosition() < list.getCount() - 2);
        // Selecting the last row of page one makes the list ask for page two.
        row(list, 9);
        TestSupport.waitFor("second page", () -> adapter(list).getCount() == 12);
        assertEquals("Bram 11", text(row(list, 11), R.id.row_update_message));

        ActMain main = start(ActMain.class, null);
        main.findViewById(R.id.bottom_bar).findViewById(R.id.action_timeline).performClick();
        ViewPager pager = main.findViewById(R.id.pager);
        // The global list lives in the fragment the pager currently shows, reached through the
        // pager adapter.
        ListView global = ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).requireView().findViewById(android.R.id.list);
        TestSupport.waitFor("global timeline", () -> adapter(global).getCount() > 0);
        assertEquals(0, global.getHeaderViewsCount());
        // Fourteen updates exist, but only the first page of ten is loaded.
        assertEquals(10, adapter(global).getCount());
        // Newest first: the viewer's post at now comes before "Bram 0" at now-60.
        assertEquals("Anna", text(row(global, 0), R.id.row_update_name));
        assertEquals("Bram", text(row(global, 1), R.id.row_update_name));

        // The window runs from one hour before the week-old post to one day after that start
        // (now-608400 to now-521999), so that post, at start+3600, is the only one inside it.
        long start = now - 7 * 86400 - 3600;
        ListView day = timeline(ownTimeline().putExtra("start", start).putExtra("end", start + 86400));
        assertEquals(1, adapter(day).getCount());
        assertEquals("Anna last week", adapter(day).getItem(0).message);
        assertEquals(View.VISIBLE, row(day, -1).findViewById(R.id.name).getVisibility());
        // The day view's header shows a name but hides the connection options.
        assertEquals(View.GONE, row(day, -1).findViewById(R.id.options_wrapper).getVisibility());
    }

    @Test
    public void pagesSurviveAFailedPageARefreshWhileLoadingAndARecreate() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Twenty-two updates give two full pages of ten and two more on page three.
        for (int i = 0; i < 22; i++) post(bram, 3, "Bram " + i, now - (i + 1) * 60);
        ListView list = timeline(connectionTimeline(bram, 0));
        assertEquals(10, adapter(list).getCount());

        // Page 2 is refused once; the next scroll asks for it again.
        int toasts = ShadowToast.shownToastCount();
        // The server refuses an unknown token, so the page-two request fails and a toast appears
        // while the list keeps its ten items.
        Backend.setToken("refused");
        row(list, 9);
        TestSupport.waitFor("page 2 refused", () -> ShadowToast.shownToastCount() > toasts);
        Backend.setToken(anna.token);
        // Scrolling to row 9 again with the real token must ask for page two again, so the failed
        // page cannot be counted as loaded.
        row(list, 9);
        TestSupport.waitFor("page 2", () -> adapter(list).getCount() == 20);
        // Index 10 is the first item of page two, the eleventh newest update.
        assertEquals("Bram 10", adapter(list).getItem(10).message);

        // A refresh while page 3 is on its way starts again from page 1.
        TestSupport.whileServerWaits(() -> {
            // Reaching row 19, the end of page two, asks for page three; the refresh event is
            // posted before that page arrives.
            row(list, 19);
            EventBus.getDefault().post(new EventTimelineRefreshed(null));
            // Runs main-thread work queued for up to a second, so the event and the UI changes it
            // causes take place inside the block.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            TestSupport.waitFor("list cleared", () -> adapter(list).getCount() == 0);
        });
        // The list refills from page one with the newest update first, rather than starting with
        // page three's items.
        TestSupport.waitFor("page 1 again", () -> adapter(list).getCount() >= 10 && "Bram 0".equals(adapter(list).getItem(0).message));

        // Recreated, the screen keeps its restored fragment and that fragment's saved state.
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        // A provider that saves an empty Bundle under "probe", so only a fragment restored with
        // its saved state can hand that key back.
        shown.getSavedStateRegistry().registerSavedStateProvider("probe", Bundle::new);
        ActivityController<?> controller = started.get(0);
        // recreate destroys the activity and builds it again from its saved instance state.
        controller.recreate();
        Fragment restored = ((ActTimeline) controller.get()).getSupportFragmentManager().findFragmentById(R.id.fragment_frame);
        // A non-null result shows the frame holds the restored fragment, not a fresh one without
        // saved state.
        assertNotNull(restored.getSavedStateRegistry().consumeRestoredStateForKey("probe"));
    }

    @Test
    public void likeAnUpdateAndSeeWhoLikedOne() throws Exception {
        ApiLoginResponse cleo = TestSupport.newUser("Cleo");
        // A third connection lets the viewer's own update collect two likes.
        connect(anna, cleo);
        int bramsUpdate = post(bram, 5, "Great day", 0);
        int annasUpdate = post(anna, 5, "Sunny", 0);
        // The two likes go straight to the server; the viewer's own timeline later words them as
        // "Bram and Cleo like this".
        TestSupport.http("POST", "like?update_id=" + annasUpdate, bram.token);
        TestSupport.http("POST", "like?update_id=" + annasUpdate, cleo.token);

        ListView list = timeline(connectionTimeline(bram, 0));
        View row = row(list, 0);
        // Before the like, the label shows the plain happy text.
        assertEquals(context.getString(R.string.happy_text), text(row, R.id.happy_text));
        row.findViewById(R.id.happy_button).performClick();
        // The check re-reads row 0 after a fresh layout instead of the old row view.
        TestSupport.waitFor("liked", () -> context.getString(R.string.happy_text_enabled).equals(text(row(list, 0), R.id.happy_text)));
        // The connection's own timeline, read from the server, shows the viewer's like on that
        // update.
        JsonObject liked = updates(bram, bram).get(0).getAsJsonObject();
        assertEquals(bramsUpdate, liked.get("id").getAsInt());
        assertEquals(anna.user.id, liked.getAsJsonArray("likes").get(0).getAsJsonObject().getAsJsonObject("user").get("id").getAsInt());

        ListView own = timeline(ownTimeline());
        View mine = row(own, 0);
        assertEquals("Bram and Cleo like this", text(mine, R.id.happy_text));
        // On the viewer's own update the happy button opens the likers list instead of liking.
        mine.findViewById(R.id.happy_button).performClick();
        // The intent comes from the timeline's shadow and is then started for real.
        Intent likers = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActUsersList.class.getName(), likers.getComponent().getClassName());
        ActUsersList users = start(ActUsersList.class, likers);
        RecyclerView recycler = users.findViewById(R.id.list);
        // RecyclerView creates child views only after measure and layout, so both run by hand at
        // 480x800.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        assertEquals(2, recycler.getAdapter().getItemCount());
        assertEquals("Bram Test", text(recycler.getChildAt(0), R.id.name));
        assertEquals("Cleo Test", text(recycler.getChildAt(1), R.id.name));
    }

    @Test
    public void reactToAnUpdateAndDeleteTheReaction() throws Exception {
        // Score 3 is the so-so mood: the adapter test below shows such an update from someone else
        // gets no like button but does offer a reply.
        post(bram, 3, "Just a day", 0);
        ListView list = timeline(connectionTimeline(bram, 0));
        View row = row(list, 0);
        assertEquals(View.GONE, row.findViewById(R.id.happy_button).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.reply_wrapper).getVisibility());
        row.findViewById(R.id.button_reply).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.reply_text).getVisibility());
        row.findViewById(R.id.button_reply_send).performClick();
        // An empty reply only shows a toast, and the server still has no reaction.
        assertEquals(context.getString(R.string.react_empty_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(0, reactions(bram).size());

        ((TextView) row.findViewById(R.id.reply_text)).setText("Hang in there");
        row.findViewById(R.id.button_reply_send).performClick();
        // Each check lays the list out again, since the row changes once the reaction is saved.
        TestSupport.waitFor("reaction shown", () -> row(list, 0).findViewById(R.id.reactionWrapper).getVisibility() == View.VISIBLE);
        View shown = row(list, 0);
        // Once a reaction exists the reply box is hidden, matching the adapter test's
        // reply-only-where-none-is-there rule.
        assertEquals(View.GONE, shown.findViewById(R.id.reply_wrapper).getVisibility());
        assertEquals("Anna Test", text(shown, R.id.username));
        assertEquals("Hang in there", text(shown, R.id.message));
        assertEquals("Hang in there", reactions(bram).get(0).getAsJsonObject().get("message").getAsString());

        // The reaction's own overflow button opens the popup that clickDelete answers.
        shown.findViewById(R.id.reactionWrapper).findViewById(R.id.overflow).performClick();
        clickDelete();
        TestSupport.waitFor("reaction deleted", () -> context.getString(R.string.reaction_deleted).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.reactionWrapper).getVisibility());
        assertEquals(0, reactions(bram).size());
    }

    @Test
    public void deleteOwnUpdate() throws Exception {
        post(anna, 4, "Keep me", 0);
        // A timestamp one minute ahead makes "Delete me" the newest update, so it is row 0.
        post(anna, 2, "Delete me", System.currentTimeMillis() / 1000 + 60);
        ListView list = timeline(ownTimeline());
        assertEquals(2, adapter(list).getCount());
        View row = row(list, 0);
        assertEquals("Delete me", text(row, R.id.row_update_message));
        // The viewer's own updates never offer a reply.
        assertEquals(View.GONE, row.findViewById(R.id.reply_wrapper).getVisibility());
        row.findViewById(R.id.overflow).performClick();
        clickDelete();
        TestSupport.waitFor("update deleted", () -> adapter(list).getCount() == 1);
        assertEquals(context.getString(R.string.update_deleted), ShadowToast.getTextOfLatestToast());

        // A newly started screen also shows only the kept update.
        ListView reloaded = timeline(ownTimeline());
        assertEquals(1, adapter(reloaded).getCount());
        assertEquals("Keep me", adapter(reloaded).getItem(0).message);
    }

    @Test
    public void headerMovesAddsToOgtAndRemovesAConnection() throws Exception {
        // groups[0] is the group the connection was made in, and groups[1] is the target of the
        // group dialog.
        int friends = anna.groups[0].id, family = anna.groups[1].id;
        post(bram, 4, "Still here", 0);
        // Waits until the local database holds the connection in the first group.
        refreshConnections(friends);

        ListView list = timeline(connectionTimeline(bram, 0));
        assertEquals(1, adapter(list).getCount());
        row(list, -1).findViewById(R.id.add_user_to_group).performClick();
        AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the group dialog is ticked, then the choice is confirmed.
        shadowOf(groups).clickOnItem(1);
        groups.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("moved", () -> context.getString(R.string.dialog_user_groups_groups_updated).equals(ShadowToast.getTextOfLatestToast()));
        // Afterwards the server returns two connection entries for this user.
        assertEquals(2, JsonParser.parseString(TestSupport.http("GET", "connections/user/" + bram.user.id, anna.token)).getAsJsonArray().size());
        TestSupport.waitFor("family grid", () -> AppDatabase.getInstance(context).connectionDao().getConnection(bram.user.id, family) != null);

        for (ApiLoginResponse who : new ApiLoginResponse[]{anna, bram}) {
            // Both users switch on this setting; groupOfType(anna, 2) below needs a group of type
            // 2 and throws when there is none.
            TestSupport.http("POST", "user/update", who.token, "user[is_one_good_thing_cafe_enabled]", "1");
        }
        int cafe = groupOfType(anna, 2);
        refreshConnections(cafe);
        // groupType 2 and the type-2 group id replace the extras a normal tile would send.
        ListView inCafe = timeline(connectionTimeline(bram, 2).putExtra("groupId", cafe));
        row(inCafe, -1).findViewById(R.id.add_user_to_group).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("added to OGT", () -> context.getString(R.string.user_added_to_OGTGroup).equals(ShadowToast.getTextOfLatestToast()));
        // The addition shows up on the server as membership of the viewer's type-1 group.
        assertTrue(members(anna, groupOfType(anna, 1)).contains(bram.user.id));

        ListView again = timeline(connectionTimeline(bram, 0));
        row(again, -1).findViewById(R.id.delete_user).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("removed", () -> context.getString(R.string.dialog_user_groups_delete_success).equals(ShadowToast.getTextOfLatestToast()));
        // An empty JSON array: the viewer has no connections left.
        assertEquals("[]", TestSupport.http("GET", "connections/user", anna.token));
        TestSupport.waitFor("tile gone", () -> AppDatabase.getInstance(context).connectionDao().getConnection(bram.user.id, friends) == null);
        // A freshly opened timeline for the removed connection shows no updates.
        assertEquals(0, adapter(timeline(connectionTimeline(bram, 0))).getCount());
    }

    @Test
    public void adapterLetsOthersLikeGoodAndSpecialUpdatesAndOffersReplyOnlyWhereNoneIsThere() {
        // This test runs no screen and no server: seven hand-made updates go straight into the
        // adapter.
        int me = anna.user.id, other = bram.user.id;
        List<String> calls = new ArrayList<>();
        // 1 other's good mood, 2 other's so-so, 3 own good, 4 own with a like, 5 special to me, 6 special I sent, 7 other's with a reaction
        List<Update> updates = new ArrayList<>(Arrays.asList(
                update(1, other, 4, 0), update(2, other, 3, 0), update(3, me, 5, 0), update(4, me, 2, 0),
                update(5, other, 0, 1), update(6, me, 0, 1), update(7, other, 3, 0)));
        updates.get(3).getLikes().add(bram.user);
        updates.get(6).getReactions().add(new Reaction(70, 7, "Anna Test", "Hi", 0));
        // Each callback records its call as a string, so the test can tell which updates the
        // adapter let through.
        UpdateArrayAdapter adapter = new UpdateArrayAdapter(context, updates, false, new UpdateArrayAdapter.onUpdateClickListeners() {
            @Override public void onReactionSubmit(Update update, String message) { calls.add("react " + update.updateId); }
            @Override public void onHappyButtonClickedListener(Update update) { calls.add("like " + update.updateId); }
            @Override public void onHappyButtonShowUsersListener(ArrayList<ApiUser> users) { calls.add("likers " + users.size()); }
        });
        ListView parent = new ListView(context);
        String[] shown = new String[7];
        for (int i = 0; i < 7; i++) {
            View row = adapter.getView(i, null, parent);
            View like = row.findViewById(R.id.happy_button);
            // A like button is clicked only when visible, so each recorded call also proves the
            // button was shown.
            if (like.getVisibility() == View.VISIBLE) like.performClick();
            // Results are stored at updateId-1, so the adapter's sort order does not change the
            // expected list.
            shown[adapter.getItem(i).updateId - 1] = (like.getVisibility() == View.VISIBLE ? "like" : "-") + "/"
                    + (row.findViewById(R.id.reply_wrapper).getVisibility() == View.VISIBLE ? "reply" : "-");
        }
        // By the numbered list above: 1 is liked and answered; 2 gets only a reply; 3 and 6 get
        // neither; 4 and 5 show a like button; 7 gets no reply because a reaction already exists.
        assertEquals(Arrays.asList("like/reply", "-/reply", "-/-", "like/-", "like/-", "-/-", "-/-"), Arrays.asList(shown));
        // Clicking updates 1 and 5 likes them, while update 4 reports its single liker; sorting
        // makes the check independent of row order.
        assertEquals(Arrays.asList("like 1", "like 5", "likers 1"), calls.stream().sorted().collect(Collectors.toList()));
    }

    // ---------------------------------------------------------------- helpers

    /** An update as the timeline holds it; type above 0 is a special message from the author to the other user. */
    private Update update(int id, int from, int score, int type) {
        // Author and owner are the same user, and the other test user is named as recipient;
        // timestamp 1000-id makes lower ids newer.
        Update u = new Update();
        u.updateId = id;
        u.fromUserId = from;
        u.userId = from;
        u.score = score;
        u.type = type;
        u.timestamp = 1000 - id;
        u.fromUserFirstName = from == anna.user.id ? "Anna" : "Bram";
        u.toUserFirstName = from == anna.user.id ? "Bram" : "Anna";
        return u;
    }

    private static void connect(ApiLoginResponse from, ApiLoginResponse to) throws Exception {
        // The invite is made for the inviter's first group, and the token from the reply is what
        // the invitee accepts.
        JsonObject invite = JsonParser.parseString(TestSupport.http("POST", "invite_user", from.token, "invite[group_id]", String.valueOf(from.groups[0].id))).getAsJsonObject();
        TestSupport.http("POST", "accept_invite_token", to.token, "token", invite.get("token").getAsString());
    }

    /** Posts a mood update to the author's first group; timestamp 0 means now. */
    private static int post(ApiLoginResponse who, int score, String message, long timestamp) throws Exception {
        // A zero timestamp is sent as an empty string; the new update's id is read from the reply.
        String[] form = {"update[score]", String.valueOf(score), "update[message]", message,
                "update[group_ids]", String.valueOf(who.groups[0].id), "update[timestamp]", timestamp == 0 ? "" : String.valueOf(timestamp)};
        return JsonParser.parseString(TestSupport.http("POST", "update", who.token, form)).getAsJsonObject().get("id").getAsInt();
    }

    private static JsonArray updates(ApiLoginResponse viewer, ApiLoginResponse author) throws Exception {
        // The author's timeline as the viewer's token is allowed to see it.
        return JsonParser.parseString(TestSupport.http("GET", "timeline?user_id=" + author.user.id, viewer.token)).getAsJsonObject().getAsJsonArray("updates");
    }

    private static JsonArray reactions(ApiLoginResponse author) throws Exception {
        // Only the first update's reactions are read; the tests that use this post a single update
        // to that timeline.
        return updates(author, author).get(0).getAsJsonObject().getAsJsonArray("reactions");
    }

    private static int groupOfType(ApiLoginResponse who, int type) throws Exception {
        // Returns the first group whose type matches; an AssertionError fails the test when there
        // is none.
        for (JsonElement g : JsonParser.parseString(TestSupport.http("GET", "connections", who.token)).getAsJsonObject().getAsJsonArray("groups")) {
            if (g.getAsJsonObject().get("type").getAsInt() == type) return g.getAsJsonObject().get("id").getAsInt();
        }
        throw new AssertionError("no group of type " + type);
    }

    private static List<Integer> members(ApiLoginResponse who, int groupId) throws Exception {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement g : JsonParser.parseString(TestSupport.http("GET", "connections", who.token)).getAsJsonObject().getAsJsonArray("groups")) {
            if (g.getAsJsonObject().get("id").getAsInt() != groupId) continue;
            // Collects the fromUser id of each connection in the matching group; the list stays
            // empty when no group has that id.
            for (JsonElement c : g.getAsJsonObject().getAsJsonArray("connections")) ids.add(c.getAsJsonObject().getAsJsonObject("fromUser").get("id").getAsInt());
        }
        return ids;
    }

    private void refreshConnections(int groupId) {
        // The sync runs while the wait watches the database; the check is always for the second
        // test user in the given group.
        RefreshHelper.refreshConnections(context);
        TestSupport.waitFor("connections synced", () -> AppDatabase.getInstance(context).connectionDao().getConnection(bram.user.id, groupId) != null);
    }

    /** The intent a connection's tile on the home grid starts (FragGrid.tileClicked). */
    private Intent connectionTimeline(ApiLoginResponse user, int groupType) {
        // The groupId extra is always the viewer's first group unless a caller overrides it;
        // groupType selects the timeline's context.
        return new Intent(context, ActTimeline.class)
                .putExtra("userId", user.user.id)
                .putExtra("userName", user.user.firstName)
                .putExtra("groupType", groupType)
                .putExtra("groupId", anna.groups[0].id)
                .putExtra("isWorkTeam", false);
    }

    /** The intent the user's own tile starts (FragGrid.selfTileClicked). */
    private Intent ownTimeline() {
        return new Intent(context, ActTimeline.class)
                .putExtra("userId", anna.user.id)
                .putExtra("userName", anna.user.firstName)
                .putExtra("groupId", anna.groups[0].id);
    }

    private ListView timeline(Intent intent) {
        ActTimeline shown = start(ActTimeline.class, intent);
        // Kept as the current timeline for tests that read its started intents or fragments.
        activity = shown;
        TextView empty = shown.findViewById(R.id.empty_view);
        // Loading ends when the empty view is hidden, or when it shows something other than the
        // loading text, which also covers a truly empty timeline.
        TestSupport.waitFor("timeline loaded", () -> empty.getVisibility() == View.GONE || !shown.getString(R.string.loading_).contentEquals(empty.getText()));
        return shown.findViewById(android.R.id.list);
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        // Newest first, so index 0 is always the activity started last.
        started.add(0, c);
        return c.get();
    }

    private static UpdateArrayAdapter adapter(ListView list) {
        // A list with a header view wraps its adapter, so the wrapper is removed to reach
        // UpdateArrayAdapter.
        return (UpdateArrayAdapter) (list.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter());
    }

    /** The row the list shows for an update, after laying the list out around it. */
    private static View row(ListView list, int position) {
        // Header rows come first, so position -1 is the header when there is one; with one header,
        // position 9 becomes list position 10.
        int at = position + list.getHeaderViewsCount();
        list.setSelection(at);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Children are counted from the first visible position: with position 10 selected and
        // position 5 first on screen, child 5 is returned.
        return list.getChildAt(at - list.getFirstVisiblePosition());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void clickDelete() {
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's click listener directly with its delete item, as if that item were
        // tapped.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_delete));
    }
}
