package com.elvetec.happywe.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import nl.talvarix.happywe.R;

/**
 * An entry of the messages list: a main text, an optional sub text and its kind. The type is
 * stored by its constant name (see Converters).
 */
@Entity(tableName = "messages")
public class Message {

    public enum MessageType {
        REACTION(R.drawable.ic_message),
        MOOD_UPDATE(R.drawable.ic_moods),
        SERVER(R.drawable.ic_server_message);

        private final int image;

        MessageType(int image) {
            this.image = image;
        }

        public int getImage() {
            return image;
        }
    }

    @PrimaryKey(autoGenerate = true)
    public Long id;
    public String maintext;
    public String subtext;
    public MessageType type;

    public Message(){}

    public Message(String maintext, MessageType type) {
        this(maintext, null, type);
    }

    public Message(String maintext, String subtext, MessageType type) {
        this.maintext = maintext;
        this.subtext = subtext;
        this.type = type;
    }

    public String getMaintext() {
        return maintext;
    }

    public String getSubtext() {
        return subtext;
    }

    public MessageType getType() {
        return type;
    }
}
