package com.elvetec.happywe.events;

import com.elvetec.happywe.models.Reaction;

/**
 * Event carrying one Reaction, assigned in the constructor but kept in a public, mutable field.
 */
public class EventReactionDeleted {
    public Reaction reaction;

    public EventReactionDeleted(Reaction reaction) {
        this.reaction = reaction;
    }
}
