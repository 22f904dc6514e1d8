/*
 * Each write method runs one prepared adapter call inside its own transaction, committing only if
 * the call returns; the two reads take a pooled query, run it through DBUtil.query, copy each row
 * into a new Reminder by column name, and close the cursor and release the query in finally.
 * Writes match rows on the local id column, while getReminder matches on reminder_id.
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
 * Implements ReminderDao over the `reminders` table. id is the local row id; reminder_id is the
 * server id getReminder looks up.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ReminderDao_Impl implements ReminderDao {
  // Database whose transactions wrap every write and against which both queries run.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Reminder> __insertionAdapterOfReminder;

  private final EntityDeletionOrUpdateAdapter<Reminder> __deletionAdapterOfReminder;

  // Shares the delete adapter's type, but rewrites every column instead of removing the row.
  private final EntityDeletionOrUpdateAdapter<Reminder> __updateAdapterOfReminder;

  public ReminderDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReminder = new EntityInsertionAdapter<Reminder>(__db) {
      @Override
      protected String createQuery() {
        // OR ABORT makes an insert whose id already exists fail with a constraint error instead of
        // replacing the row.
        return "INSERT OR ABORT INTO `reminders` (`id`,`reminder_id`,`timezone`,`monday`,`tuesday`,`wednesday`,`thursday`,`friday`,`saturday`,`sunday`,`hour`,`minute`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Reminder value) {
        // A new reminder has a null id, bound as NULL so SQLite assigns the next row id; that id
        // is not written back into the object, so a later update or delete needs a Reminder read
        // back through getAll or getReminder.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
        stmt.bindLong(2, value.reminderId);
        if (value.timezone == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.timezone);
        }
        stmt.bindLong(4, value.monday);
        stmt.bindLong(5, value.tuesday);
        stmt.bindLong(6, value.wednesday);
        stmt.bindLong(7, value.thursday);
        stmt.bindLong(8, value.friday);
        stmt.bindLong(9, value.saturday);
        stmt.bindLong(10, value.sunday);
        stmt.bindLong(11, value.hour);
        stmt.bindLong(12, value.minute);
      }
    };
    this.__deletionAdapterOfReminder = new EntityDeletionOrUpdateAdapter<Reminder>(__db) {
      @Override
      protected String createQuery() {
        // Delete matches the local id only; reminder_id and the other fields are ignored.
        return "DELETE FROM `reminders` WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Reminder value) {
        // A null id yields WHERE id = NULL, which is never true in SQL, so nothing is deleted.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
      }
    };
    this.__updateAdapterOfReminder = new EntityDeletionOrUpdateAdapter<Reminder>(__db) {
      @Override
      protected String createQuery() {
        // Every column is rewritten, id included, on the row whose id equals the object's; OR
        // ABORT fails the statement on a constraint conflict.
        return "UPDATE OR ABORT `reminders` SET `id` = ?,`reminder_id` = ?,`timezone` = ?,`monday` = ?,`tuesday` = ?,`wednesday` = ?,`thursday` = ?,`friday` = ?,`saturday` = ?,`sunday` = ?,`hour` = ?,`minute` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Reminder value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
        stmt.bindLong(2, value.reminderId);
        if (value.timezone == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.timezone);
        }
        stmt.bindLong(4, value.monday);
        stmt.bindLong(5, value.tuesday);
        stmt.bindLong(6, value.wednesday);
        stmt.bindLong(7, value.thursday);
        stmt.bindLong(8, value.friday);
        stmt.bindLong(9, value.saturday);
        stmt.bindLong(10, value.sunday);
        stmt.bindLong(11, value.hour);
        stmt.bindLong(12, value.minute);
        // Index 13 is the WHERE key and carries the same id as index 1, so the row keeps its
        // primary key.
        if (value.id == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, value.id);
        }
      }
    };
  }

  @Override
  public void insert(final Reminder reminder) {
    // Runs Room's thread check before the blocking transaction begins.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfReminder.insert(reminder);
      // Marks the transaction for commit; if the insert throws, this is skipped and endTransaction
      // rolls it back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Reminder reminder) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The changed row count is dropped; a reminder with no matching row leaves the table
      // unchanged without error.
      __updateAdapterOfReminder.handle(reminder);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Reminder reminder) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfReminder.handle(reminder);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Reminder> getAll() {
    // Earliest time of day first.
    final String _sql = "SELECT * FROM reminders ORDER BY hour, minute";
    // Takes a pooled query with no arguments, released in finally; the sort puts 7:05 before 7:30
    // before 9:00 and does not look at timezone.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // false asks for no copied cursor and null passes no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop; a missing column throws
      // instead of reading the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfReminderId = CursorUtil.getColumnIndexOrThrow(_cursor, "reminder_id");
      final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
      final int _cursorIndexOfMonday = CursorUtil.getColumnIndexOrThrow(_cursor, "monday");
      final int _cursorIndexOfTuesday = CursorUtil.getColumnIndexOrThrow(_cursor, "tuesday");
      final int _cursorIndexOfWednesday = CursorUtil.getColumnIndexOrThrow(_cursor, "wednesday");
      final int _cursorIndexOfThursday = CursorUtil.getColumnIndexOrThrow(_cursor, "thursday");
      final int _cursorIndexOfFriday = CursorUtil.getColumnIndexOrThrow(_cursor, "friday");
      final int _cursorIndexOfSaturday = CursorUtil.getColumnIndexOrThrow(_cursor, "saturday");
      final int _cursorIndexOfSunday = CursorUtil.getColumnIndexOrThrow(_cursor, "sunday");
      final int _cursorIndexOfHour = CursorUtil.getColumnIndexOrThrow(_cursor, "hour");
      final int _cursorIndexOfMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "minute");
      // Sized by the row count, so an empty table returns an empty list, never null.
      final List<Reminder> _result = new ArrayList<Reminder>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Reminder _item;
        _item = new Reminder();
        // id is a boxed Long, so a NULL column maps to null rather than 0.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getLong(_cursorIndexOfId);
        }
        _item.reminderId = _cursor.getInt(_cursorIndexOfReminderId);
        // timezone keeps a NULL column as null rather than an empty string.
        if (_cursor.isNull(_cursorIndexOfTimezone)) {
          _item.timezone = null;
        } else {
          _item.timezone = _cursor.getString(_cursorIndexOfTimezone);
        }
        // Day flags, hour and minute are plain ints copied unchanged, e.g. hour 7 and minute 30
        // mean 07:30.
        _item.monday = _cursor.getInt(_cursorIndexOfMonday);
        _item.tuesday = _cursor.getInt(_cursorIndexOfTuesday);
        _item.wednesday = _cursor.getInt(_cursorIndexOfWednesday);
        _item.thursday = _cursor.getInt(_cursorIndexOfThursday);
        _item.friday = _cursor.getInt(_cursorIndexOfFriday);
        _item.saturday = _cursor.getInt(_cursorIndexOfSaturday);
        _item.sunday = _cursor.getInt(_cursorIndexOfSunday);
        _item.hour = _cursor.getInt(_cursorIndexOfHour);
        _item.minute = _cursor.getInt(_cursorIndexOfMinute);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on success and on any exception, closing the cursor before the query goes back to the
      // pool.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Reminder getReminder(final int reminderId) {
    // Matches the server reminder id; returns null when no row matches.
    final String _sql = "SELECT * FROM reminders WHERE reminder_id = ? LIMIT 1";
    // One argument slot for the reminder_id placeholder.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Argument indices are 1-based, so the single placeholder is index 1.
    _statement.bindLong(_argIndex, reminderId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfReminderId = CursorUtil.getColumnIndexOrThrow(_cursor, "reminder_id");
      final int _cursorIndexOfTimezone = CursorUtil.getColumnIndexOrThrow(_cursor, "timezone");
      final int _cursorIndexOfMonday = CursorUtil.getColumnIndexOrThrow(_cursor, "monday");
      final int _cursorIndexOfTuesday = CursorUtil.getColumnIndexOrThrow(_cursor, "tuesday");
      final int _cursorIndexOfWednesday = CursorUtil.getColumnIndexOrThrow(_cursor, "wednesday");
      final int _cursorIndexOfThursday = CursorUtil.getColumnIndexOrThrow(_cursor, "thursday");
      final int _cursorIndexOfFriday = CursorUtil.getColumnIndexOrThrow(_cursor, "friday");
      final int _cursorIndexOfSaturday = CursorUtil.getColumnIndexOrThrow(_cursor, "saturday");
      final int _cursorIndexOfSunday = CursorUtil.getColumnIndexOrThrow(_cursor, "sunday");
      final int _cursorIndexOfHour = CursorUtil.getColumnIndexOrThrow(_cursor, "hour");
      final int _cursorIndexOfMinute = CursorUtil.getColumnIndexOrThrow(_cursor, "minute");
      final Reminder _result;
      // moveToFirst is false when no row has that reminder_id, giving null; with no ORDER BY,
      // which row comes back when several share it is not fixed.
      if(_cursor.moveToFirst()) {
        _result = new Reminder();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _result.id = null;
        } else {
          _result.id = _cursor.getLong(_cursorIndexOfId);
        }
        _result.reminderId = _cursor.getInt(_cursorIndexOfReminderId);
        if (_cursor.isNull(_cursorIndexOfTimezone)) {
          _result.timezone = null;
        } else {
          _result.timezone = _cursor.getString(_cursorIndexOfTimezone);
        }
        _result.monday = _cursor.getInt(_cursorIndexOfMonday);
        _result.tuesday = _cursor.getInt(_cursorIndexOfTuesday);
        _result.wednesday = _cursor.getInt(_cursorIndexOfWednesday);
        _result.thursday = _cursor.getInt(_cursorIndexOfThursday);
        _result.friday = _cursor.getInt(_cursorIndexOfFriday);
        _result.saturday = _cursor.getInt(_cursorIndexOfSaturday);
        _result.sunday = _cursor.getInt(_cursorIndexOfSunday);
        _result.hour = _cursor.getInt(_cursorIndexOfHour);
        _result.minute = _cursor.getInt(_cursorIndexOfMinute);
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
