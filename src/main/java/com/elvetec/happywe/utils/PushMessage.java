/*
 * Builds and posts system notifications for the push types declared as constants here.
 * postNotification wraps the target intent in a PendingIntent and makes sure the channel exists on
 * Android 8 and later. It adds the happy or unhappy sound and vibration according to preferences,
 * then posts the notification using the type as its id.
 */
package com.elvetec.happywe.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.elvetec.happywe.AppPreferences;

import nl.talvarix.happywe.R;

public class PushMessage {
	private static final String TAG = "PushMessage";
	public static final String CHANNEL = "channel_happy_we";
	
	/**
	 * These values are the payload's numeric "type". They are also used as notification ids and
	 * PendingIntent request codes, so each must stay distinct.
	 */
	public static final int TYPE_DEFAULT                          = 0;
	public static final int TYPE_INVITE_RECEIVED                  = 1;
	public static final int TYPE_OUTSTANDING_INVITE_ACCEPTED      = 2;
	public static final int TYPE_NEW_UPDATE_FROM_CONNECTION       = 3;
	public static final int TYPE_REACTION_RECEIVED                = 4;
	public static final int TYPE_REQUEST_UPDATE                   = 5;
	public static final int TYPE_INVITE_DELETED                   = 6;
	public static final int TYPE_NEW_GROUP                        = 7;
	public static final int TYPE_NEW_SPECIAL_UPDATE               = 8;
	public static final int TYPE_REMINDER                         = 9;
	public static final int TYPE_DAILY_QUOTE                      = 10;
	public static final int TYPE_TRAINING_ITEM                    = 11;
	public static final int TYPE_CAFE_REMINDER                    = 12;
	public static final int TYPE_CAFE_DISABLED                    = 13;
    public static final int TYPE_CAFE_24H_NOTICE                  = 14;

	public enum Sound { None, Happy, Unhappy; }
	
	/**
	 * Same as the full overload, without forced vibration.
	 */
	public static void postNotification(Context context, int id, Sound soundToPlay, Intent i, String title, String text) {
		postNotification(context, id, soundToPlay, i, title, text, false);
	}

	public static void postNotification(Context context, int id, Sound soundToPlay, Intent i, String title, String text, boolean force_vibrate) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification id is the request code, so notifications of other types keep their own
		// PendingIntent and extras; FLAG_UPDATE_CURRENT gives a newer one of the same type the
		// newest extras. FLAG_IMMUTABLE is mandatory from Android 12.
		PendingIntent pi = PendingIntent.getActivity(context, id, i, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
		Notification n;
		NotificationCompat.Builder nb =
			new NotificationCompat.Builder(context, CHANNEL)
				.setSmallIcon(R.drawable.ic_stat_notify_default)
				.setContentTitle(title)
				.setContentText(text);
		// Creating a channel that already exists leaves the user's settings for it unchanged, so
		// doing it on every post is allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL, "Peddy notifications channel.", NotificationManager.IMPORTANCE_DEFAULT);
			nm.createNotificationChannel(channel);
		}
		// Sound requires the push-sound preference, and Sound.None adds none. From Android 8 on,
		// the channel's sound settings take precedence over setSound.
		if (new AppPreferences(context).enablePushSound().get()) {
			if (soundToPlay == Sound.Happy) {
				nb.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.sakuhachi));
			}
			else if (soundToPlay == Sound.Unhappy) {
				nb.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.sakuhachi3));
			}
		}
		// Vibrates when a sound was requested and allowed, or when the caller forces it. The
		// pattern has zero-length pauses, so the 50, 50 and 200 ms pulses run back to back.
		if ((soundToPlay != Sound.None && new AppPreferences(context).enablePushSound().get()) || force_vibrate) {
			nb.setVibrate(new long[]{0, 50, 0, 50, 0, 200});
		}
			
		nb.setContentIntent(pi);
		// Tapping the notification removes it.
		nb.setAutoCancel(true);

		n = nb.build();

		try {
			// Any exception from notify is logged and swallowed, so the caller carries on.
			nm.notify(id, n);
		} catch (Exception e) {
			Log.d(TAG, "Exception while sending notification");
		}
	}
	
	
}
