/*
 * Maps EmailAddress objects to rows of `emailaddresses`. Three entity adapters built in the
 * constructor carry the insert, delete and update statements, and a shared statement carries
 * deleteAll. The two queries build objects from cursors column by column. Each write runs in its
 * own transaction on the given database and is committed only if the statement completes, while
 * the queries read without one. Every method first checks that it is not inside a suspending
 * transaction.
 */
package com.elvetec.happywe.models;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements EmailAddressDao over the `emailaddresses` table. id is the local row id;
 * email_address_id is the server id getEmailAddress looks up.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class EmailAddressDao_Impl implements EmailAddressDao {
  // Every statement here runs on this database's connection and transactions.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<EmailAddress> __insertionAdapterOfEmailAddress;

  private final EntityDeletionOrUpdateAdapter<EmailAddress> __deletionAdapterOfEmailAddress;

  private final EntityDeletionOrUpdateAdapter<EmailAddress> __updateAdapterOfEmailAddress;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public EmailAddressDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEmailAddress = new EntityInsertionAdapter<EmailAddress>(__db) {
      @Override
      protected String createQuery() {
        // Because of OR ABORT, inserting an id that already exists throws a constraint error. The
        // transaction then ends without being marked successful, so it rolls back and the table is
        // unchanged.
        return "INSERT OR ABORT INTO `emailaddresses` (`id`,`email_address_id`,`email`,`is_primary`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, EmailAddress value) {
        // A null id is bound as NULL, so AUTOINCREMENT assigns a new row id above the highest one
        // used. The object's id stays null, because this insert returns nothing.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
        stmt.bindLong(2, value.emailAddressId);
        if (value.email == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.email);
        }
        // isPrimary is an int, stored as it is, so any value round-trips, not only 0 and 1.
        stmt.bindLong(4, value.isPrimary);
      }
    };
    this.__deletionAdapterOfEmailAddress = new EntityDeletionOrUpdateAdapter<EmailAddress>(__db) {
      @Override
      protected String createQuery() {
        // Rows are matched by local id only. A null id binds NULL, and `id = NULL` matches no row,
        // so nothing is deleted.
        return "DELETE FROM `emailaddresses` WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, EmailAddress value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
      }
    };
    this.__updateAdapterOfEmailAddress = new EntityDeletionOrUpdateAdapter<EmailAddress>(__db) {
      @Override
      protected String createQuery() {
        // The row is found by its local id, and every column, id included, is rewritten from the
        // object. An object with a null id updates no row.
        return "UPDATE OR ABORT `emailaddresses` SET `id` = ?,`email_address_id` = ?,`email` = ?,`is_primary` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, EmailAddress value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
        stmt.bindLong(2, value.emailAddressId);
        if (value.email == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.email);
        }
        stmt.bindLong(4, value.isPrimary);
        // Slot 5 repeats the id from slot 1 for the WHERE clause.
        if (value.id == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.id);
        }
      }
    };
    // The statement is acquired and released around each use, so its compiled form can be reused
    // across calls.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM emailaddresses";
        return _query;
      }
    };
  }

  @Override
  public void insert(final EmailAddress emailAddress) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfEmailAddress.insert(emailAddress);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final EmailAddress emailAddress) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfEmailAddress.handle(emailAddress);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final EmailAddress emailAddress) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfEmailAddress.handle(emailAddress);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The outer finally releases the statement even if the transaction throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<EmailAddress> getAll() {
    // There is no ORDER BY, so rows come back in whatever order SQLite scans them.
    final String _sql = "SELECT * FROM emailaddresses";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are found by name, so a missing column throws IllegalArgumentException instead of
      // reading the wrong column.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEmailAddressId = CursorUtil.getColumnIndexOrThrow(_cursor, "email_address_id");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfIsPrimary = CursorUtil.getColumnIndexOrThrow(_cursor, "is_primary");
      // An empty table gives an empty list, never null.
      final List<EmailAddress> _result = new ArrayList<EmailAddress>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final EmailAddress _item;
        _item = new EmailAddress();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getLong(_cursorIndexOfId);
        }
        // email_address_id and is_primary are NOT NULL in the table, so they are read without a
        // null check.
        _item.emailAddressId = _cursor.getInt(_cursorIndexOfEmailAddressId);
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _item.email = null;
        } else {
          _item.email = _cursor.getString(_cursorIndexOfEmail);
        }
        _item.isPrimary = _cursor.getInt(_cursorIndexOfIsPrimary);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public EmailAddress getEmailAddress(final int id) {
    // Returns null when no row matches.
    final String _sql = "SELECT * FROM emailaddresses WHERE email_address_id == ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int argument is bound as a long, and it is matched against the server id, not the local
    // row id.
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfEmailAddressId = CursorUtil.getColumnIndexOrThrow(_cursor, "email_address_id");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfIsPrimary = CursorUtil.getColumnIndexOrThrow(_cursor, "is_primary");
      final EmailAddress _result;
      // email_address_id is not unique, so when several rows match, only the first one the cursor
      // yields is returned.
      if(_cursor.moveToFirst()) {
        _result = new EmailAddress();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _result.id = null;
        } else {
          _result.id = _cursor.getLong(_cursorIndexOfId);
        }
        _result.emailAddressId = _cursor.getInt(_cursorIndexOfEmailAddressId);
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _result.email = null;
        } else {
          _result.email = _cursor.getString(_cursorIndexOfEmail);
        }
        _result.isPrimary = _cursor.getInt(_cursorIndexOfIsPrimary);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // This DAO needs no type converters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
