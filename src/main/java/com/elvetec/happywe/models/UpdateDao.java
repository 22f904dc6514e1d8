/*
 * Declares update storage: insert replaces a conflicting row, update and delete match on the
 * primary key id, deleteAll empties the table, getAll lists newest timestamp first, and getUpdate
 * finds one row by server update id.
 */
package com.elvetec.happywe.models;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface UpdateDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Update update);
    @androidx.room.Update
    void update(Update update);
    @Delete
    void delete(Update update);

    @Query("DELETE FROM updates")
    void deleteAll();

    @Query("SELECT * FROM updates ORDER BY timestamp DESC")
    List<Update> getAll();

    /**
     * Looks up by server update id; returns null when no row matches.
     */
    @Query("SELECT * FROM updates WHERE update_id = :updateId LIMIT 1")
    Update getUpdate(int updateId);
}
