/*
 * Drives the group and invite screens end to end under Robolectric against the local
 * BackendServer. Each test logs a user in to the app, starts activities and clicks their views and
 * dialogs. It then checks the lists on screen, the app's local database, and what the server
 * returns over plain HTTP for other users. Server answers arrive on other threads, so every check
 * that depends on them goes through waitFor, which idles the main looper until the condition
 * holds. start records each controller so tearDown can take every screen down, and the helpers at
 * the end read rows, group names and memberships.
 */
package com.elvetec.happywe.groups;

import static com.elvetec.happywe.TestSupport.http;
import static com.elvetec.happywe.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.elvetec.happywe.TestSupport;
import com.elvetec.happywe.activities.ActGroupManagement;
import com.elvetec.happywe.activities.ActInvite;
import com.elvetec.happywe.activities.ActInviteList;
import com.elvetec.happywe.activities.ActInviteToken;
import com.elvetec.happywe.activities.ActMain;
import com.elvetec.happywe.adapters.InviteListFragmentAdapter;
import com.elvetec.happywe.backend.models.ApiConnection;
import com.elvetec.happywe.backend.models.ApiConnectionsResponse;
import com.elvetec.happywe.backend.models.ApiGroup;
import com.elvetec.happywe.backend.models.ApiInvite;
import com.elvetec.happywe.backend.models.ApiInviteList;
import com.elvetec.happywe.backend.models.ApiLoginResponse;
import com.elvetec.happywe.models.AppDatabase;
import com.elvetec.happywe.models.Group;
import com.elvetec.happywe.models.Invite;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.mobeta.android.dslv.DragSortListView;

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
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.talvarix.happywe.R;

