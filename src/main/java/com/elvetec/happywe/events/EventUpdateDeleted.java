package com.elvetec.happywe.events;

import com.elvetec.happywe.models.Update;

/**
 * Event carrying one Update, assigned in the constructor and kept in a public, mutable field.
 */
public class EventUpdateDeleted {
    public Update update;

    public EventUpdateDeleted(Update update) {
        this.update = update;
    }
}
