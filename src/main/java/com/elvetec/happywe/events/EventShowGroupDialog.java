package com.elvetec.happywe.events;

import com.elvetec.happywe.models.Group;

/**
 * Event that pairs a Group with a Type of Edit or Delete; both are public fields assigned in the
 * constructor.
 */
public class EventShowGroupDialog {
    public enum Type {
        Edit,
        Delete
    }

    public Type type;
    public Group group;

    public EventShowGroupDialog(Type type, Group group) {
        this.type = type;
        this.group = group;
    }
}
