package com.elvetec.happywe.events;

import com.elvetec.happywe.models.Reaction;

/**
 * reaction is package-private. Code outside this package reads it through getReaction.
 */
public class EventTimelineRefreshed {
    Reaction reaction;

    public EventTimelineRefreshed(Reaction reaction){
        this.reaction = reaction;
    }

    public Reaction getReaction(){
        return reaction;
    }
}
