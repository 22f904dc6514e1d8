/*
 * Declares reminder access: getAll sorted by time of day, one lookup by server id, and insert,
 * update and delete.
 */
package com.elvetec.happywe.models;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface ReminderDao {
    @Query("SELECT * FROM reminders ORDER BY hour, minute")
    List<Reminder> getAll();

    /**
     * Looks up by server reminder id; returns null when no row matches.
     */
    @Query("SELECT * FROM reminders WHERE reminder_id = :reminderId LIMIT 1")
    Reminder getReminder(int reminderId);

    /**
     * No conflict strategy, so inserting an existing local id fails instead of replacing.
     */
    @Insert
    void insert(Reminder reminder);
    @Update
    void update(Reminder reminder);
    @Delete
    void delete(Reminder reminder);
}
