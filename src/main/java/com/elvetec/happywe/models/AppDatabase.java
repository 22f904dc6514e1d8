/*
 * Room database holding the app's eight entity tables, reached through one process-wide instance
 * that is built when first needed. getInstance builds it on first use, allowing destructive
 * fallback migration and queries on the main thread, records the application context, and returns
 * the same object until closeInstance drops it.
 */
package com.elvetec.happywe.models;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * At version 1 with destructive fallback, a later version bump without a matching migration wipes
 * the tables instead of migrating them.
 */
@Database(entities = {Connection.class, Reminder.class, EmailAddress.class, Message.class, Update.class,
        Group.class, Invite.class, Reaction.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    public abstract ConnectionDao connectionDao();
    public abstract ReminderDao reminderDao();
    public abstract EmailAddressDao emailAddressDao();
    public abstract MessageDao messageDao();
    public abstract UpdateDao updateDao();
    public abstract GroupDao groupDao();
    public abstract InviteDao inviteDao();
    public abstract ReactionDao reactionDao();

    // ----------------- SINGLETON FUNCTION FOR DATABASE ACCESS -------------------------
    private static AppDatabase instance;
    private static Context appContext;

    public static synchronized AppDatabase getInstance(Context context) {

        // Stored on every call, even when the instance already exists, so getContext returns the
        // context from the latest call.
        appContext = context.getApplicationContext();

        if (instance == null)
            instance = Room
                    .databaseBuilder(appContext, AppDatabase.class, "HappyWe.db")
                    .fallbackToDestructiveMigration()
                    .allowMainThreadQueries()
                    .build();
        return instance;
    }

    /**
     * Closes the database and drops the instance, so the next getInstance opens the file anew
     * (after a log out deleted it).
     */
    public static synchronized void closeInstance() {
        if (instance != null)
            instance.close();
        instance = null;
    }

    // Null until getInstance has been called at least once.
    public static Context getContext() {
        return appContext;
    }
}
