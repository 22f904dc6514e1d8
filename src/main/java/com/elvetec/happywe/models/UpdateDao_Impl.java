/*
 * Stores Update objects in the `updates` SQLite table through Room and reads them back. The
 * constructor builds four statement holders once per database: an insert-or-replace adapter, a
 * delete-by-id adapter, an update-by-id adapter and a shared statement that deletes every row.
 * Each write method runs its statement inside its own transaction, so if a call fails, its changes
 * are rolled back. The two queries copy each column of a cursor row into a new Update field by
 * field. Booleans are stored as integers, and insert and update bind the 17 columns in the same
 * order.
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
public final class UpdateDao_Impl implements UpdateDao {
  // Database that every adapter and query in this class runs against; the write methods also use
  // it to open and close their transactions.
  private final RoomDatabase __db;

  // Binds all 17 columns of an Update and runs INSERT OR REPLACE, so inserting a row that clashes
  // with an existing key replaces that row instead of failing.
  private final EntityInsertionAdapter<Update> __insertionAdapterOfUpdate;

  // Deletes the rows whose `id` equals the entity's id; the other fields of the entity are
  // ignored.
  private final EntityDeletionOrUpdateAdapter<Update> __deletionAdapterOfUpdate;

  // Rewrites every column of the rows whose `id` equals the entity's id, using the same 1 to 17
  // binding order as the insert adapter plus a WHERE parameter at position 18.
  private final EntityDeletionOrUpdateAdapter<Update> __updateAdapterOfUpdate;

  // Holds one prepared DELETE-all statement that deleteAll borrows with acquire and hands back
  // with release, so it is compiled once rather than on every call.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public UpdateDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUpdate = new EntityInsertionAdapter<Update>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `updates` (`id`,`update_id`,`user_id`,`score`,`timestamp`,`type`,`message`,`image_url`,`in_group`,`is_private`,`from_user_id`,`from_user_first_name`,`from_user_last_name`,`to_user_id`,`to_user_first_name`,`to_user_last_name`,`liked`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Parameter positions must follow the column list in createQuery exactly; adding a column
      // means adding it to the SQL and to this method at the same index.
      @Override
      public void bind(SupportSQLiteStatement stmt, Update value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
        stmt.bindLong(2, value.updateId);
        stmt.bindLong(3, value.userId);
        stmt.bindLong(4, value.score);
        stmt.bindLong(5, value.timestamp);
        stmt.bindLong(6, value.type);
        if (value.message == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.message);
        }
        if (value.imageUrl == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.imageUrl);
        }
        // The in_group value is bound as a plain integer with no conversion.
        stmt.bindLong(9, value.inGroup);
        final int _tmp;
        // isPrivate is a primitive boolean and is stored as 1 for true and 0 for false, so the
        // column is never NULL from this path.
        _tmp = value.isPrivate ? 1 : 0;
        stmt.bindLong(10, _tmp);
        stmt.bindLong(11, value.fromUserId);
        if (value.fromUserFirstName == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.fromUserFirstName);
        }
        if (value.fromUserLastName == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.fromUserLastName);
        }
        stmt.bindLong(14, value.toUserId);
        if (value.toUserFirstName == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.toUserFirstName);
        }
        if (value.toUserLastName == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.toUserLastName);
        }
        // liked can be true, false or unknown: null binds SQL NULL, true binds 1 and false binds
        // 0, so the unknown state survives a round trip.
        final Integer _tmp_1;
        if (value.liked == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.liked ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, _tmp_1);
        }
      }
    };
    this.__deletionAdapterOfUpdate = new EntityDeletionOrUpdateAdapter<Update>(__db) {
      @Override
      public String createQuery() {
        // If the entity's id is null, `id = NULL` is never true in SQL, so the statement deletes
        // nothing.
        return "DELETE FROM `updates` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Update value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
      }
    };
    this.__updateAdapterOfUpdate = new EntityDeletionOrUpdateAdapter<Update>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT stops the statement on a constraint violation and throws. The write
        // method then skips setTransactionSuccessful, and the transaction is rolled back.
        return "UPDATE OR ABORT `updates` SET `id` = ?,`update_id` = ?,`user_id` = ?,`score` = ?,`timestamp` = ?,`type` = ?,`message` = ?,`image_url` = ?,`in_group` = ?,`is_private` = ?,`from_user_id` = ?,`from_user_first_name` = ?,`from_user_last_name` = ?,`to_user_id` = ?,`to_user_first_name` = ?,`to_user_last_name` = ?,`liked` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Update value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
        stmt.bindLong(2, value.updateId);
        stmt.bindLong(3, value.userId);
        stmt.bindLong(4, value.score);
        stmt.bindLong(5, value.timestamp);
        stmt.bindLong(6, value.type);
        if (value.message == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.message);
        }
        if (value.imageUrl == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.imageUrl);
        }
        stmt.bindLong(9, value.inGroup);
        final int _tmp;
        _tmp = value.isPrivate ? 1 : 0;
        stmt.bindLong(10, _tmp);
        stmt.bindLong(11, value.fromUserId);
        if (value.fromUserFirstName == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.fromUserFirstName);
        }
        if (value.fromUserLastName == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.fromUserLastName);
        }
        stmt.bindLong(14, value.toUserId);
        if (value.toUserFirstName == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.toUserFirstName);
        }
        if (value.toUserLastName == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.toUserLastName);
        }
        final Integer _tmp_1;
        if (value.liked == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = value.liked ? 1 : 0;
        }
        if (_tmp_1 == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindLong(17, _tmp_1);
        }
        // Position 18 is the WHERE key. The row is found by its current id, and position 1 writes
        // that same id back, so the key itself does not change.
        if (value.id == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindLong(18, value.id);
        }
      }
    };
    // Takes no parameters, so the one statement can be reused across calls without rebinding.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM updates";
        return _query;
      }
    };
  }

  // Runs the insert in a transaction. If the adapter throws, setTransactionSuccessful is never
  // reached, and endTransaction in the finally block rolls the insert back.
  @Override
  public void insert(Update update) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfUpdate.insert(update);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Follows the same transaction pattern as insert, via the adapter's handle method; an entity
  // whose id matches no row leaves the table unchanged without an error.
  @Override
  public void delete(Update update) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfUpdate.handle(update);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // The update adapter matches on id, so an entity whose id is null or absent from the table
  // changes no rows.
  @Override
  public void update(Update update) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfUpdate.handle(update);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // The statement is acquired before the transaction starts and released in the outer finally
  // block, so it goes back to the shared holder even if the delete or the commit throws.
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    try {
      __db.beginTransaction();
      try {
        // executeUpdateDelete returns the number of rows removed, but this method discards it.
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
  public List<Update> getAll() {
    // Newest rows come first by timestamp; rows with equal timestamps have no defined order
    // between them.
    final String _sql = "SELECT * FROM updates ORDER BY timestamp DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false argument reads the query result through the live cursor rather than first copying
    // it into memory, so the cursor must be closed in the finally block below.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop. getColumnIndexOrThrow throws
      // if the table lacks a column, so a schema mismatch fails here instead of returning wrongly
      // filled objects.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUpdateId = CursorUtil.getColumnIndexOrThrow(_cursor, "update_id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfScore = CursorUtil.getColumnIndexOrThrow(_cursor, "score");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
      final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "image_url");
      final int _cursorIndexOfInGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "in_group");
      final int _cursorIndexOfIsPrivate = CursorUtil.getColumnIndexOrThrow(_cursor, "is_private");
      final int _cursorIndexOfFromUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "from_user_id");
      final int _cursorIndexOfFromUserFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "from_user_first_name");
      final int _cursorIndexOfFromUserLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "from_user_last_name");
      final int _cursorIndexOfToUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "to_user_id");
      final int _cursorIndexOfToUserFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "to_user_first_name");
      final int _cursorIndexOfToUserLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "to_user_last_name");
      final int _cursorIndexOfLiked = CursorUtil.getColumnIndexOrThrow(_cursor, "liked");
      // The list is sized from the row count, so an empty table returns an empty list, never null.
      final List<Update> _result = new ArrayList<Update>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Update _item;
        _item = new Update();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getLong(_cursorIndexOfId);
        }
        _item.updateId = _cursor.getInt(_cursorIndexOfUpdateId);
        _item.userId = _cursor.getInt(_cursorIndexOfUserId);
        _item.score = _cursor.getInt(_cursorIndexOfScore);
        _item.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _item.type = _cursor.getInt(_cursorIndexOfType);
        if (_cursor.isNull(_cursorIndexOfMessage)) {
          _item.message = null;
        } else {
          _item.message = _cursor.getString(_cursorIndexOfMessage);
        }
        if (_cursor.isNull(_cursorIndexOfImageUrl)) {
          _item.imageUrl = null;
        } else {
          _item.imageUrl = _cursor.getString(_cursorIndexOfImageUrl);
        }
        _item.inGroup = _cursor.getInt(_cursorIndexOfInGroup);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsPrivate);
        // Any nonzero integer reads as true; for example, a stored 2 gives isPrivate = true.
        _item.isPrivate = _tmp != 0;
        _item.fromUserId = _cursor.getInt(_cursorIndexOfFromUserId);
        if (_cursor.isNull(_cursorIndexOfFromUserFirstName)) {
          _item.fromUserFirstName = null;
        } else {
          _item.fromUserFirstName = _cursor.getString(_cursorIndexOfFromUserFirstName);
        }
        if (_cursor.isNull(_cursorIndexOfFromUserLastName)) {
          _item.fromUserLastName = null;
        } else {
          _item.fromUserLastName = _cursor.getString(_cursorIndexOfFromUserLastName);
        }
        _item.toUserId = _cursor.getInt(_cursorIndexOfToUserId);
        if (_cursor.isNull(_cursorIndexOfToUserFirstName)) {
          _item.toUserFirstName = null;
        } else {
          _item.toUserFirstName = _cursor.getString(_cursorIndexOfToUserFirstName);
        }
        if (_cursor.isNull(_cursorIndexOfToUserLastName)) {
          _item.toUserLastName = null;
        } else {
          _item.toUserLastName = _cursor.getString(_cursorIndexOfToUserLastName);
        }
        // Mirrors the insert side: NULL becomes a null liked, 0 becomes false and any other
        // integer becomes true.
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfLiked)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfLiked);
        }
        if (_tmp_1 == null) {
          _item.liked = null;
        } else {
          _item.liked = _tmp_1 != 0;
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query object released on every exit path, including when a
      // column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Update getUpdate(int updateId) {
    // With no ORDER BY, if several rows share the same update_id, which one LIMIT 1 returns is not
    // defined.
    final String _sql = "SELECT * FROM updates WHERE update_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // SQLite parameter indices start at 1, so the single placeholder is index 1.
    _statement.bindLong(_argIndex, updateId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUpdateId = CursorUtil.getColumnIndexOrThrow(_cursor, "update_id");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
      final int _cursorIndexOfScore = CursorUtil.getColumnIndexOrThrow(_cursor, "score");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
      final int _cursorIndexOfImageUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "image_url");
      final int _cursorIndexOfInGroup = CursorUtil.getColumnIndexOrThrow(_cursor, "in_group");
      final int _cursorIndexOfIsPrivate = CursorUtil.getColumnIndexOrThrow(_cursor, "is_private");
      final int _cursorIndexOfFromUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "from_user_id");
      final int _cursorIndexOfFromUserFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "from_user_first_name");
      final int _cursorIndexOfFromUserLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "from_user_last_name");
      final int _cursorIndexOfToUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "to_user_id");
      final int _cursorIndexOfToUserFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "to_user_first_name");
      final int _cursorIndexOfToUserLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "to_user_last_name");
      final int _cursorIndexOfLiked = CursorUtil.getColumnIndexOrThrow(_cursor, "liked");
      final Update _result;
      // moveToFirst is false when no row matches, which leads to the null result below instead of
      // an exception.
      if(_cursor.moveToFirst()) {
        _result = new Update();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _result.id = null;
        } else {
          _result.id = _cursor.getLong(_cursorIndexOfId);
        }
        _result.updateId = _cursor.getInt(_cursorIndexOfUpdateId);
        _result.userId = _cursor.getInt(_cursorIndexOfUserId);
        _result.score = _cursor.getInt(_cursorIndexOfScore);
        _result.timestamp = _cursor.getLong(_cursorIndexOfTimestamp);
        _result.type = _cursor.getInt(_cursorIndexOfType);
        if (_cursor.isNull(_cursorIndexOfMessage)) {
          _result.message = null;
        } else {
          _result.message = _cursor.getString(_cursorIndexOfMessage);
        }
        if (_cursor.isNull(_cursorIndexOfImageUrl)) {
          _result.imageUrl = null;
        } else {
          _result.imageUrl = _cursor.getString(_cursorIndexOfImageUrl);
        }
        _result.inGroup = _cursor.getInt(_cursorIndexOfInGroup);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsPrivate);
        _result.isPrivate = _tmp != 0;
        _result.fromUserId = _cursor.getInt(_cursorIndexOfFromUserId);
        if (_cursor.isNull(_cursorIndexOfFromUserFirstName)) {
          _result.fromUserFirstName = null;
        } else {
          _result.fromUserFirstName = _cursor.getString(_cursorIndexOfFromUserFirstName);
        }
        if (_cursor.isNull(_cursorIndexOfFromUserLastName)) {
          _result.fromUserLastName = null;
        } else {
          _result.fromUserLastName = _cursor.getString(_cursorIndexOfFromUserLastName);
        }
        _result.toUserId = _cursor.getInt(_cursorIndexOfToUserId);
        if (_cursor.isNull(_cursorIndexOfToUserFirstName)) {
          _result.toUserFirstName = null;
        } else {
          _result.toUserFirstName = _cursor.getString(_cursorIndexOfToUserFirstName);
        }
        if (_cursor.isNull(_cursorIndexOfToUserLastName)) {
          _result.toUserLastName = null;
        } else {
          _result.toUserLastName = _cursor.getString(_cursorIndexOfToUserLastName);
        }
        final Integer _tmp_1;
        if (_cursor.isNull(_cursorIndexOfLiked)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getInt(_cursorIndexOfLiked);
        }
        if (_tmp_1 == null) {
          _result.liked = null;
        } else {
          _result.liked = _tmp_1 != 0;
        }
      } else {
        // Callers must handle null to mean that no stored row has the given update_id.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list because every Update field maps directly to an SQLite integer, text or
  // NULL value, with booleans converted inline, so no type converter classes are involved.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
