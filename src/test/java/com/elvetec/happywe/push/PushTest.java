/*
 * Feeds FCM data messages straight into FcmMessagingService.onMessageReceived and checks what each
 * one leaves behind. That means the notification posted under an id equal to the message type, the
 * screen its tap opens with its extras, and the rows written to the app database. Real server
 * calls through TestSupport.http first create the invites, connections, updates and reactions, so
 * each payload is JSON the server itself returned. A third test covers onNewToken, which registers
 * a device token with the server only while a session is stored.
 */
package com.elvetec.happywe.push;

import static com.elvetec.happywe.TestSupport.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.elvetec.happywe.AppPreferences;
import com.elvetec.happywe.TestSupport;
import com.elvetec.happywe.activities.ActInviteList;
import com.elvetec.happywe.activities.ActLoginRegister;
import com.elvetec.happywe.activities.ActMain;
import com.elvetec.happywe.activities.ActTimeline;
import com.elvetec.happywe.backend.models.ApiLoginResponse;
import com.elvetec.happywe.backend.models.ApiPosiTip;
import com.elvetec.happywe.models.ApiQuote;
import com.elvetec.happywe.models.AppDatabase;
import com.elvetec.happywe.models.Connection;
import com.elvetec.happywe.models.Group;
import com.elvetec.happywe.services.FcmMessagingService;
import com.elvetec.happywe.utils.PushMessage;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import nl.talvarix.happywe.R;

