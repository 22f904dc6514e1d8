/*
 * Turns Invite objects into rows of `invites` and back. Two adapters built in the constructor bind
 * an Invite's fields for the write statements. insert and delete each run their adapter in a
 * transaction that commits only if no exception escapes. The three readers share one row-to-Invite
 * mapping and differ only in their WHERE clause and bound values. direction passes through
 * Converters when it is written, matched and read, so the stored text and the query argument come
 * from the same conversion.
 */
package com.elvetec.happywe.models;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements InviteDao over the `invites` table, keyed by the server invite id: insert replaces
 * the stored invite with the same id, delete matches on it.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class InviteDao_Impl implements InviteDao {
  // Database for all statements and transactions of this class.
  private final RoomDatabase __db;

  // Insert adapter using INSERT OR REPLACE, which matches the REPLACE strategy of
  // InviteDao.insert.
  private final EntityInsertionAdapter<Invite> __insertionAdapterOfInvite;

  private final EntityDeletionOrUpdateAdapter<Invite> __deletionAdapterOfInvite;

  public InviteDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfInvite = new EntityInsertionAdapter<Invite>(__db) {
      @Override
      protected String createQuery() {
        // On a conflicting invite_id, SQLite removes the old row and inserts this one, so every
        // column takes the new values, nulls included: storing invite 7 with a null email clears
        // the email stored for invite 7.
        return "INSERT OR REPLACE INTO `invites` (`invite_id`,`first_name`,`last_name`,`email`,`status`,`direction`) VALUES (?,?,?,?,?,?)";
      }

      // Positions follow the column list: 1 invite_id, 2 first_name, 3 last_name, 4 email, 5
      // status, 6 direction.
      @Override
      protected void bind(SupportSQLiteStatement stmt, Invite value) {
        // inviteId is a primitive int, so it needs no null branch; an Invite built with the
        // no-argument constructor is stored under key 0.
        stmt.bindLong(1, value.inviteId);
        if (value.firstName == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.firstName);
        }
        if (value.lastName == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.lastName);
        }
        if (value.email == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.email);
        }
        stmt.bindLong(5, value.status);
        // direction is stored as the text that Converters.fromDirection gives; a null result binds
        // NULL.
        final String _tmp = Converters.fromDirection(value.direction);
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
      }
    };
    this.__deletionAdapterOfInvite = new EntityDeletionOrUpdateAdapter<Invite>(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM `invites` WHERE `invite_id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Invite value) {
        // Only the key is bound, so an Invite that carries just the right inviteId deletes the
        // stored row, whatever its other fields hold.
        stmt.bindLong(1, value.inviteId);
      }
    };
  }

  @Override
  public void insert(final Invite invite) {
    __db.assertNotSuspendingTransaction();
    // The transaction commits only if setTransactionSuccessful is reached; a failing statement
    // leaves the table as it was.
    __db.beginTransaction();
    try {
      __insertionAdapterOfInvite.insert(invite);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Invite invite) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // An invite_id that is not stored deletes nothing and raises no error.
      __deletionAdapterOfInvite.handle(invite);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Invite> getAll() {
    // Newest first: server ids grow over time.
    final String _sql = "SELECT * FROM invites ORDER BY invite_id DESC";
    // Pooled statement with no arguments; the finally block returns it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are found by name once per call; a missing column throws before any row is
      // read.
      final int _cursorIndexOfInviteId = CursorUtil.getColumnIndexOrThrow(_cursor, "invite_id");
      final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "first_name");
      final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "last_name");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      // Sized to the row count; no rows give an empty list, never null.
      final List<Invite> _result = new ArrayList<Invite>(_cursor.getCount());
      // moveToNext starts before the first row, so the loop visits each row exactly once.
      while (_cursor.moveToNext()) {
        final Invite _item;
        _item = new Invite();
        _item.inviteId = _cursor.getInt(_cursorIndexOfInviteId);
        if (_cursor.isNull(_cursorIndexOfFirstName)) {
          _item.firstName = null;
        } else {
          _item.firstName = _cursor.getString(_cursorIndexOfFirstName);
        }
        if (_cursor.isNull(_cursorIndexOfLastName)) {
          _item.lastName = null;
        } else {
          _item.lastName = _cursor.getString(_cursorIndexOfLastName);
        }
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _item.email = null;
        } else {
          _item.email = _cursor.getString(_cursorIndexOfEmail);
        }
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfDirection)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfDirection);
        }
        // The text is read back through Converters.fromDirectionString, the reverse of the
        // conversion used when writing.
        _item.direction = Converters.fromDirectionString(_tmp);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released even when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Invite> getOpenInvites() {
    // Status 1 is open, in either direction.
    final String _sql = "SELECT * FROM invites WHERE status = ? ORDER BY invite_id DESC";
    // Acquired with room for one argument, matching the single placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The literal 1 of the InviteDao query is bound as parameter 1, so accepted and rejected
    // invites (status 2 and 3) are left out.
    _statement.bindLong(_argIndex, 1);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfInviteId = CursorUtil.getColumnIndexOrThrow(_cursor, "invite_id");
      final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "first_name");
      final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "last_name");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final List<Invite> _result = new ArrayList<Invite>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Invite _item;
        _item = new Invite();
        _item.inviteId = _cursor.getInt(_cursorIndexOfInviteId);
        if (_cursor.isNull(_cursorIndexOfFirstName)) {
          _item.firstName = null;
        } else {
          _item.firstName = _cursor.getString(_cursorIndexOfFirstName);
        }
        if (_cursor.isNull(_cursorIndexOfLastName)) {
          _item.lastName = null;
        } else {
          _item.lastName = _cursor.getString(_cursorIndexOfLastName);
        }
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _item.email = null;
        } else {
          _item.email = _cursor.getString(_cursorIndexOfEmail);
        }
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfDirection)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfDirection);
        }
        _item.direction = Converters.fromDirectionString(_tmp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Invite> getIncomingOpenInvites() {
    // Open invites someone else sent to this user.
    final String _sql = "SELECT * FROM invites WHERE status = ? AND direction = ? ORDER BY invite_id DESC";
    // Two argument slots, one for each placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Both constants of the InviteDao query become arguments: status 1 at position 1 and the
    // direction text at position 2.
    _statement.bindLong(_argIndex, 1);
    _argIndex = 2;
    // This value is built with the same converter used on insert, so it equals the stored text of
    // incoming invites.
    _statement.bindString(_argIndex, Converters.fromDirection(Invite.InvitationDirection.INCOMING));
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfInviteId = CursorUtil.getColumnIndexOrThrow(_cursor, "invite_id");
      final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "first_name");
      final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "last_name");
      final int _cursorIndexOfEmail = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfDirection = CursorUtil.getColumnIndexOrThrow(_cursor, "direction");
      final List<Invite> _result = new ArrayList<Invite>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Invite _item;
        _item = new Invite();
        _item.inviteId = _cursor.getInt(_cursorIndexOfInviteId);
        if (_cursor.isNull(_cursorIndexOfFirstName)) {
          _item.firstName = null;
        } else {
          _item.firstName = _cursor.getString(_cursorIndexOfFirstName);
        }
        if (_cursor.isNull(_cursorIndexOfLastName)) {
          _item.lastName = null;
        } else {
          _item.lastName = _cursor.getString(_cursorIndexOfLastName);
        }
        if (_cursor.isNull(_cursorIndexOfEmail)) {
          _item.email = null;
        } else {
          _item.email = _cursor.getString(_cursorIndexOfEmail);
        }
        _item.status = _cursor.getInt(_cursorIndexOfStatus);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfDirection)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfDirection);
        }
        _item.direction = Converters.fromDirectionString(_tmp);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Enums go through the static methods of Converters, which need no instance here.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
