package com.elvetec.happywe.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.elvetec.happywe.backend.models.ApiReminder;

/**
 * A reminder: hour and minute in timezone, and one flag per weekday (1 on, 0 off). reminderId is
 * the server's id.
 */
@Entity(tableName = "reminders")
public class Reminder {
    @PrimaryKey(autoGenerate = true)
    public Long id;
    public int reminderId;
    public String timezone;
    public int monday;
    public int tuesday;
    public int wednesday;
    public int thursday;
    public int friday;
    public int saturday;
    public int sunday;
    public int hour;
    public int minute;

    public Reminder(){}

    public Reminder(ApiReminder reminder) {
        update(reminder);
    }

    /**
     * Copies every server field; the local id is kept.
     */
    public void update(ApiReminder reminder) {
        this.reminderId = reminder.id;
        this.timezone = reminder.timezone;
        this.monday = reminder.monday;
        this.tuesday = reminder.tuesday;
        this.wednesday = reminder.wednesday;
        this.thursday = reminder.thursday;
        this.friday = reminder.friday;
        this.saturday = reminder.saturday;
        this.sunday = reminder.sunday;
        this.hour = reminder.hour;
        this.minute = reminder.minute;
    }
}
