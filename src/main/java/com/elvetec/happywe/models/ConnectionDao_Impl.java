/*
 * Stores and reads Connection objects in the connections table through Room. The constructor binds
 * three entity adapters (insert-or-replace, delete by id, update by id) and two shared statements
 * (set has_new_updates on every row, empty the table) to one RoomDatabase. Each write method runs
 * its statement inside a transaction that commits only if setTransactionSuccessful is reached, so
 * an exception rolls it back. Each read method binds its arguments into a pooled RoomSQLiteQuery,
 * copies each cursor row field by field into a new Connection, and closes the cursor and releases
 * the query in a finally block. Every method first asserts it is not inside a suspending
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class ConnectionDao_Impl implements ConnectionDao {
  // The database that every adapter and statement below is bound to; all transactions and queries
  // in this class go through it.
  private final RoomDatabase __db;

  // Writes a Connection with INSERT OR REPLACE, so a row that breaks a uniqueness constraint
  // replaces the stored row instead of making the insert fail.
  private final EntityInsertionAdapter<Connection> __insertionAdapterOfConnection;

  // Deletes the single row whose id equals the Connection's id; no other field takes part in the
  // match.
  private final EntityDeletionOrUpdateAdapter<Connection> __deletionAdapterOfConnection;

  // Rewrites every column of the row matched by id; UPDATE OR ABORT makes a constraint conflict
  // fail the statement rather than replace another row.
  private final EntityDeletionOrUpdateAdapter<Connection> __updateAdapterOfConnection;

  // Kept for the life of this object and reused: each call acquires it, binds the flag and
  // releases it, so the SQL is only prepared once.
  private final SharedSQLiteStatement __preparedStmtOfUpdateAllHasNewUpdates;

  // Reused the same way as the statement above; it takes no arguments.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Only builds the adapters and statements; no SQL runs until a DAO method is called.
  public ConnectionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfConnection = new EntityInsertionAdapter<Connection>(__db) {
      @Override
      protected String createQuery() {
        // The column order here fixes the placeholder numbers 1 to 11 used in bind below;
        // reordering columns means renumbering every bind call.
        return "INSERT OR REPLACE INTO `connections` (`id`,`connection_id`,`user_id`,`group_id`,`name`,`firstname`,`last_score`,`last_timestamp`,`local_group_id`,`has_new_updates`,`from_user_avatar`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Connection value) {
        // Nullable fields are bound as SQL NULL when null, because bindLong and bindString cannot
        // take a null value.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
        // connectionId, userId, groupId, lastScore and lastTimestamp are bound straight away since
        // they are never null.
        stmt.bindLong(2, value.connectionId);
        stmt.bindLong(3, value.userId);
        stmt.bindLong(4, value.groupId);
        if (value.name == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.name);
        }
        if (value.firstname == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.firstname);
        }
        stmt.bindLong(7, value.lastScore);
        stmt.bindLong(8, value.lastTimestamp);
        if (value.localGroupId == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.localGroupId);
        }
        final int _tmp;
        // SQLite has no boolean type, so the flag is stored as an integer: true is written as 1,
        // false as 0.
        _tmp = value.hasNewUpdates ? 1 : 0;
        stmt.bindLong(10, _tmp);
        if (value.fromUserAvatar == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.fromUserAvatar);
        }
      }
    };
    this.__deletionAdapterOfConnection = new EntityDeletionOrUpdateAdapter<Connection>(__db) {
      @Override
      protected String createQuery() {
        // When the Connection's id is null this binds NULL, and in SQL "id = NULL" is never true,
        // so nothing is deleted.
        return "DELETE FROM `connections` WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Connection value) {
        // Only the key is bound because the DELETE has a single placeholder.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
      }
    };
    this.__updateAdapterOfConnection = new EntityDeletionOrUpdateAdapter<Connection>(__db) {
      @Override
      protected String createQuery() {
        // Twelve placeholders: 1 to 11 take the new column values and 12 takes the id for the
        // WHERE clause; binding the same id into both keeps the row's key unchanged.
        return "UPDATE OR ABORT `connections` SET `id` = ?,`connection_id` = ?,`user_id` = ?,`group_id` = ?,`name` = ?,`firstname` = ?,`last_score` = ?,`last_timestamp` = ?,`local_group_id` = ?,`has_new_updates` = ?,`from_user_avatar` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Connection value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
        stmt.bindLong(2, value.connectionId);
        stmt.bindLong(3, value.userId);
        stmt.bindLong(4, value.groupId);
        if (value.name == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.name);
        }
        if (value.firstname == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.firstname);
        }
        stmt.bindLong(7, value.lastScore);
        stmt.bindLong(8, value.lastTimestamp);
        if (value.localGroupId == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.localGroupId);
        }
        final int _tmp;
        _tmp = value.hasNewUpdates ? 1 : 0;
        stmt.bindLong(10, _tmp);
        if (value.fromUserAvatar == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.fromUserAvatar);
        }
        // Placeholder 12 is the WHERE key; with a null id it binds NULL, which matches no row, so
        // the update changes nothing.
        if (value.id == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.id);
        }
      }
    };
    this.__preparedStmtOfUpdateAllHasNewUpdates = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so the single argument is written into every row of the table.
        final String _query = "UPDATE connections SET has_new_updates = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause and removes every row of the table.
        final String _query = "DELETE FROM connections";
        return _query;
      }
    };
  }

  @Override
  public void insert(final Connection connection) {
    // Throws if the caller is already inside a suspending transaction, where this blocking call
    // must not run.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction in the finally
    // block rolls the transaction back.
    try {
      __insertionAdapterOfConnection.insert(connection);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Connection connection) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle runs the DELETE bound to this Connection; an id that matches no row is not an
      // error, it just removes nothing.
      __deletionAdapterOfConnection.handle(connection);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Connection connection) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same commit-or-rollback pattern as insert; a row that is not found leaves the table
      // unchanged without an error.
      __updateAdapterOfConnection.handle(connection);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAllHasNewUpdates(final boolean hasNewUpdates) {
    __db.assertNotSuspendingTransaction();
    // Borrows the shared prepared statement; it must go back through release in the outer finally,
    // or later calls could not reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateAllHasNewUpdates.acquire();
    int _argIndex = 1;
    final int _tmp;
    _tmp = hasNewUpdates ? 1 : 0;
    // The flag is bound before the transaction starts, using the same encoding as the adapters:
    // true gives 1, false gives 0.
    _stmt.bindLong(_argIndex, _tmp);
    try {
      __db.beginTransaction();
      try {
        // The number of changed rows that executeUpdateDelete returns is not used.
        _stmt.executeUpdateDelete();
        __db.setTransactionSuccessful();
      } finally {
        __db.endTransaction();
      }
    } finally {
      // Released after endTransaction, so the statement goes back to the pool whether the update
      // committed or threw.
      __preparedStmtOfUpdateAllHasNewUpdates.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Nothing is bound because the DELETE has no placeholders.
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
  public List<Connection> getAll() {
    final String _sql = "SELECT * FROM connections";
    // The second argument is the number of bind arguments, which is 0 for this query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once before the loop, so each row is read by index;
      // a missing column throws here, before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfConnectionId = CursorUtil.getColumnIndexOrThrow(_cursor, "connection_id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfFirstname = CursorUtil.getColumnIndexOrThrow(_cursor, "firstname");
      final int _cursorIndexOfLastScore = CursorUtil.getColumnIndexOrThrow(_cursor, "last_score");
      final int _cursorIndexOfLastTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "last_timestamp");
      final int _cursorIndexOfLocalGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_group_id");
      final int _cursorIndexOfHasNewUpdates = CursorUtil.getColumnIndexOrThrow(_cursor, "has_new_updates");
      final int _cursorIndexOfFromUserAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "from_user_avatar");
      // Sized to the row count; an empty table gives an empty list, never null.
      final List<Connection> _result = new ArrayList<Connection>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Connection _item;
        _item = new Connection();
        // Each nullable column is checked with isNull first, so a NULL becomes a Java null rather
        // than 0 or an empty string.
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getLong(_cursorIndexOfId);
        }
        _item.connectionId = _cursor.getInt(_cursorIndexOfConnectionId);
        _item.userId = _cursor.getInt(_cursorIndexOfUserId);
        _item.groupId = _cursor.getInt(_cursorIndexOfGroupId);
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfFirstname)) {
          _item.firstname = null;
        } else {
          _item.firstname = _cursor.getString(_cursorIndexOfFirstname);
        }
        _item.lastScore = _cursor.getInt(_cursorIndexOfLastScore);
        _item.lastTimestamp = _cursor.getLong(_cursorIndexOfLastTimestamp);
        if (_cursor.isNull(_cursorIndexOfLocalGroupId)) {
          _item.localGroupId = null;
        } else {
          _item.localGroupId = _cursor.getLong(_cursorIndexOfLocalGroupId);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfHasNewUpdates);
        // Any nonzero value reads back as true, so 1 gives true and 0 gives false, matching how
        // the flag is written.
        _item.hasNewUpdates = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfFromUserAvatar)) {
          _item.fromUserAvatar = null;
        } else {
          _item.fromUserAvatar = _cursor.getString(_cursorIndexOfFromUserAvatar);
        }
        _result.add(_item);
      }
      // The cursor is closed and the query released in the finally block even after this return.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Connection getConnection(final int userId, final int groupId) {
    // LIMIT 1 returns only one row even if several share this user_id and group_id; with no ORDER
    // BY, which of them is returned is not fixed.
    final String _sql = "SELECT * FROM connections WHERE user_id = ? AND group_id = ? LIMIT 1";
    // Two bind arguments, filled below in placeholder order: userId first, then groupId.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, groupId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfConnectionId = CursorUtil.getColumnIndexOrThrow(_cursor, "connection_id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfFirstname = CursorUtil.getColumnIndexOrThrow(_cursor, "firstname");
      final int _cursorIndexOfLastScore = CursorUtil.getColumnIndexOrThrow(_cursor, "last_score");
      final int _cursorIndexOfLastTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "last_timestamp");
      final int _cursorIndexOfLocalGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_group_id");
      final int _cursorIndexOfHasNewUpdates = CursorUtil.getColumnIndexOrThrow(_cursor, "has_new_updates");
      final int _cursorIndexOfFromUserAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "from_user_avatar");
      final Connection _result;
      // moveToFirst is false when no row matches, and the method then returns null rather than
      // throwing.
      if(_cursor.moveToFirst()) {
        _result = new Connection();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _result.id = null;
        } else {
          _result.id = _cursor.getLong(_cursorIndexOfId);
        }
        _result.connectionId = _cursor.getInt(_cursorIndexOfConnectionId);
        _result.userId = _cursor.getInt(_cursorIndexOfUserId);
        _result.groupId = _cursor.getInt(_cursorIndexOfGroupId);
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfFirstname)) {
          _result.firstname = null;
        } else {
          _result.firstname = _cursor.getString(_cursorIndexOfFirstname);
        }
        _result.lastScore = _cursor.getInt(_cursorIndexOfLastScore);
        _result.lastTimestamp = _cursor.getLong(_cursorIndexOfLastTimestamp);
        if (_cursor.isNull(_cursorIndexOfLocalGroupId)) {
          _result.localGroupId = null;
        } else {
          _result.localGroupId = _cursor.getLong(_cursorIndexOfLocalGroupId);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfHasNewUpdates);
        _result.hasNewUpdates = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfFromUserAvatar)) {
          _result.fromUserAvatar = null;
        } else {
          _result.fromUserAvatar = _cursor.getString(_cursorIndexOfFromUserAvatar);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Connection> getConnectionsByUserId(final int userId) {
    // Filters on user_id and returns every matching row; no match gives an empty list.
    final String _sql = "SELECT * FROM connections WHERE user_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfConnectionId = CursorUtil.getColumnIndexOrThrow(_cursor, "connection_id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfFirstname = CursorUtil.getColumnIndexOrThrow(_cursor, "firstname");
      final int _cursorIndexOfLastScore = CursorUtil.getColumnIndexOrThrow(_cursor, "last_score");
      final int _cursorIndexOfLastTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "last_timestamp");
      final int _cursorIndexOfLocalGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_group_id");
      final int _cursorIndexOfHasNewUpdates = CursorUtil.getColumnIndexOrThrow(_cursor, "has_new_updates");
      final int _cursorIndexOfFromUserAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "from_user_avatar");
      final List<Connection> _result = new ArrayList<Connection>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Connection _item;
        _item = new Connection();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getLong(_cursorIndexOfId);
        }
        _item.connectionId = _cursor.getInt(_cursorIndexOfConnectionId);
        _item.userId = _cursor.getInt(_cursorIndexOfUserId);
        _item.groupId = _cursor.getInt(_cursorIndexOfGroupId);
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfFirstname)) {
          _item.firstname = null;
        } else {
          _item.firstname = _cursor.getString(_cursorIndexOfFirstname);
        }
        _item.lastScore = _cursor.getInt(_cursorIndexOfLastScore);
        _item.lastTimestamp = _cursor.getLong(_cursorIndexOfLastTimestamp);
        if (_cursor.isNull(_cursorIndexOfLocalGroupId)) {
          _item.localGroupId = null;
        } else {
          _item.localGroupId = _cursor.getLong(_cursorIndexOfLocalGroupId);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfHasNewUpdates);
        _item.hasNewUpdates = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfFromUserAvatar)) {
          _item.fromUserAvatar = null;
        } else {
          _item.fromUserAvatar = _cursor.getString(_cursorIndexOfFromUserAvatar);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Connection> getConnectionsByGroupId(final long groupId) {
    // Matches local_group_id, not group_id; rows whose local_group_id is NULL never match, because
    // "= ?" with a number is never true for NULL.
    final String _sql = "SELECT * FROM connections WHERE local_group_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The long argument is bound as is; local_group_id is read as a long too, unlike the int
    // group_id column.
    _statement.bindLong(_argIndex, groupId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfConnectionId = CursorUtil.getColumnIndexOrThrow(_cursor, "connection_id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfFirstname = CursorUtil.getColumnIndexOrThrow(_cursor, "firstname");
      final int _cursorIndexOfLastScore = CursorUtil.getColumnIndexOrThrow(_cursor, "last_score");
      final int _cursorIndexOfLastTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "last_timestamp");
      final int _cursorIndexOfLocalGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_group_id");
      final int _cursorIndexOfHasNewUpdates = CursorUtil.getColumnIndexOrThrow(_cursor, "has_new_updates");
      final int _cursorIndexOfFromUserAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "from_user_avatar");
      final List<Connection> _result = new ArrayList<Connection>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Connection _item;
        _item = new Connection();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getLong(_cursorIndexOfId);
        }
        _item.connectionId = _cursor.getInt(_cursorIndexOfConnectionId);
        _item.userId = _cursor.getInt(_cursorIndexOfUserId);
        _item.groupId = _cursor.getInt(_cursorIndexOfGroupId);
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfFirstname)) {
          _item.firstname = null;
        } else {
          _item.firstname = _cursor.getString(_cursorIndexOfFirstname);
        }
        _item.lastScore = _cursor.getInt(_cursorIndexOfLastScore);
        _item.lastTimestamp = _cursor.getLong(_cursorIndexOfLastTimestamp);
        if (_cursor.isNull(_cursorIndexOfLocalGroupId)) {
          _item.localGroupId = null;
        } else {
          _item.localGroupId = _cursor.getLong(_cursorIndexOfLocalGroupId);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfHasNewUpdates);
        _item.hasNewUpdates = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfFromUserAvatar)) {
          _item.fromUserAvatar = null;
        } else {
          _item.fromUserAvatar = _cursor.getString(_cursorIndexOfFromUserAvatar);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getNewUpdateCountForGroup(final long groupId) {
    // Counts only the rows of this group whose flag is stored as 1, which is how true is written
    // by the adapters and by updateAllHasNewUpdates.
    final String _sql = "SELECT COUNT(*) FROM connections WHERE local_group_id = ? AND has_new_updates = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, groupId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT(*) always gives exactly one row, so the value is read from column 0; a group with no
      // matching rows gives 0.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Reports an empty list of converter classes for this DAO.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