/** Jobs 23-26 (groups, invite, invite list, invite code) against the backend stand-in, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class GroupsInvitesTest {
    /**
     * One Gson, shared by every helper that parses the server's JSON answers.
     */
    private final Gson gson = new Gson();
    /**
     * Every controller built by start, in start order, so that tearDown can close each one.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    private Context context;

    @Before
    public void setUp() {
        TestSupport.backend();
        context = RuntimeEnvironment.getApplication();
    }

    /** Paused and destroyed, so no screen of this test stays registered on the static EventBus. */
    @After
    public void tearDown() {
        // A test that destroys a screen itself removes its controller from this list first, so no
        // controller is destroyed twice.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so it is showing by the
        // time it is returned.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    // ------------------------------------------------------------------ job 23

    @Test
    public void groupsLoadAddRenameReorderDeleteAndJoinATeam() throws Exception {
        // appUser clears the local database first; the wait below shows that a new user starts
        // with exactly three groups.
        ApiLoginResponse anna = appUser("Anna");
        ActGroupManagement act = start(ActGroupManagement.class, null);
        DragSortListView list = (DragSortListView) act.getListView();
        waitFor("groups", () -> names(list).equals(List.of("Vrienden", "Familie", "Team")));

        // The add menu opens a chooser list: item 0 leads to the new-group dialog, and item 1 to
        // the join-team dialog that joinTeam uses.
        shadowOf(act).clickMenuItem(R.id.action_add_group);
        latest().getListView().performItemClick(null, 0, 0);
        confirm(latest(), R.id.group_name, "Sport");
        waitFor("added", () -> names(list).contains("Sport"));

        // Looked up by name rather than assumed to be the last row.
        int at = names(list).indexOf("Sport");
        // The row's item object is kept so the wait below can spot a reload. The rename alone only
        // changes that object's name, while a reload puts a different object at the same position.
        Object sport = list.getItemAtPosition(at);
        row(list, at).findViewById(R.id.edit).performClick();
        confirm(latest(), R.id.group_name, "Sports club");
        // The row's group takes the new name at once; the list is reloaded once the server has it.
        waitFor("renamed", () -> serverGroups(anna).contains("Sports club") && list.getItemAtPosition(at) != sport);
        assertEquals("Sports club", names(list).get(at));

        // moveItem(0, 3) drags the first row to the last place, so Vrienden, Familie, Team, Sports
        // club becomes Familie, Team, Sports club, Vrienden, the order the server must end up
        // with.
        list.moveItem(0, 3);
        waitFor("order on the server", () -> serverGroups(anna).equals(List.of("Familie", "Team", "Sports club", "Vrienden")));
        // The local database holds the new order too, matching the list row for row.
        assertEquals(names(list), storedGroups());
        // Started after the reorder, so the home tabs must come up in the new order. The last tab
        // reads Friends while the stored name is Vrienden, so tab titles are not always the stored
        // names.
        TabLayout tabs = start(ActMain.class, null).findViewById(R.id.tabs);
        waitFor("home tabs", () -> tabs.getTabCount() == 4 && "Friends".equals(tabs.getTabAt(3).getText().toString()));
        assertEquals("Sports club", tabs.getTabAt(2).getText().toString());

        // Row 2 now holds the renamed group; its delete button asks for confirmation, which the
        // positive button gives.
        row(list, 2).findViewById(R.id.delete).performClick();
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> names(list).equals(List.of("Familie", "Team", "Vrienden")));
        assertEquals(List.of("Familie", "Team", "Vrienden"), serverGroups(anna));

        // A code of only a space is refused at once: the toast is checked right after joinTeam
        // idles the looper, with no waitFor.
        joinTeam(act, " ");
        assertEquals("Please enter a team code", ShadowToast.getTextOfLatestToast());
        joinTeam(act, "elvetec-1");
        waitFor("team group", () -> names(list).contains("Elvetec"));
        assertEquals("You joined the team", ShadowToast.getTextOfLatestToast());
        // The team row is found by name, since this test does not fix where it lands in the list.
        View team = row(list, names(list).indexOf("Elvetec"));
        assertEquals(View.INVISIBLE, team.findViewById(R.id.edit).getVisibility());
        assertEquals(View.INVISIBLE, team.findViewById(R.id.delete).getVisibility());
    }

    /** The order sent is the list's order; a group gone on the server makes the server refuse it. */
    @Test
    public void reorderSendsTheListOrderAndAFailureOnlyToasts() throws Exception {
        ApiLoginResponse bram = appUser("Bram");
        // Joining a team over HTTP before the screen opens adds a fourth group, which the wait
        // below counts.
        http("POST", "team/join", bram.token, "code", "ZORGNOORD");
        ActGroupManagement act = start(ActGroupManagement.class, null);
        DragSortListView list = (DragSortListView) act.getListView();
        waitFor("groups", () -> names(list).size() == 4);

        // moveItem(3, 0) drags the team group to the top, and the other three rows each move down
        // by one.
        list.moveItem(3, 0);
        List<String> expected = List.of("Zorgteam Noord", "Vrienden", "Familie", "Team");
        waitFor("order on the server", () -> serverGroups(bram).equals(expected));
        assertEquals(expected, storedGroups());

        // The group is deleted on the server only, so the app's list still holds it and the next
        // reorder sends an id the server no longer has.
        ApiGroup gone = group(bram, "Familie");
        http("DELETE", "groups/" + gone.id, bram.token);
        list.moveItem(0, 1);
        waitFor("refusal", () -> ("Group " + gone.id + " is not one of your groups").equals(ShadowToast.getTextOfLatestToast()));
        // The list keeps the local move, with rows 0 and 1 swapped, even though the server refused
        // it; the failure only shows a toast.
        assertEquals(List.of("Vrienden", "Zorgteam Noord", "Familie", "Team"), names(list));
        // The server keeps its last accepted order, minus the deleted group.
        assertEquals(List.of("Zorgteam Noord", "Vrienden", "Team"), serverGroups(bram));
    }

    // ------------------------------------------------------------------ job 24

    @Test
    public void inviteByEmailSmsOrContactOpensTheIntentWithTheToken() throws Exception {
        ApiLoginResponse anna = appUser("Anna");
        // The group id extra tells the invite screen which group the invite is for; the same
        // intent is reused for the second screen below.
        Intent opened = new Intent(context, ActInvite.class).putExtra(ActInvite.EXTRA_GROUP_ID, group(anna, "Familie").id);
        ActInvite act = start(ActInvite.class, opened);

        act.findViewById(R.id.do_sms_invite).performClick();
        // Waited for, because the SMS text carries a token issued by the server.
        Intent sms = nextStarted(act);
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains(" " + lastInvite(anna).token));

        act.findViewById(R.id.do_email_invite).performClick();
        assertEquals(View.GONE, act.findViewById(R.id.invite_buttons_layout).getVisibility());
        EditText email = act.findViewById(R.id.invite_email);
        // Two checks run before anything is sent: first an empty field, then an address that is
        // not valid.
        act.findViewById(R.id.do_invite).performClick();
        assertEquals("Please enter an email address", ShadowToast.getTextOfLatestToast());
        email.setText("bram@");
        act.findViewById(R.id.do_invite).performClick();
        assertEquals("Please enter a valid email address", ShadowToast.getTextOfLatestToast());
        email.setText("bram@example.com");
        act.findViewById(R.id.do_invite).performClick();
        Intent mail = nextStarted(act);
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"bram@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Anna Test invites you to HappyWe", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(" " + lastInvite(anna).token));
        // The screen finishes itself once the mail intent has been started.
        assertTrue(act.isFinishing());

        // Registers the Contacts provider below under the real contacts authority, so the picker's
        // result can be resolved to an address.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        act = start(ActInvite.class, opened);
        act.findViewById(R.id.do_contact_invite).performClick();
        Intent pick = shadowOf(act).getNextStartedActivity();
        assertEquals(ContactsContract.CommonDataKinds.Email.CONTENT_URI, pick.getData());
        // Answers the picker with a URI ending in 7, the only id for which the provider below
        // returns a row.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(pick.getData(), "7")));
        // Before sending, the app asks for confirmation and names the picked address.
        AlertDialog sure = latest();
        assertEquals("Send an invite to carla@example.com?", ((TextView) sure.findViewById(android.R.id.message)).getText().toString());
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mail = nextStarted(act);
        assertArrayEquals(new String[]{"carla@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(" " + lastInvite(anna).token));
    }

    /** The picked contact's email address, as the contacts app answers it. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Returns a cursor with the caller's projection. Only a URI whose last segment is 7 gets a
         * row, and any other id gives an empty cursor. The one-value row needs a one-column
         * projection, or addRow throws IllegalArgumentException.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if ("7".equals(uri.getLastPathSegment())) cursor.addRow(new Object[]{"carla@example.com"});
            return cursor;
        }
        /**
         * The remaining operations are not used by the test and do nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    // ------------------------------------------------------------------ job 25

    @Test
    public void inviteListAcceptsIntoAGroupRejectsAndDeletes() throws Exception {
        // The two senders exist only on the server; only the addressee is logged in to the app.
        ApiLoginResponse anna = TestSupport.newUser("Anna"), carla = TestSupport.newUser("Carla");
        ApiLoginResponse bram = appUser("Bram");
        // Both invites go to the addressee's email address, so both appear on the open page.
        int fromAnna = invite(anna, bram.user.email).id, fromCarla = invite(carla, bram.user.email).id;
        ActInviteList act = start(ActInviteList.class, null);
        // Page 0 holds the open invites and page 1 all of them, as the checks below use them.
        ListView open = page(act, 0), all = page(act, 1);
        waitFor("open invites", () -> open.getAdapter().getCount() == 2);

        // Rows are found by invite id, because their order in the list is not fixed.
        row(open, position(open, fromAnna)).findViewById(R.id.row_invite_accept).performClick();
        android.app.AlertDialog groups = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Family", groups.getListView().getAdapter().getItem(1));
        // Choosing item 1, shown as Family, files the sender under the addressee's Familie group,
        // while on the sender's side the addressee lands in Vrienden, as the membership check
        // below shows.
        shadowOf(groups).clickOnItem(1);
        waitFor("accepted", () -> position(open, fromAnna) < 0);
        assertEquals("Invite accepted", rowText(all, fromAnna, R.id.row_invite_email));
        assertTrue(member(bram, "Familie", anna) && member(anna, "Vrienden", bram));
        // The accepted invite's row, recycled for the open one, no longer says accepted.
        View recycled = all.getAdapter().getView(position(all, fromCarla), row(all, position(all, fromAnna)), all);
        assertEquals("", ((TextView) recycled.findViewById(R.id.row_invite_email)).getText().toString());

        row(open, position(open, fromCarla)).findViewById(R.id.row_invite_reject).performClick();
        waitFor("rejected", () -> open.getAdapter().getCount() == 0);
        assertEquals("Invite rejected", rowText(all, fromCarla, R.id.row_invite_email));
        // A rejected invite creates no connection on either side.
        assertFalse(member(bram, "Vrienden", carla) || member(carla, "Vrienden", bram));

        int at = position(all, fromCarla);
        // The long-click listener is called directly, with the row's position passed as both
        // position and id.
        all.getOnItemLongClickListener().onItemLongClick(all, row(all, at), at, at);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("deleted", () -> position(all, fromCarla) < 0);
        assertEquals("Invite removed", ShadowToast.getTextOfLatestToast());
        // The delete reached the server too, so only the accepted invite remains there for the
        // addressee.
        assertEquals(1, gson.fromJson(http("GET", "invites", bram.token), ApiInviteList.class).invites.length);
    }

    /** Who sees which invite, and an answer the server refuses because the invite was answered elsewhere. */
    @Test
    public void invitesShowToSenderAndAddresseeOnlyAndAStaleAnswerIsRefused() throws Exception {
        ApiLoginResponse anna = TestSupport.newUser("Anna"), bram = TestSupport.newUser("Bram");
        int id = invite(anna, bram.user.email).id;

        // An unrelated third user is logged in to the app, while both invite parties exist only on
        // the server.
        appUser("Carla");
        ActInviteList carla = start(ActInviteList.class, null);
        // Waits until the latest dialog is no longer showing, which is taken as the end of the
        // list's loading.
        waitFor("Carla's list", () -> !latest().isShowing());
        assertEquals(0, page(carla, 0).getAdapter().getCount() + page(carla, 1).getAdapter().getCount());

        // login switches the app's session to a user who already exists on the server, and empties
        // the local database first.
        login(anna);
        ActInviteList sender = start(ActInviteList.class, null);
        waitFor("Anna's list", () -> position(page(sender, 0), id) == 0);
        View out = row(page(sender, 0), 0);
        // The sender sees their own invite without an accept button and with a waiting status.
        assertEquals(View.GONE, out.findViewById(R.id.row_invite_accept).getVisibility());
        assertEquals("Waiting for an answer", ((TextView) out.findViewById(R.id.row_invite_email)).getText().toString());

        login(bram);
        ActInviteList addressee = start(ActInviteList.class, null);
        ListView open = page(addressee, 0);
        waitFor("Bram's list", () -> position(open, id) == 0);
        View in = row(open, 0);
        assertEquals("Anna Test", ((TextView) in.findViewById(R.id.row_invite_name)).getText().toString());
        // The addressee answers the invite over HTTP outside the app, so the row on screen is now
        // out of date.
        http("POST", "change_invite_status", bram.token, "invite_id", "" + id, "new_invite_status", "3");
        in.findViewById(R.id.row_invite_accept).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Checked before the looper is idled, so this is the button state while the request is
        // still in flight.
        assertFalse(in.findViewById(R.id.row_invite_accept).isEnabled());
        waitFor("refusal", () -> "This invite was already answered".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(in.findViewById(R.id.row_invite_accept).isEnabled() && in.findViewById(R.id.row_invite_reject).isEnabled());
        // The local invite keeps the status it was stored with, and the refused answer creates no
        // connection.
        assertEquals(1, AppDatabase.getInstance(context).inviteDao().getAll().get(0).status);
        assertFalse(member(bram, "Vrienden", anna));
    }

    // ------------------------------------------------------------------ job 26

    @Test
    public void inviteCodeTypedOrFromTheLinkConnectsInTheChosenGroup() throws Exception {
        ApiLoginResponse anna = TestSupport.newUser("Anna"), carla = TestSupport.newUser("Carla");
        // An invite made by group id with no email gives a code to be typed in.
        String typed = gson.fromJson(http("POST", "invite_user", anna.token, "invite[group_id]", "" + group(anna, "Familie").id), ApiInvite.class).token;
        // An invite sent with no form fields at all; its inviteLink is used further down.
        ApiInvite linked = gson.fromJson(http("POST", "invite_user", carla.token), ApiInvite.class);
        ApiLoginResponse bram = appUser("Bram");

        ActInviteToken act = start(ActInviteToken.class, null);
        act.findViewById(R.id.do_accept_code).performClick();
        assertEquals("Please enter an invite code", ShadowToast.getTextOfLatestToast());
        ((EditText) act.findViewById(R.id.invite_code)).setText(typed.toLowerCase());
        ((Spinner) act.findViewById(R.id.invite_group)).setSelection(2);
        // The code was typed in lowercase and the spinner set to position 2, Team. The checks
        // below show that the code is accepted anyway and that the chosen group is used on the
        // addressee's side.
        act.findViewById(R.id.do_accept_code).performClick();
        waitFor("accepted", act::isFinishing);
        assertEquals("Invite accepted", ShadowToast.getTextOfLatestToast());
        assertTrue(member(bram, "Team", anna) && member(anna, "Familie", bram));
        assertEquals(2, AppDatabase.getInstance(context).inviteDao().getAll().get(0).status);

        Uri link = Uri.parse(linked.inviteLink);
        assertEquals("happywe://accept_invite_token/" + linked.token + "/Carla", link.toString());
        // ActMain receives the link as a VIEW intent. The loop drains every intent it started and
        // keeps the last one aimed at ActInviteToken.
        ActMain main = start(ActMain.class, new Intent(Intent.ACTION_VIEW, link));
        Intent fromLink = null;
        for (Intent i = shadowOf(main).getNextStartedActivity(); i != null; i = shadowOf(main).getNextStartedActivity()) {
            if (i.getComponent() != null && ActInviteToken.class.getName().equals(i.getComponent().getClassName())) fromLink = i;
        }
        act = start(ActInviteToken.class, fromLink);
        // When the screen is opened from a link, the code field is hidden and the name from the
        // link is shown.
        assertEquals(View.GONE, act.findViewById(R.id.invite_code).getVisibility());
        assertEquals("Carla", ((TextView) act.findViewById(R.id.name)).getText().toString());
        assertEquals("Accept the invite of", ((TextView) act.findViewById(R.id.header)).getText().toString());
        act.findViewById(R.id.do_accept_code).performClick();
        waitFor("accepted by link", act::isFinishing);
        // With no group picked on this screen, both sides end up in Vrienden.
        assertTrue(member(bram, "Vrienden", carla) && member(carla, "Vrienden", bram));
    }

    @Test
    public void closingTheInviteCodeScreenWhileSendingDropsTheRequestAndItsDialog() throws Exception {
        ApiLoginResponse anna = TestSupport.newUser("Anna");
        String code = gson.fromJson(http("POST", "invite_user", anna.token, "invite[group_id]", "" + group(anna, "Familie").id), ApiInvite.class).token;
        appUser("Bram");
        ActInviteToken act = start(ActInviteToken.class, null);
        ((EditText) act.findViewById(R.id.invite_code)).setText(code);
        act.findViewById(R.id.do_accept_code).performClick();
        // The dialog shown while the accept request is running.
        Dialog sending = ShadowDialog.getLatestDialog();
        // Taken off the list and destroyed now, so tearDown does not destroy it again.
        started.remove(started.size() - 1).pause().stop().destroy();
        assertFalse(sending.isShowing());
        // Gives the server time to answer. The waitFor with an always-true condition then idles
        // the main looper once, so any late callback gets its chance to run.
        Thread.sleep(300);
        waitFor("the answer handled", () -> true);
        // No toast at all shows that the answer to the dropped request was never displayed.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ helpers

    /** A new user logged in to the app, on an emptied local database. */
    private ApiLoginResponse appUser(String name) throws Exception {
        // Cleared before the login so that no groups or invites from an earlier test or user show
        // up.
        AppDatabase.getInstance(context).clearAllTables();
        return TestSupport.loggedIn(context, name);
    }

    private void login(ApiLoginResponse user) {
        AppDatabase.getInstance(context).clearAllTables();
        // Does what TestSupport.loggedIn does, but for a user who already exists.
        com.elvetec.happywe.utils.Utils.processLogin(new com.elvetec.happywe.AppPreferences(context), user);
        com.elvetec.happywe.backend.Backend.setToken(user.token);
    }

    private static AlertDialog latest() {
        // The newest dialog of any kind, cast to the AppCompat AlertDialog; a dialog of another
        // type fails the cast.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void confirm(AlertDialog dialog, int field, String text) {
        ((EditText) dialog.findViewById(field)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void joinTeam(ActGroupManagement act, String code) {
        shadowOf(act).clickMenuItem(R.id.action_add_group);
        // Item 1 of the add chooser is the team option. The code goes into the first EditText
        // found in the dialog's view tree.
        latest().getListView().performItemClick(null, 1, 1);
        AlertDialog join = latest();
        editText(join.getWindow().getDecorView()).setText(code);
        join.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles the looper so that a toast from a refusal made on the spot is in place when the
        // caller checks.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null if the tree has
     * none.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The row view the list shows at a position, after a full layout. */
    private static View row(ListView list, int position) {
        // Measured at 1080 by 6000 pixels so that every row of these short lists is laid out as a
        // child; a row beyond that height would come back null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        // Children are indexed from the first visible position, which stays 0 unless the list has
        // scrolled.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        // Reads the live adapter, so it follows reloads; every item must be a Group, or the cast
        // throws.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((Group) list.getAdapter().getItem(i)).name);
        return names;
    }

    private List<String> storedGroups() {
        List<String> names = new ArrayList<>();
        // What the local database holds, in the order getGroups returns it.
        for (Group g : Group.getGroups(context)) names.add(g.name);
        return names;
    }

    private List<String> serverGroups(ApiLoginResponse user) {
        try {
            List<String> names = new ArrayList<>();
            for (ApiGroup g : gson.fromJson(http("GET", "groups", user.token), ApiGroup[].class)) names.add(g.name);
            return names;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private ApiGroup group(ApiLoginResponse user, String name) throws Exception {
        // Returns the first group with exactly that name; if none exists, AssertionError fails the
        // test.
        for (ApiGroup g : gson.fromJson(http("GET", "groups", user.token), ApiGroup[].class)) if (g.name.equals(name)) return g;
        throw new AssertionError("no group " + name);
    }

    /** Whether other is in user's group of that name, on the server. */
    private boolean member(ApiLoginResponse user, String groupName, ApiLoginResponse other) throws Exception {
        // Walks the user's connection groups that have the given name; the other user counts as a
        // member if any connection there comes from them.
        for (ApiGroup g : gson.fromJson(http("GET", "connections", user.token), ApiConnectionsResponse.class).groups) {
            if (!g.name.equals(groupName)) continue;
            for (ApiConnection c : g.connections) if (c.fromUser.id == other.user.id) return true;
        }
        return false;
    }

    private ApiInvite invite(ApiLoginResponse from, String toEmail) throws Exception {
        return gson.fromJson(http("POST", "invite_user", from.token, "invite[email]", toEmail), ApiInvite.class);
    }

    private ApiInvite lastInvite(ApiLoginResponse user) throws Exception {
        // Index 0 of the server's list, which the tests treat as the newest invite.
        return gson.fromJson(http("GET", "invites", user.token), ApiInviteList.class).invites[0];
    }

    private static Intent nextStarted(Activity act) {
        Intent[] next = new Intent[1];
        // The one-slot array lets the lambda pass the intent out; each call pops the next queued
        // started intent.
        waitFor("started intent", () -> (next[0] = shadowOf(act).getNextStartedActivity()) != null);
        return next[0];
    }

    private static ListView page(ActInviteList act, int index) {
        InviteListFragmentAdapter pages = (InviteListFragmentAdapter) ((ViewPager) act.findViewById(R.id.pager)).getAdapter();
        // Reads the pager adapter's fragments directly, so the fragment's view must already exist,
        // or requireView throws.
        return pages.fragments[index].requireView().findViewById(android.R.id.list);
    }

    private static int position(ListView list, int inviteId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Invite) list.getAdapter().getItem(i)).inviteId == inviteId) return i;
        }
        // Returns -1 when the invite is not in the list, which the waits use to detect removal.
        return -1;
    }

    private static String rowText(ListView list, int inviteId, int view) {
        // Goes through row, so the list is laid out before the text is read; an id missing from
        // the list gives position -1 and no row.
        return ((TextView) row(list, position(list, inviteId)).findViewById(view)).getText().toString();
    }
}