/** Job 31: the push service's part is played as Android plays it; data as the server sends it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Context context;
    private FcmMessagingService service;

    @Before
    public void setUp() {
        TestSupport.backend();
        context = RuntimeEnvironment.getApplication();
        // Built through Robolectric's service controller so onCreate runs as on a device before
        // any message or token arrives.
        service = Robolectric.buildService(FcmMessagingService.class).create().get();
    }

    /** The refreshes that the messages started answer within the test that sent them. */
    @After
    public void tearDown() throws Exception {
        TestSupport.settle();
    }

    /**
     * Arguments are read as key, value pairs in order; an odd count throws
     * ArrayIndexOutOfBoundsException at the last key. The sender string only fills the builder's
     * required address.
     */
    private void receive(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) message.addData(data[i], data[i + 1]);
        service.onMessageReceived(message.build());
    }

    /**
     * Looks up the notification the shadowed NotificationManager holds for this id, or null when
     * none has been posted; a later post under the same id replaces what an earlier check saw.
     */
    private Notification notification(int id) {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Checks the notification's title and text and returns the intent its tap starts. */
    private Intent shown(int id, String title, String text, Class<?> screen) {
        Notification n = notification(id);
        assertNotNull("notification " + id, n);
        // String.valueOf turns a missing extra into the text "null", so an absent title fails as a
        // mismatch rather than as a NullPointerException.
        assertEquals(title, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(text, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The saved intent is what the notification's PendingIntent would launch, so its component
        // and extras can be checked without a tap.
        Intent opened = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), opened.getComponent().getClassName());
        return opened;
    }

    private static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    @Test
    public void messagesFromAConnectionStoreWhatTheyCarry() throws Exception {
        ApiLoginResponse ann = TestSupport.loggedIn(context, "Ann");
        ApiLoginResponse bob = TestSupport.newUser("Bob");
        int annGroup = ann.groups[0].id, bobGroup = bob.groups[0].id;
        AppDatabase db = AppDatabase.getInstance(context);

        // Bob invites Ann by her email; the invite id from the server's reply is the one the push
        // message must carry and the notification must hand to the invite list.
        int inviteId = json(http("POST", "invite_user", bob.token, "invite[email]", ann.user.email)).get("id").getAsInt();
        receive("type", "1", "invite_id", "" + inviteId, "status", "1", "from_firstname", "Bob", "from_lastname", "Test",
                "from_email", bob.user.email, "title", "New invite", "body", "Bob Test invites you");
        assertEquals(inviteId, shown(1, "New invite", "Bob Test invites you", ActInviteList.class).getIntExtra("invite_id", 0));
        // Storing happens apart from the call that received the message, so the test polls the
        // database instead of reading it once.
        TestSupport.waitFor("the invite stored", () -> db.inviteDao().getIncomingOpenInvites().stream().anyMatch(i -> i.inviteId == inviteId));

        // Ann makes a token invite for her group and Bob accepts it into his own, so the server
        // now holds a connection whose JSON, the first entry of Ann's connections to Bob, becomes
        // the type 2 payload.
        String code = json(http("POST", "invite_user", ann.token, "invite[group_id]", "" + annGroup)).get("token").getAsString();
        http("POST", "accept_invite_token", bob.token, "token", code, "group_id", "" + bobGroup);
        receive("type", "2", "json", JsonParser.parseString(http("GET", "connections/user/" + bob.user.id, ann.token)).getAsJsonArray().get(0).toString());
        shown(2, "Invite accepted", "Bob accepted your invite", ActLoginRegister.class);
        List<Connection> bobs = Connection.getConnectionsByUserId(bob.user.id);
        assertEquals(1, bobs.size());
        // The stored connection carries Ann's group, which shows the payload's group field was
        // kept.
        assertEquals(annGroup, bobs.get(0).groupId);

        http("POST", "update", bob.token, "update[score]", "5", "update[message]", "Sunny day", "update[group_ids]", "" + bobGroup);
        JsonObject update = json(http("GET", "timeline?user_id=" + bob.user.id, ann.token)).getAsJsonArray("updates").get(0).getAsJsonObject();
        receive("type", "3", "json", update.toString());
        shown(3, "Happy alarm", "Bob has a happy moment", ActLoginRegister.class);
        // With the user object removed from the payload, the second message still yields the same
        // title and text under the same id 3.
        update.remove("user");
        receive("type", "3", "json", update.toString());
        shown(3, "Happy alarm", "Bob has a happy moment", ActLoginRegister.class);
        assertEquals(PushMessage.CHANNEL, notification(3).getChannelId());
        assertNotNull(((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(PushMessage.CHANNEL));
        assertEquals("Sunny day", db.updateDao().getUpdate(update.get("id").getAsInt()).message);
        assertTrue(Connection.getConnectionsByUserId(bob.user.id).get(0).hasNewUpdates);
        // The unhappy-sound preference is switched on before a score 1 update arrives; that
        // update's notification carries the unhappy title and text.
        new AppPreferences(context).edit().enableUnHappySound().put(true).apply();
        http("POST", "update", bob.token, "update[score]", "1", "update[group_ids]", "" + bobGroup);
        receive("type", "3", "json", json(http("GET", "timeline?user_id=" + bob.user.id, ann.token)).getAsJsonArray("updates").get(0).toString());
        shown(3, "Unhappy alarm", "Bob has an unhappy moment", ActLoginRegister.class);

        int annUpdate = json(http("POST", "update", ann.token, "update[score]", "4", "update[group_ids]", "" + annGroup)).get("id").getAsInt();
        // The react call's response body is passed unchanged as the type 4 payload, alongside the
        // id of Ann's update it belongs to.
        receive("type", "4", "update_id", "" + annUpdate, "json", http("POST", "react", bob.token, "update_id", "" + annUpdate, "message", "Well done"));
        shown(4, "Bob has reacted", "Well done", ActMain.class);
        // Raw SQL against the reactions table confirms the reaction's message was written under
        // Ann's update id.
        try (Cursor c = db.query("SELECT message FROM reactions WHERE update_id = ?", new Object[]{annUpdate})) {
            assertTrue(c.moveToFirst());
            assertEquals("Well done", c.getString(0));
        }

        http("POST", "request_update", bob.token, "user_id", "" + ann.user.id);
        receive("type", "5", "json", http("GET", "user", bob.token));
        shown(5, "Request for a happy update", "Bob asks for your happy update", ActLoginRegister.class);

        http("POST", "update", bob.token, "update[type]", "3", "update[recipient_id]", "" + ann.user.id);
        // A type 8 message carries only the group, the sender's first name and an update type; the
        // expected title and text are the third entries of the two string arrays, the text
        // formatted with "Bob".
        receive("type", "8", "group_id", "" + annGroup, "sender_firstname", "Bob", "update_type", "3");
        Intent timeline = shown(8, context.getResources().getStringArray(R.array.special_update_types)[2],
                String.format(context.getResources().getStringArray(R.array.special_update_texts)[2], "Bob"), ActTimeline.class);
        assertEquals(ann.user.id, timeline.getIntExtra("userId", 0));
        assertEquals(annGroup, timeline.getIntExtra("groupId", 0));
        // Besides opening the timeline for Ann in that group, the message marks the locally stored
        // group as having new messages.
        assertTrue(Group.getGroup(context, annGroup).hasNewMessages);
        receive("type", "8", "group_id", "" + annGroup, "sender_firstname", "Bob", "update_type", "5");
        shown(8, "Request an update", "Bob asks you for an update", ActTimeline.class);
    }

    @Test
    public void noticesOpenTheirScreens() throws Exception {
        ApiLoginResponse cleo = TestSupport.loggedIn(context, "Cleo");

        // The group is created on the server before a type 7 message with no data arrives, so the
        // name shown has to be fetched; the poll waits for that fetch to end in a notification.
        int choir = json(http("POST", "groups", cleo.token, "name", "Choir")).get("id").getAsInt();
        receive("type", "7");
        TestSupport.waitFor("the new group's notification", () -> notification(7) != null);
        shown(7, "New group", "You now have the group Choir", ActMain.class);
        assertEquals("Choir", Group.getGroup(context, choir).name);

        receive("type", "9");
        // The reminder opens main with a flag set that asks it to start the update screen.
        assertTrue(shown(9, "Reminder", "How are you today? Share your mood", ActMain.class).getBooleanExtra("launch_update_activity", false));

        JsonObject quote = JsonParser.parseString(http("GET", "timeline/quotes?page=1", cleo.token)).getAsJsonArray().get(0).getAsJsonObject();
        receive("type", "10", "json", quote.toString());
        ApiQuote shownQuote = (ApiQuote) shown(10, "Daily quote", "Your quote of the day is here", ActMain.class).getSerializableExtra("quote");
        assertEquals(quote.get("id").getAsInt(), shownQuote.id);
        // The quote's English message sits three objects deep in the server JSON, under quote,
        // quote and en, and must match what the ApiQuote extra returns.
        assertEquals(quote.getAsJsonObject("quote").getAsJsonObject("quote").getAsJsonObject("en").get("message").getAsString(), shownQuote.getQuote().message);

        JsonObject tip = JsonParser.parseString(http("GET", "timeline/trainer", cleo.token)).getAsJsonArray().get(0).getAsJsonObject();
        // The tip is wrapped under a training_item key before sending, and the ApiPosiTip extra
        // must carry the same id.
        receive("type", "11", "json", "{\"training_item\":" + tip + "}");
        ApiPosiTip shownTip = (ApiPosiTip) shown(11, "Daily trainer", "Your tip of the day is here", ActMain.class).getSerializableExtra("tip");
        assertEquals(tip.get("id").getAsInt(), shownTip.id);

        String[] cafe = {"The One Good Thing cafe is waiting for your good thing", "The One Good Thing cafe has been turned off",
                "The One Good Thing cafe closes in 24 hours"};
        // Types 12, 13 and 14 post under ids 12 to 14 with the app name as title and the matching
        // text from the array, each opening the login screen.
        for (int i = 0; i < cafe.length; i++) {
            receive("type", "" + (12 + i));
            shown(12 + i, "HappyWe", cafe[i], ActLoginRegister.class);
        }

        // A message with no type at all posts under id 0 with a generic title and text.
        receive("from_firstname", "Bob");
        shown(0, "HappyWe", "Notification", ActLoginRegister.class);
        // The quote and the tip, which open the same screen, left the reminder its own extras.
        Intent reminder = shadowOf(notification(9).contentIntent).getSavedIntent();
        assertTrue(reminder.getBooleanExtra("launch_update_activity", false));
        assertNull(reminder.getSerializableExtra("quote"));
    }

    @Test
    public void newTokenIsRegisteredOnlyWhileLoggedIn() throws Exception {
        ApiLoginResponse dora = TestSupport.loggedIn(context, "Dora");
        AppPreferences preferences = new AppPreferences(context);
        // While logged in, a new token is both saved in preferences and registered, so the
        // server's register_device list holds exactly that token.
        service.onNewToken("token-dora-1");
        TestSupport.waitFor("the token stored", () -> "token-dora-1".equals(preferences.fcmToken().get()));
        assertEquals("[\"token-dora-1\"]", http("GET", "register_device", dora.token));

        preferences.clear();
        service.onNewToken("token-dora-2");
        // There is no event to wait for when nothing should happen, so the test sleeps and then
        // waits on a condition that is already true before checking that the server list is
        // unchanged and no token was saved.
        Thread.sleep(300);
        TestSupport.waitFor("nothing", () -> true);
        assertEquals("[\"token-dora-1\"]", http("GET", "register_device", dora.token));
        assertNull(preferences.fcmToken().get());
    }
}
