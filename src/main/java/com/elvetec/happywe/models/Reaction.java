/*
 * Maps one row of the reactions table and builds it from a server ApiReaction; save and delete
 * hand the row to the reaction DAO of the database instance, and both return without touching
 * storage while AppDatabase.getContext() is null.
 */
package com.elvetec.happywe.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.elvetec.happywe.backend.models.ApiReaction;

/**
 * A reaction to an update, keyed by the server's reaction id, so storing one again replaces the
 * row instead of adding one.
 */
@Entity(tableName = "reactions")
public class Reaction {
    @PrimaryKey
    public int reactionId;
    /**
     * Server id of the update this reaction belongs to; Update's constructor passes update.id
     * here.
     */
    public int updateId;
    public String username;
    public String message;
    public long timestamp;

    public Reaction(){}

    public Reaction(int reactionId, int updateId, String username, String message, long timestamp) {
        this.reactionId = reactionId;
        this.updateId = updateId;
        this.username = username;
        this.message = message;
        this.timestamp = timestamp;
    }

    /**
     * The username joins first and last name with one space, e.g. Ann and Lee give "Ann Lee"; with
     * no user it stays null.
     */
    public Reaction(int updateId, ApiReaction reaction) {
        this(reaction.id, updateId,
                reaction.user == null ? null : reaction.user.firstName + " " + reaction.user.lastName,
                reaction.message, reaction.timestamp);
    }

    public void save() {
        if (AppDatabase.getContext() == null) return;
        AppDatabase.getInstance(AppDatabase.getContext()).reactionDao().insert(this);
    }

    public void delete() {
        if (AppDatabase.getContext() == null) return;
        AppDatabase.getInstance(AppDatabase.getContext()).reactionDao().delete(this);
    }
}
