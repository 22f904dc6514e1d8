/*
 * Drives the mood-update screen, ActUpdate, through Robolectric against the backend that
 * TestSupport reaches, then reads the backend's JSON to check what was stored and who may see it.
 * Each test logs a user in and sometimes creates and connects a second user by invite. It then
 * opens the screen from an intent, clicks views and dialog items, and waits for a toast, a
 * finished screen or a started activity. Helpers build the activities, flip groups in the chooser
 * dialog, collect started intents and call the backend directly with a user's token.
 */
package com.elvetec.happywe.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvetec.happywe.TestSupport;
import com.elvetec.happywe.activities.ActHighlight;
import com.elvetec.happywe.activities.ActUpdate;
import com.elvetec.happywe.activities.ActUsersList;
import com.elvetec.happywe.backend.models.ApiLoginResponse;
import com.elvetec.happywe.models.AppDatabase;
import com.elvetec.happywe.models.Group;
import com.google.gson.JsonArray;
import com.karumi.dexter.DexterActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import nl.talvarix.happywe.R;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Image bytes written to disk whenever a test needs a real file: the picked image, the shared
     * image and the camera's output.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The same call also gives the backend's base URL, which the first test cuts from an image
        // URL before fetching it.
        TestSupport.backend();
        // The Room singleton outlives a test; reopen it in this test's data dir, so groups of
        // earlier users are not offered.
        AppDatabase.closeInstance();
    }

    @Test
    public void moodGoesToTwoChosenGroupsWithAnImageAndAPrivateOneStaysWithMe() throws Exception {
        ApiLoginResponse ann = TestSupport.loggedIn(app, "Ann");
        // Bob is only reached through his token in direct HTTP calls.
        ApiLoginResponse bob = TestSupport.newUser("Bob");
        List<Group> groups = Group.getGroups(app);
        // Puts Bob in Ann's first group, which is what lets him see her shared update later.
        connect(ann, groups.get(0).groupId, bob);

        ActUpdate act = openUpdate(new Intent(app, ActUpdate.class));
        act.findViewById(R.id.mood_4).performClick();
        act.findViewById(R.id.btn_select).performClick();
        assertTrue(act.findViewById(R.id.select_groups).isShown());
        // The second test shows that flipping items 0, 1 and 2 leaves no group chosen, so these
        // start ticked; flipping item 2 leaves groups 0 and 1, as the groupIds check below
        // expects.
        tickGroups(act, 2);

        act.findViewById(R.id.doAttachImage).performClick();
        // Item 1 of the attach dialog picks from storage with ACTION_GET_CONTENT; item 0, the
        // camera, is used in the last test.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Hands back the file written by imageFile() as the picker's result.
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(imageFile())));
        assertTrue(act.findViewById(R.id.chosen_image).isShown());

        ((EditText) act.findViewById(R.id.act_update_message)).setText("Sunny walk");
        act.findViewById(R.id.doSubmit).performClick();
        Intent highlight = nextStarted(ActHighlight.class);
        // Mood 4 is Ann's first update, so the streak handed to the highlight screen is 1.
        assertEquals(1, highlight.getIntExtra("numberOfDaysInStreak", 0));
        // Polls, because the screen may not have finished yet when the click returns.
        TestSupport.waitFor("screen closed", act::isFinishing);

        ActUpdate mine = openUpdate(new Intent(app, ActUpdate.class));
        mine.findViewById(R.id.mood_2).performClick();
        mine.findViewById(R.id.btn_myself).performClick();
        assertTrue(mine.findViewById(R.id.myself_explanation).isShown());
        mine.findViewById(R.id.doSubmit).performClick();
        TestSupport.waitFor("private update shared", () -> "Your update has been shared".equals(ShadowToast.getTextOfLatestToast()));

        // user_id limits the timeline to Ann's own updates, newest first, so index 0 is the
        // private one sent second.
        JsonArray own = updates("timeline?user_id=" + ann.user.id, ann);
        assertEquals(2, own.size());
        assertTrue(own.get(0).getAsJsonObject().get("isPrivate").getAsBoolean());
        JsonObject shared = own.get(1).getAsJsonObject();
        assertEquals(4, shared.get("score").getAsInt());
        assertEquals("Sunny walk", shared.get("message").getAsString());
        assertEquals("[" + groups.get(0).groupId + "," + groups.get(1).groupId + "]", shared.get("groupIds").toString());
        // Bob may fetch the image with his own token; the base URL is cut off because
        // TestSupport.http takes a path.
        assertFalse(TestSupport.http("GET", shared.get("imageUrl").getAsString().replace(TestSupport.backend(), ""), bob.token).isEmpty());

        JsonArray bobSees = updates("timeline", bob);
        // The private update is missing here even though Bob is in Ann's first group.
        assertEquals(1, bobSees.size());
        assertEquals(shared.get("id"), bobSees.get(0).getAsJsonObject().get("id"));
    }

    @Test
    public void withoutMoodOrGroupNothingIsSent() throws Exception {
        ApiLoginResponse cas = TestSupport.loggedIn(app, "Cas");
        ActUpdate act = openUpdate(new Intent(app, ActUpdate.class));

        act.findViewById(R.id.doSubmit).performClick();
        assertEquals("Please choose your mood", ShadowToast.getTextOfLatestToast());

        act.findViewById(R.id.mood_3).performClick();
        act.findViewById(R.id.btn_select).performClick();
        // Flipping all three ticked groups leaves none chosen.
        tickGroups(act, 0, 1, 2);
        act.findViewById(R.id.doSubmit).performClick();
        assertEquals("Please choose at least one group", ShadowToast.getTextOfLatestToast());
        // Unticked groups block "only me" too.
        act.findViewById(R.id.btn_myself).performClick();
        act.findViewById(R.id.doSubmit).performClick();
        assertEquals("Please choose at least one group", ShadowToast.getTextOfLatestToast());

        // No progress dialog, an open screen and an empty timeline together show that nothing was
        // posted.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(act.isFinishing());
        assertEquals(0, updates("timeline?user_id=" + cas.user.id, cas).size());
    }

    @Test
    public void sharedImageOpensTheUpdateWithItAttached() throws Exception {
        ApiLoginResponse dee = TestSupport.loggedIn(app, "Dee");
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile()));
        // The manifest must make ActUpdate the first match for an image ACTION_SEND, or sharing
        // from another app would not open it.
        assertEquals(ActUpdate.class.getName(),
                app.getPackageManager().queryIntentActivities(share, 0).get(0).activityInfo.name);

        // Keeps the share's action, type and stream, with ActUpdate set explicitly so Robolectric
        // can build it.
        ActUpdate act = openUpdate(new Intent(share).setClass(app, ActUpdate.class));
        assertTrue(act.findViewById(R.id.chosen_image).isShown());
        act.findViewById(R.id.mood_3).performClick();
        // No groups are chosen here; the default selection lets the post through.
        act.findViewById(R.id.doSubmit).performClick();
        TestSupport.waitFor("update shared", act::isFinishing);

        JsonArray own = updates("timeline?user_id=" + dee.user.id, dee);
        assertEquals(1, own.size());
        assertFalse(own.get(0).getAsJsonObject().get("imageUrl").isJsonNull());
    }

    @Test
    public void specialMessageAndUpdateRequestReachTheConnection() throws Exception {
        ApiLoginResponse eva = TestSupport.loggedIn(app, "Eva");
        ApiLoginResponse fay = TestSupport.newUser("Fay");
        connect(eva, Group.getGroups(app).get(0).groupId, fay);

        ActUsersList list = openUsersList();
        // Item 2 of the connection's menu opens a special message, here a hug, for that
        // connection.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertTrue(list.isFinishing());
        Intent special = nextStarted(ActUpdate.class);
        assertEquals(fay.user.id, special.getIntExtra(ActUpdate.EXTRA_USER_ID, 0));

        ActUpdate hug = openUpdate(special);
        assertEquals("Send a hug", hug.getSupportActionBar().getTitle().toString());
        // The mood choices are hidden for this kind of message.
        assertFalse(hug.findViewById(R.id.moods).isShown());
        ((EditText) hug.findViewById(R.id.act_update_message)).setText("Big one");
        hug.findViewById(R.id.doSubmit).performClick();
        TestSupport.waitFor("hug sent", () -> "Hug sent".equals(ShadowToast.getTextOfLatestToast()));

        JsonObject received = updates("timeline", fay).get(0).getAsJsonObject();
        assertEquals(3, received.get("type").getAsInt());
        assertEquals("Big one", received.get("message").getAsString());
        assertEquals(eva.user.id, received.getAsJsonObject("fromUser").get("id").getAsInt());
        assertEquals(fay.user.id, received.getAsJsonObject("toUser").get("id").getAsInt());

        openUsersList();
        // Item 4 asks the connection for an update after a confirmation dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ask Fay Test for an update?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("request sent", () -> "Fay Test has been asked for an update".equals(ShadowToast.getTextOfLatestToast()));
        // request_update lists the requests Fay received, so the backend is checked without the
        // app.
        JsonArray requests = JsonParser.parseString(TestSupport.http("GET", "request_update", fay.token)).getAsJsonArray();
        assertEquals(eva.user.id, requests.get(0).getAsJsonObject().getAsJsonObject("user").get("id").getAsInt());
    }

    @Test
    public void cameraPhotoIsAttachedOnceThePermissionIsGranted() throws Exception {
        TestSupport.loggedIn(app, "Gus");
        ActUpdate act = openUpdate(new Intent(app, ActUpdate.class));

        act.findViewById(R.id.doAttachImage).performClick();
        // Item 0 takes a photo; the camera permission is asked first through Dexter's own screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // Dexter asks the system from its own screen; the user allows the camera.
        DexterActivity asking = Robolectric.buildActivity(DexterActivity.class, nextStarted(DexterActivity.class)).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(asking).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        asking.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Runs the work the grant queued; after it, ActUpdate has started the camera.
        shadowOf(Looper.getMainLooper()).idle();

        Intent capture = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // EXTRA_OUTPUT tells the camera app where to save; the result below carries no data, so
        // the image can only come from that file.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera app writes the photo where it was asked to.
        Files.write(new File(app.getCacheDir(), output.getLastPathSegment()).toPath(), PNG);
        shadowOf(act).receiveResult(capture, Activity.RESULT_OK, null);

        assertTrue(act.findViewById(R.id.chosen_image).isShown());
    }

    private ActUpdate openUpdate(Intent intent) {
        // setup() takes the activity through create, start and resume, so its views are ready to
        // click.
        return Robolectric.buildActivity(ActUpdate.class, intent).setup().get();
    }

    /** Opens the connection chooser as home does, waits for the one connection and taps it. */
    private ActUsersList openUsersList() {
        ActUsersList list = Robolectric.buildActivity(ActUsersList.class, new Intent(app, ActUsersList.class)
                .putExtra(ActUsersList.EXTRA_REQUEST_SPECIAL_UPDATE, true)).setup().get();
        RecyclerView rows = list.findViewById(R.id.list);
        // Waits for exactly one row, the single connection each test sets up; with more rows it
        // would time out.
        TestSupport.waitFor("connections", () -> rows.getAdapter() != null && rows.getChildCount() == 1);
        rows.getChildAt(0).performClick();
        return list;
    }

    /** Flips the given items in the group spinner's dialog and confirms. */
    private static void tickGroups(ActUpdate act, int... items) {
        act.findViewById(R.id.select_groups).performClick();
        // Lays the list out: its rows set the items' ticks.
        shadowOf(Looper.getMainLooper()).idle();
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView lv = dialog.getListView();
        // Position and id are both the item index; each click toggles that group's tick.
        for (int i : items) lv.performItemClick(lv.getChildAt(i), i, i);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work queued by the confirm click run before the caller checks or submits.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted(Class<?> activity) {
        // Collected across polls, since each poll empties the queue.
        List<Intent> found = new ArrayList<>();
        TestSupport.waitFor(activity.getSimpleName() + " started", () -> {
            // Takes every started intent off the queue; those for other activities are dropped and
            // no later call can find them.
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) found.add(i);
            }
            return !found.isEmpty();
        });
        // The earliest match is returned; any later match from the same drain is lost.
        return found.get(0);
    }

    private File imageFile() throws Exception {
        // The same file in the app's files directory is overwritten on each call.
        File file = new File(app.getFilesDir(), "shared.png");
        Files.write(file.toPath(), PNG);
        return file;
    }

    private static void connect(ApiLoginResponse inviter, int groupId, ApiLoginResponse invitee) throws Exception {
        // The invite names the inviter's group the invitee joins; its returned token is the code
        // the invitee accepts.
        String token = JsonParser.parseString(TestSupport.http("POST", "invite_user", inviter.token,
                "invite[group_id]", String.valueOf(groupId))).getAsJsonObject().get("token").getAsString();
        TestSupport.http("POST", "accept_invite_token", invitee.token, "token", token);
    }

    private static JsonArray updates(String path, ApiLoginResponse as) throws Exception {
        // Without a page parameter only the first page of updates comes back.
        return JsonParser.parseString(TestSupport.http("GET", path, as.token)).getAsJsonObject().getAsJsonArray("updates");
    }
}
