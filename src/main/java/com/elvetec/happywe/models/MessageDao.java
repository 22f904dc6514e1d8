/*
 * Inserts messages and reads all of them back, in no guaranteed order.
 */
package com.elvetec.happywe.models;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@Dao
public interface MessageDao {
    @Insert
    void insert(Message message);

    @Query("SELECT * FROM messages")
    List<Message> getAll();
}
