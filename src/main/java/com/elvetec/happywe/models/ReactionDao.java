package com.elvetec.happywe.models;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;

@Dao
public interface ReactionDao {
    /**
     * REPLACE overwrites the stored reaction with the same server id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Reaction reaction);
    @Delete
    void delete(Reaction reaction);
}
