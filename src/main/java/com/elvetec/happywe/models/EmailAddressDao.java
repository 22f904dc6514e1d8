/*
 * Declares Room access to the emailaddresses table: insert, update and delete of single
 * EmailAddress rows, reading all rows or one by its server id, and emptying the table.
 */
package com.elvetec.happywe.models;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface EmailAddressDao {
    @Insert
    void insert(EmailAddress emailAddress);

    @Update
    void update(EmailAddress emailAddress);

    @Delete
    void delete(EmailAddress emailAddress);

    @Query("SELECT * FROM emailaddresses")
    List<EmailAddress> getAll();

    /**
     * Returns null when no row has this email_address_id.
     */
    @Query("SELECT * FROM emailaddresses WHERE email_address_id == :id")
    EmailAddress getEmailAddress(int id);

    @Query("DELETE FROM emailaddresses")
    void deleteAll();
}
