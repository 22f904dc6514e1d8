/*
 * Room data access for Connection rows. It reads rows by several keys, writes them with REPLACE on
 * conflict, and keeps a hasNewUpdates flag that can be set for every row at once and counted per
 * local group.
 */
package com.elvetec.happywe.models;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface ConnectionDao {
    /**
     * Room returns null when no row matches.
     */
    @Query("SELECT * FROM connection WHERE connectionId = :connectionId AND groupId = :groupId")
    Connection getConnection(int connectionId, int groupId);

    @Query("SELECT * FROM connection")
    List<Connection> getAll();
    /**
     * The parameter is compared with localGroupId, the local Group row id, not the server groupId.
     */
    @Query("SELECT * FROM connection WHERE localGroupId = :groupId")
    List<Connection> getConnectionsByGroupId(long groupId);
    @Query("SELECT * FROM connection WHERE userId = :userId")
    List<Connection> getConnectionsByUserId(int userId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Connection connection);
    @Update(onConflict = OnConflictStrategy.REPLACE)
    void update(Connection connection);
    @Delete
    void delete(Connection connection);

    /**
     * There is no WHERE clause, so this changes every connection row.
     */
    @Query("UPDATE connection SET hasNewUpdates = :hasNewUpdates")
    void updateAllHasNewUpdates(boolean hasNewUpdates);
    @Query("DELETE FROM connection")
    void deleteAll();
    /**
     * The boolean column is stored as 1 or 0, so only flagged rows in that local group are
     * counted.
     */
    @Query("SELECT COUNT(*) FROM connection WHERE hasNewUpdates = 1 AND localGroupId = :id")
    int getNewUpdateCountForGroup(long id);
}
