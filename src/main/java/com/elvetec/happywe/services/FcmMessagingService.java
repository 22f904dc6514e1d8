/*
 * Handles Firebase Cloud Messaging callbacks. On a new token it registers the device with the
 * backend, but only when a user is logged in, and stores the token in preferences only after the
 * backend accepts it. On a message it reads the data payload's numeric "type" and maps it to one
 * of the PushMessage kinds. For each kind, buildNotification may update local models, post
 * EventBus refresh events and choose an activity intent, title, text, sound and vibration. When an
 * intent was chosen, PushMessage.postNotification shows it and a connections refresh follows;
 * otherwise nothing is shown.
 */
package com.elvetec.happywe.services;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.elvetec.happywe.AppPreferences;
import com.elvetec.happywe.RefreshHelper;
import com.elvetec.happywe.activities.ActInviteList;
import com.elvetec.happywe.activities.ActLoginRegister;
import com.elvetec.happywe.activities.ActMain;
import com.elvetec.happywe.activities.ActTimeline;
import com.elvetec.happywe.backend.Backend;
import com.elvetec.happywe.backend.models.ApiConnection;
import com.elvetec.happywe.backend.models.ApiPosiTip;
import com.elvetec.happywe.backend.models.ApiReaction;
import com.elvetec.happywe.backend.models.ApiRegisterDeviceResponse;
import com.elvetec.happywe.backend.models.ApiUpdate;
import com.elvetec.happywe.backend.models.ApiUser;
import com.elvetec.happywe.events.EventConnectionsRefreshed;
import com.elvetec.happywe.events.EventTimelineRefreshed;
import com.elvetec.happywe.models.ApiQuote;
import com.elvetec.happywe.models.Connection;
import com.elvetec.happywe.models.Group;
import com.elvetec.happywe.models.Reaction;
import com.elvetec.happywe.models.Update;
import com.elvetec.happywe.utils.PushMessage;
import com.elvetec.happywe.utils.Utils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Map;

