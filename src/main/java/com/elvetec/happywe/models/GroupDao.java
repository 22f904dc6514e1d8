package com.elvetec.happywe.models;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface GroupDao {
    @Query("SELECT * FROM `groups` ORDER BY sort_order, id")
    List<Group> getAll();

    /**
     * Looks up by server group id; returns null when no row matches.
     */
    @Query("SELECT * FROM `groups` WHERE group_id = :groupId LIMIT 1")
    Group getGroup(int groupId);

    @Insert
    void insert(Group group);
    @Update
    void update(Group group);
    @Delete
    void delete(Group group);
}
