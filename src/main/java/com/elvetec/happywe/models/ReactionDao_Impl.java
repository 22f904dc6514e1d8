/*
 * The constructor builds one insert adapter and one delete adapter over the shared database, and
 * each DAO method runs a single adapter call inside its own transaction. Insert binds all five
 * columns under INSERT OR REPLACE, while delete binds only reaction_id.
 */
package com.elvetec.happywe.models;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

/**
 * Implements ReactionDao over the `reactions` table, keyed by the server reaction id: each timeline
 * load stores its reactions again, and insert then replaces the row instead of adding one.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ReactionDao_Impl implements ReactionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Reaction> __insertionAdapterOfReaction;

  private final EntityDeletionOrUpdateAdapter<Reaction> __deletionAdapterOfReaction;

  public ReactionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReaction = new EntityInsertionAdapter<Reaction>(__db) {
      @Override
      protected String createQuery() {
        // Column order here fixes the bind indices 1 to 5 used in bind below.
        return "INSERT OR REPLACE INTO `reactions` (`reaction_id`,`update_id`,`username`,`message`,`timestamp`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Reaction value) {
        stmt.bindLong(1, value.reactionId);
        stmt.bindLong(2, value.updateId);
        // Username and message may be null, e.g. for a reaction without a user, and go through
        // bindNull.
        if (value.username == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.username);
        }
        if (value.message == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.message);
        }
        stmt.bindLong(5, value.timestamp);
      }
    };
    this.__deletionAdapterOfReaction = new EntityDeletionOrUpdateAdapter<Reaction>(__db) {
      @Override
      protected String createQuery() {
        // Only the key matters, so a Reaction with just reactionId set removes the row.
        return "DELETE FROM `reactions` WHERE `reaction_id` = ?";
      }

      @Override
      protected void bind(SupportSQLiteStatement stmt, Reaction value) {
        stmt.bindLong(1, value.reactionId);
      }
    };
  }

  @Override
  public void insert(final Reaction reaction) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfReaction.insert(reaction);
      // Marks the transaction for commit; if insert throws, this is skipped and endTransaction
      // rolls the write back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Reaction reaction) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The affected row count is discarded, so deleting an id that is not stored does nothing and
      // reports nothing.
      __deletionAdapterOfReaction.handle(reaction);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // This DAO needs no type converters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
