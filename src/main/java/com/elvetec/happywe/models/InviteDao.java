/*
 * Declares the Room access to stored invites. Reads come newest first, either all of them, only
 * open ones (status 1), or only open incoming ones; inserts replace and deletes match by key.
 */
package com.elvetec.happywe.models;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface InviteDao {
    @Query("SELECT * FROM invites ORDER BY invite_id DESC")
    List<Invite> getAll();

    @Query("SELECT * FROM invites WHERE status = 1 ORDER BY invite_id DESC")
    List<Invite> getOpenInvites();

    /**
     * direction is compared against its stored text.
     */
    @Query("SELECT * FROM invites WHERE status = 1 AND direction = 'INCOMING' ORDER BY invite_id DESC")
    List<Invite> getIncomingOpenInvites();

    /**
     * REPLACE overwrites the stored invite with the same server id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Invite invite);
    @Delete
    void delete(Invite invite);
}