import nl.talvarix.happywe.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FcmMessagingService extends FirebaseMessagingService {

    private final String TAG = "FcmMessagingService";

    /**
     * Does nothing when no user is logged in, so a token that arrives before login is neither
     * registered nor stored by this method.
     */
    public void onNewToken(final String token) {
        Context context = getApplicationContext();
        Utils utils = new Utils(context);
        if (!utils.isLoggedIn())
            return;

        // The token is written to preferences only in success; a failed registration leaves the
        // previously stored token in place and is not retried here.
        Backend.getInstance(getApplicationContext()).registerDevice(token, "F", new Callback<ApiRegisterDeviceResponse>() {

            @Override
            public void success(ApiRegisterDeviceResponse apiRegisterDeviceResponse, Response response) {
                new AppPreferences(getApplicationContext()).edit().fcmToken().put(token).apply();
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // An empty data map still produces a notification, because a missing "type" falls back to
        // TYPE_DEFAULT below.
        if (remoteMessage.getData() != null) {
            buildNotification(remoteMessage.getData());
        }
    }

    /**
     * Decodes one data payload. The type falls back to TYPE_DEFAULT when absent or not a number,
     * and title and body get fixed fallbacks; the switch then may persist data and pick an intent.
     * An intent still null after the switch means no notification and no final refresh.
     */
    private void buildNotification(Map<String, String> data)
    {

        Context context = getApplicationContext();
        AppPreferences appPreferences = new AppPreferences(getApplicationContext());
        Intent intent = null;
        int type = PushMessage.TYPE_DEFAULT;
        String typeStr = data.get("type");
        if (typeStr != null) {
            try {
                type = Integer.parseInt(typeStr);
            } catch (NumberFormatException e) {
                // Unparsable types fall back to the default notification
            }
        }

        String title = data.get("title");
        String text = data.get("body");
        PushMessage.Sound soundToPlay = PushMessage.Sound.None;
        // Missing or empty title and body get fixed strings; most branches below overwrite them
        // with localized text anyway.
        if (TextUtils.isEmpty(title))
            title = "HappyWe";
        if (TextUtils.isEmpty(text))
            text = "Notification";
        boolean vibrate = false;

        switch(type) {
        // Needs both invite_id and status, each parsed as an integer; if either key is missing,
        // the method returns with no notification and no invite refresh.
        case PushMessage.TYPE_INVITE_RECEIVED:
            intent = new Intent(context, ActInviteList.class);
            // CLEAR_TOP together with SINGLE_TOP reuses an existing ActInviteList, dropping
            // activities above it, so that instance receives these extras through onNewIntent
            // instead of a second copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            String idStr = data.get("invite_id");
            String statusStr = data.get("status");
            if (idStr != null && statusStr != null) {
                intent.putExtra(ActInviteList.EXTRA_INVITE_ID, Integer.parseInt(idStr));
                intent.putExtra(ActInviteList.EXTRA_FROM_FIRSTNAME, data.get("from_firstname"));
                intent.putExtra(ActInviteList.EXTRA_FROM_LASTNAME, data.get("from_lastname"));
                intent.putExtra(ActInviteList.EXTRA_FROM_EMAIL, data.get("from_email"));
                intent.putExtra(ActInviteList.EXTRA_STATUS, Integer.parseInt(statusStr));
                RefreshHelper.refreshInvites(context);
            } else {
                return;
            }
            break;
        case PushMessage.TYPE_OUTSTANDING_INVITE_ACCEPTED:
            {
                // The payload's "json" is an ApiConnection. Its toGroup id selects the local
                // Group, and the pair is turned into a Connection that is saved. With empty json
                // the intent stays null, so nothing is shown.
                String json = data.get("json");
                if (!TextUtils.isEmpty(json)) {
                    ApiConnection conn = new Gson().fromJson(json, ApiConnection.class);
                    Group g = Group.getGroup(context, conn.toGroup.id);
                    Connection c = Connection.getConnection(conn, g);
                    // No Connection could be built for this payload, so the method returns before
                    // saving or notifying.
                    if (c == null)
                        return;
                    c.save();
                    intent = new Intent(this, ActLoginRegister.class);
                    title = context.getString(R.string.invite_accepted);
                    text = String.format(context.getString(R.string.invite_accepted_by), conn.fromUser.firstName);
                    // Posted after the save, so subscribers that re-read connections see the new
                    // one.
                    EventBus.getDefault().post(new EventConnectionsRefreshed());
                }
            }
            break;
        case PushMessage.TYPE_NEW_UPDATE_FROM_CONNECTION:
            // Runs before the payload is checked, so even an empty json triggers a refresh,
            // although no notification follows.
            RefreshHelper.refreshConnections(context);
            {
                String json = data.get("json");
                if (!TextUtils.isEmpty(json)) {
                    ApiUpdate u = new Gson().fromJson(json, ApiUpdate.class);
                    if (u != null) {
                        // The update is saved once keyed by u.user.id and again keyed by
                        // u.fromUser.id, whenever each is present; a payload with both sides
                        // therefore yields two saves.
                        if (u.user != null)
                            new Update(u.user.id, u).save(); // Update apiUpdate in local db
                        if (u.fromUser != null)
                            new Update(u.fromUser.id, u).save();

                        // Score 4 or more gives a happy alert. Score 2 or less alerts only if the
                        // unhappy-sound preference is on. Score 3, or a low score with that
                        // preference off, stores the data without showing anything.
                        // Named after the user, or the sender when the payload has only that side.
                        ApiUser poster = u.user != null ? u.user : u.fromUser;
                        if (u.score >= 4) {
                            intent = new Intent(this, ActLoginRegister.class);
                            title = context.getString(R.string.happyalarm);
                            text = String.format(context.getString(R.string._has_a_happymoment), poster.firstName);
                            soundToPlay = PushMessage.Sound.Happy;
                        }
                        else if (u.score <= 2 && appPreferences.enableUnHappySound().get()) {
                            intent = new Intent(this, ActLoginRegister.class);
                            title = context.getString(R.string.unhappyalarm);
                            text = String.format(context.getString(R.string._has_a_unhappymoment), poster.firstName);
                            soundToPlay = PushMessage.Sound.Unhappy;
                        }
                        if (u.user != null) {
                            // Set flag to trigger red dot next to connection.
                            List<Connection> connections = Connection.getConnectionsByUserId(u.user.id);
                            // Every connection returned for that user id is flagged and saved.
                            // This happens for any score, including a score of 3, which shows no
                            // notification.
                            for (Connection c : connections) {
                                if (c != null) {
                                    c.hasNewUpdates = true;
                                    c.save();
                                }
                            }
                        }
                    }
                }
            }
            break;

        case PushMessage.TYPE_REACTION_RECEIVED:
            // The preference is set before update_id is checked, so it stays true even when the
            // method returns below without storing a reaction.
            appPreferences.hasReactions().put(true);
            ApiReaction rea = new Gson().fromJson(data.get("json"), ApiReaction.class);
            String updateIdStr = data.get("update_id");
            if (updateIdStr == null)
                return;
            int updateId = Integer.parseInt(updateIdStr);
            // The reaction is tied to the update given by the separate update_id key, not by a
            // field of the JSON. The author name is first and last name joined by one space.
            Reaction r = new Reaction(rea.id, updateId, rea.user.firstName + " " + rea.user.lastName, rea.message, rea.timestamp);
            r.save();
            // Timeline subscribers receive the new Reaction itself, while connection subscribers
            // get only a refresh signal.
            EventBus.getDefault().post(new EventTimelineRefreshed(r));
            EventBus.getDefault().post(new EventConnectionsRefreshed());
            intent = new Intent(this, ActMain.class);
            title = String.format(context.getString(R.string._has_reacted), rea.user.firstName);
            text = rea.message;
            break;

        case PushMessage.TYPE_REQUEST_UPDATE:
            // Here the json is the requesting ApiUser; only its first name is used, for the text.
            ApiUser user = new Gson().fromJson(data.get("json"), ApiUser.class);
            intent = new Intent(this, ActLoginRegister.class);
            title = context.getString(R.string.request_happyupdate);
            text = String.format(context.getString(R.string._requests_a_happyupdate), user.firstName);
            break;

        case PushMessage.TYPE_NEW_GROUP:
            // Only refreshes connections. The intent stays null, so the method returns at the end
            // with no notification and without the final refresh.
            RefreshHelper.refreshConnections(context);
            break;

        case PushMessage.TYPE_NEW_SPECIAL_UPDATE:
        {
            Log.d(TAG, "Got a special update!");
            String groupIdStr = data.get("group_id");
            if (groupIdStr == null)
                return;
            int groupId = Integer.parseInt(groupIdStr);

            //TODO: Should we update connections here?
            Integer userId = appPreferences.userId().get();
            String userName = appPreferences.name().get();
            // The timeline intent carries the local user's id and name from preferences, plus the
            // group id from the payload.
            intent = new Intent(this, ActTimeline.class)
                    .putExtra(ActTimeline.EXTRA_USER_ID, userId)
                    .putExtra(ActTimeline.EXTRA_USER_NAME, userName)
                    .putExtra(ActTimeline.EXTRA_GROUP_ID, groupId);

            String senderFirstName = data.get("sender_firstname");
            String updateTypeStr = data.get("update_type");
            if (updateTypeStr == null)
                return;
            // update_type is 1-based in the payload, so subtracting one gives the index into both
            // string arrays. For example, update_type 3 gives index 2, which selects the third
            // title and the third template. Values past the end keep the fallback title and text.
            int updateType = Integer.parseInt(updateTypeStr) - 1;

            String updateTypes[] = context.getResources().getStringArray(R.array.special_update_types);
            if (updateType < updateTypes.length) {
                title = updateTypes[updateType];

                String[] templates = context.getResources().getStringArray(R.array.special_update_texts);
                // templates is indexed with a value bounds-checked only against updateTypes, so
                // the two arrays must stay the same length.
                String template = templates[updateType];
                text = String.format(template, senderFirstName);
            }

            // Set flag to trigger red dot next to connection.
            Group g = Group.getGroup(context, groupId);
            // A group that is not stored locally ends here, after the intent and text were built,
            // so no notification is shown.
            if (g == null)
                return;
            g.hasNewMessages = true;
            g.save();

            EventBus.getDefault().post(new EventConnectionsRefreshed());

        }
            break;

        case PushMessage.TYPE_REMINDER:
            Log.d(TAG, "Got a reminder");
            intent = new Intent(this, ActMain.class);
            intent.putExtra(ActMain.EXTRA_LAUNCH_UPDATE_ACTIVITY, true);

            title = getApplicationContext().getString(R.string.notification_reminder_title);
            text = getApplicationContext().getString(R.string.notification_reminder_message);
            // This is the only branch that forces vibration, so the reminder vibrates even though
            // its sound stays None.
            vibrate = true;

            break;

        // The three cafe messages differ only in their body string; each one uses the app name as
        // its title and opens ActLoginRegister.
        case PushMessage.TYPE_CAFE_REMINDER:
            Log.d(TAG, "Got a cafe reminder");
            intent = new Intent(this, ActLoginRegister.class);

            title = getApplicationContext().getString(R.string.app_name);
            text = getApplicationContext().getString(R.string.notification_cafe_reminder_message);
            break;

        case PushMessage.TYPE_CAFE_DISABLED:
            Log.d(TAG, "Got a cafe disabled notification");
            intent = new Intent(this, ActLoginRegister.class);

            title = getApplicationContext().getString(R.string.app_name);
            text = getApplicationContext().getString(R.string.notification_cafe_disabled_message);
            break;

        case PushMessage.TYPE_CAFE_24H_NOTICE:
            intent = new Intent(this, ActLoginRegister.class);

            title = getApplicationContext().getString(R.string.app_name);
            text = getApplicationContext().getString(R.string.notification_cafe_24h_notice);
            break;

        case PushMessage.TYPE_DAILY_QUOTE: {
            ApiQuote quote = new Gson().fromJson(data.get("json"), ApiQuote.class);
            // putExtra accepts an object only as Serializable or Parcelable, so ApiQuote must
            // remain one of those for this line to compile.
            intent = new Intent(this, ActMain.class).putExtra(ActMain.EXTRA_QUOTE, quote);

            title = getApplicationContext().getString(R.string.daily_quote_title);
            text = getApplicationContext().getString(R.string.daily_quote_text);
        }
        break;

        case PushMessage.TYPE_TRAINING_ITEM: {
            ApiPosiTip.PosiTipWrapper wrapper = new Gson().fromJson(data.get("json"), ApiPosiTip.PosiTipWrapper.class);
            // The payload wraps the tip, and only its trainingItem is passed to ActMain.
            intent = new Intent(this, ActMain.class).putExtra(ActMain.EXTRA_TIP, wrapper.trainingItem);

            title = getApplicationContext().getString(R.string.daily_trainer_title);
            text = getApplicationContext().getString(R.string.daily_trainer_text);
        }
        break;

        // Unhandled types, including TYPE_INVITE_DELETED, which has no case, and unparsable ones
        // land here. They open ActLoginRegister with the payload's title and body, or with the
        // fixed fallbacks.
        case PushMessage.TYPE_DEFAULT:
        default:
            intent = new Intent(this, ActLoginRegister.class);
            break;
        }
        // Branches that chose no intent end here. These are new group, a neutral update score, and
        // empty json.
        if (intent == null)
            return;
        // The type doubles as the notification id, so a newer message of the same type replaces
        // the earlier one in the shade.
        PushMessage.postNotification(context, type, soundToPlay, intent, title, text, vibrate);

        // This refresh comes on top of any refresh the branch already started.
        RefreshHelper.refreshConnections(context);
    }
}
