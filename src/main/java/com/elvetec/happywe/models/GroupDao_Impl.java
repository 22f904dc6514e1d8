/*
 * Maps Group objects to rows of the `groups` table and back. The constructor builds three
 * statement adapters once, and each binds a Group's fields to positional parameters. insert,
 * update and delete each run one adapter inside a transaction that commits only when the adapter
 * call returns without throwing. The two readers take a pooled query, run it, look up column
 * indexes by name, copy each row into a new Group, and free the cursor and the query in finally.
 * Booleans are stored as integers: true is written as 1, and any nonzero value reads back as true.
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
 * Implements GroupDao over the `groups` table (GROUPS is an SQL keyword, so the name is always
 * quoted). id is the local row id; group_id is the server id the lookups use.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GroupDao_Impl implements GroupDao {
  // The database that every adapter, transaction and query in this class runs against; all three
  // adapters are bound to it when the object is built.
  private final RoomDatabase __db;

  // The insert statement uses OR ABORT: a conflicting key makes the insert fail with a constraint
  // error and leaves the stored row as it was.
  private final EntityInsertionAdapter<Group> __insertionAdapterOfGroup;

  // Deletes by local id only; no other field of the Group passed in is compared.
  private final EntityDeletionOrUpdateAdapter<Group> __deletionAdapterOfGroup;

  // Rewrites every column of the row whose local id matches the Group passed in.
  private final EntityDeletionOrUpdateAdapter<Group> __updateAdapterOfGroup;

  public GroupDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroup = new EntityInsertionAdapter<Group>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR ABORT INTO `groups` (`id`,`group_id`,`name`,`type`,`is_work_team`,`sort_order`,`has_new_messages`) VALUES (?,?,?,?,?,?,?)";
      }

      // Parameter positions follow the column list of createQuery: 1 id, 2 group_id, 3 name, 4
      // type, 5 is_work_team, 6 sort_order, 7 has_new_messages.
      @Override
      protected void bind(SupportSQLiteStatement stmt, Group value) {
        // id is a boxed Long, so null needs its own branch; passing null to bindLong would throw
        // on unboxing.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
        stmt.bindLong(2, value.groupId);
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        stmt.bindLong(4, value.type);
        final int _tmp;
        // Stored as 1 or 0; getAll and getGroup read it back with != 0.
        _tmp = value.isWorkTeam ? 1 : 0;
        stmt.bindLong(5, _tmp);
        stmt.bindLong(6, value.sortOrder);
        final int _tmp_1;
        _tmp_1 = value.hasNewMessages ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
      }
    };
    this.__deletionAdapterOfGroup = new EntityDeletionOrUpdateAdapter<Group>(__db) {
      @Override
      protected String createQuery() {
        return "DELETE FROM `groups` WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Group value) {
        // With a null id this binds NULL, and `id = NULL` is never true in SQL, so no row is
        // deleted.
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
      }
    };
    this.__updateAdapterOfGroup = new EntityDeletionOrUpdateAdapter<Group>(__db) {
      @Override
      protected String createQuery() {
        // The SET list also writes id, bound to the same value as the WHERE key in slot 8, so
        // update never changes the key.
        return "UPDATE OR ABORT `groups` SET `id` = ?,`group_id` = ?,`name` = ?,`type` = ?,`is_work_team` = ?,`sort_order` = ?,`has_new_messages` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Group value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, value.id);
        }
        stmt.bindLong(2, value.groupId);
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        stmt.bindLong(4, value.type);
        final int _tmp;
        _tmp = value.isWorkTeam ? 1 : 0;
        stmt.bindLong(5, _tmp);
        stmt.bindLong(6, value.sortOrder);
        final int _tmp_1;
        _tmp_1 = value.hasNewMessages ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
        // Slot 8 is the WHERE key; a null id matches no row, so the update changes nothing.
        if (value.id == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.id);
        }
      }
    };
  }

  @Override
  public void insert(final Group group) {
    // Rejects the call when it is made from within a Room suspending transaction.
    __db.assertNotSuspendingTransaction();
    // endTransaction in finally rolls back unless setTransactionSuccessful was reached, so a
    // failed insert writes nothing.
    __db.beginTransaction();
    try {
      __insertionAdapterOfGroup.insert(group);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final Group group) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, which is dropped here; an id that is not stored
      // changes nothing and raises no error.
      __updateAdapterOfGroup.handle(group);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Group group) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same transaction pattern as insert; a Group whose id is not stored deletes nothing.
      __deletionAdapterOfGroup.handle(group);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Group> getAll() {
    // Sort order first; groups with the same sort order keep the order they were stored in.
    final String _sql = "SELECT * FROM `groups` ORDER BY sort_order, id";
    // Takes a statement with no arguments from Room's shared pool; it must be released again,
    // which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are found by column name once per call, so the column order of SELECT * does not
      // matter; a missing column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfIsWorkTeam = CursorUtil.getColumnIndexOrThrow(_cursor, "is_work_team");
      final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
      final int _cursorIndexOfHasNewMessages = CursorUtil.getColumnIndexOrThrow(_cursor, "has_new_messages");
      // Sized to the row count; an empty table gives an empty list, never null.
      final List<Group> _result = new ArrayList<Group>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Group _item;
        _item = new Group();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _item.id = null;
        } else {
          _item.id = _cursor.getLong(_cursorIndexOfId);
        }
        _item.groupId = _cursor.getInt(_cursorIndexOfGroupId);
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        _item.type = _cursor.getInt(_cursorIndexOfType);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsWorkTeam);
        _item.isWorkTeam = _tmp != 0;
        _item.sortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfHasNewMessages);
        _item.hasNewMessages = _tmp_1 != 0;
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the statement goes back to the pool, and both steps run even
      // when mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Group getGroup(final int groupId) {
    // Matches the server group id; returns null when no row matches.
    final String _sql = "SELECT * FROM `groups` WHERE group_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The server id is the only argument, bound at position 1.
    _statement.bindLong(_argIndex, groupId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfGroupId = CursorUtil.getColumnIndexOrThrow(_cursor, "group_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfIsWorkTeam = CursorUtil.getColumnIndexOrThrow(_cursor, "is_work_team");
      final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sort_order");
      final int _cursorIndexOfHasNewMessages = CursorUtil.getColumnIndexOrThrow(_cursor, "has_new_messages");
      final Group _result;
      // Only the first row is read; if several rows share a group_id, LIMIT 1 without ORDER BY
      // leaves it open which one is returned.
      if(_cursor.moveToFirst()) {
        _result = new Group();
        if (_cursor.isNull(_cursorIndexOfId)) {
          _result.id = null;
        } else {
          _result.id = _cursor.getLong(_cursorIndexOfId);
        }
        _result.groupId = _cursor.getInt(_cursorIndexOfGroupId);
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.name = null;
        } else {
          _result.name = _cursor.getString(_cursorIndexOfName);
        }
        _result.type = _cursor.getInt(_cursorIndexOfType);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsWorkTeam);
        _result.isWorkTeam = _tmp != 0;
        _result.sortOrder = _cursor.getInt(_cursorIndexOfSortOrder);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfHasNewMessages);
        _result.hasNewMessages = _tmp_1 != 0;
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
