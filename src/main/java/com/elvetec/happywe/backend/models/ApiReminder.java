/*
 * Reminder schedule made of a timezone, one int per weekday, and an hour and minute.
 */
package com.elvetec.happywe.backend.models;

public class ApiReminder {
    public int id;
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
}
