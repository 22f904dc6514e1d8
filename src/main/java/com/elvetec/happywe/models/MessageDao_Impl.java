/*
 * Writes Message objects into `messages` and reads them all back. The insertion adapter built in
 * the constructor binds id, both texts and the converted type. insert runs the adapter inside a
 * transaction that commits only when no exception escapes. getAll runs an unordered SELECT and
 * maps each row to a new Message, turning the type text back through Converters. It closes the
 * cursor and the pooled query in finally.
 */
package com.elvetec.happywe.models;

import android.database.Cursor;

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
 * Implements MessageDao over the `messages` table; the type is stored by its constant name.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MessageDao_Impl implements MessageDao {
  // Database for the insert transaction and the read.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Message> __insertionAdapterOfMessage;

  public MessageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMessage = new EntityInsertionAdapter<Message>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR ABORT INTO `messages` (`id`,`maintext`,`subtext`,`type`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Message value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
        if (value.maintext == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.maintext);
        }
        if (value.subtext == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.subtext);
        }
        // The type is stored as the text that Converters.fromMessageType returns; a null result
        // binds NULL.
        final String _tmp = Converters.fromMessageType(value.type);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
      }
    };
  }

  @Override
  public void insert(final Message message) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insert returns nothing here, so the key SQLite assigns is not written back, and message.id
      // stays null after the call.
      __insertionAdapterOfMessage.insert(message);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Message> getAll() {
    // No ORDER BY, so callers get rows in whatever order SQLite returns them.
    final String _sql = "SELECT * FROM messages";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfMaintext = CursorUtil.getColumnIndexOrThrow(_cursor, "maintext");
      final int _cursorIndexOfSubtext = CursorUtil.getColumnIndexOrThrow(_cursor, "subtext");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final List<Message> _result = new ArrayList<Message>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Message _item;
        _item = new Message();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getLong(_cursorIndexOfId);
        }
        if (_cursor.isNull(_cursorIndexOfMaintext)) {
          _item.maintext = null;
        } else {
          _item.maintext = _cursor.getString(_cursorIndexOfMaintext);
        }
        if (_cursor.isNull(_cursorIndexOfSubtext)) {
          _item.subtext = null;
        } else {
          _item.subtext = _cursor.getString(_cursorIndexOfSubtext);
        }
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfType)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfType);
        }
        // The type text is converted back through Converters.fromString, the counterpart of
        // fromMessageType.
        _item.type = Converters.fromString(_tmp);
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
