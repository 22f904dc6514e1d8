/*
 * Builds and refreshes Room rows that describe another user's connection within a group, using
 * server data, and saves them. The two-argument getConnection looks up a stored row and passes it
 * to the three-argument one. That one creates a new row when none was found, or updates the found
 * row in place. save then inserts when id is still null and updates otherwise. Every database step
 * is skipped when AppDatabase has no context.
 */
package com.elvetec.happywe.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.elvetec.happywe.backend.models.ApiConnection;

import java.util.ArrayList;
import java.util.List;

@Entity
public class Connection {
    /**
     * Null until Room inserts the row; save relies on that null to choose insert over update.
     */
    @PrimaryKey(autoGenerate = true)
    public Long id;
    /**
     * Holds the local Group row's id (group.id), while groupId holds the group's server id
     * (group.groupId).
     */
    public Long localGroupId;
    public int connectionId;
    public int groupId;
    public int userId;
    public String name;
    public String firstname;
    public String fromUserAvatar;
    public int lastScore;
    public long lastTimestamp;
    /**
     * Never set in this class; the DAO sets it on all rows at once and counts it per group.
     */
    public boolean hasNewUpdates;

    public Connection(){}

    /**
     * With a null group, localGroupId stays null and groupId stays 0; with no lastUpdate, score
     * and timestamp stay 0. The name joins first and last name with a space, so "Ann" and "Lee"
     * give "Ann Lee".
     */
    private Connection(ApiConnection connection, Group group){
        this.connectionId = connection.id;
        this.userId = connection.fromUser.id;
        this.name = connection.fromUser.firstName+" "+connection.fromUser.lastName;
        this.firstname = connection.fromUser.firstName;
        if (group!= null) {
            this.localGroupId = group.id;
            this.groupId = group.groupId;
        }
        this.fromUserAvatar = normalizedAvatarUrl(connection);
        if(connection.lastUpdate != null) {
            this.lastScore = connection.lastUpdate.score;
            this.lastTimestamp = connection.lastUpdate.timestamp;
        }
    }

    /**
     * No row is made without a group; an existing row is reused and returned, so callers get the
     * same object back.
     */
    public static Connection getConnection(ApiConnection apiConnection, Group group, Connection local) {
        if (group == null) {
            return null;
        }
        if(local == null) {
            return new Connection(apiConnection, group);
        }
        local.update(apiConnection, group);
        return local;
    }

    /**
     * Score changes only when the incoming timestamp differs from the stored one. With 100 stored,
     * an update at 100 keeps the old score, while one at 200 replaces both values.
     */
    public void update(ApiConnection connection, Group group) {
        if (group!= null) {
            this.localGroupId = group.id;
            this.groupId = group.groupId;
        }
        this.name = connection.fromUser.firstName+" "+connection.fromUser.lastName;
        this.firstname = connection.fromUser.firstName;
        this.fromUserAvatar = normalizedAvatarUrl(connection);
        if(connection.lastUpdate != null && connection.lastUpdate.timestamp != this.lastTimestamp) {
            this.lastScore = connection.lastUpdate.score;
            this.lastTimestamp = connection.lastUpdate.timestamp;
        }
    }

    /**
     * Equality looks only at connectionId, so rows for one connection in different groups compare
     * equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        Connection that = (Connection) obj;
        return this.connectionId == that.connectionId;
    }

    public String getFromUserAvatar() {
        return fromUserAvatar;
    }

    /**
     * Returns null when there is no user, no avatar or no URL, so fromUserAvatar may be null.
     */
    private static String normalizedAvatarUrl(ApiConnection connection) {
        if (connection == null || connection.fromUser == null || !connection.fromUser.hasAvatar()) {
            return null;
        }
        String fullUrl = connection.fromUser.getAvatar().getFullUrl();
        if (fullUrl == null) {
            return null;
        }
        // Collapse a duplicated upload path segment.
        return fullUrl.replace("/upload/upload/", "/upload/");
    }

    /**
     * Returns an empty list, not null, when no context is available.
     */
    public static List<Connection> getConnectionsByUserId(int userId) {
        if (AppDatabase.getContext() == null) return new ArrayList<>();
        return AppDatabase.getInstance(AppDatabase.getContext()).connectionDao().getConnectionsByUserId(userId);
    }

    public void save() {
        if (AppDatabase.getContext() == null) return;
        if (this.id == null) {
            AppDatabase.getInstance(AppDatabase.getContext()).connectionDao().insert(this);
            return;
        }
        AppDatabase.getInstance(AppDatabase.getContext()).connectionDao().update(this);
    }

    /**
     * Returns null when the group is missing or there is no database context.
     */
    public static Connection getConnection(ApiConnection connection, Group group) {
        if (group == null || AppDatabase.getContext() == null) {
            return null;
        }
        // Rows are looked up by the other user's id plus the group's server id, so one connection
        // in two groups gives two rows.
        Connection localConnection = AppDatabase.getInstance(AppDatabase.getContext()).connectionDao().getConnection(connection.fromUser.id, group.groupId);
        return getConnection(connection, group, localConnection);
    }
}
