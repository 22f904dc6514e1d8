/*
 * Converts Message.MessageType and Invite.InvitationDirection to and from their constant names for
 * Room columns, passing null through in both directions; valueOf throws on a stored string that
 * names no constant.
 */
package com.elvetec.happywe.models;

import androidx.room.TypeConverter;

public class Converters {
    @TypeConverter
    public static Message.MessageType fromString(String value) {
        return value == null ? null : Message.MessageType.valueOf(value);
    }

    @TypeConverter
    public static String fromMessageType(Message.MessageType value) {
        return value == null ? null : value.name();
    }

    @TypeConverter
    public static Invite.InvitationDirection fromDirectionString(String value) {
        return value == null ? null : Invite.InvitationDirection.valueOf(value);
    }

    @TypeConverter
    public static String fromDirection(Invite.InvitationDirection value) {
        return value == null ? null : value.name();
    }
}
