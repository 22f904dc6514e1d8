package com.elvetec.happywe.events;

import com.elvetec.happywe.models.Reaction;

/**
 * r is package-private. Code outside this package reads it through getReaction.
 */
public class EventTimelineRefreshed {
    Reaction r;

    public EventTimelineRefreshed(Reaction r){
        this.r = r;
    }

    public Reaction getReaction(){
        return r;
    }
}
