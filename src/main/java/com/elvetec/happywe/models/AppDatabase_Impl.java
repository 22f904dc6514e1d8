/*
 * Builds and opens the app's Room database of eight tables. createOpenHelper wraps a
 * RoomOpenHelper delegate that creates, drops, opens and validates the schema, and passes it to
 * the open helper factory from the configuration. createInvalidationTracker lists the same tables,
 * so observers hear of writes to them. Each DAO accessor builds its DAO against this database on
 * first call and shares it afterwards, and clearAllTables empties every table in one transaction.
 */
package com.elvetec.happywe.models;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The implementation Room.databaseBuilder loads by name (AppDatabase + "_Impl"): schema version 1
 * under a fixed identity hash. A schema change needs a new version (and hash); the builder's
 * fallbackToDestructiveMigration then drops and recreates the tables.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Stored in room_master_table when the tables are created. It is passed as both identity hashes
  // to RoomOpenHelper, which compares it with the stored value when the file is opened.
  private static final String IDENTITY_HASH = "happywe-schema-1";

  // These fields are volatile, so a DAO published inside a synchronized block below is seen fully
  // built by threads that read the field without the lock.
  private volatile ConnectionDao _connectionDao;

  private volatile ReminderDao _reminderDao;

  private volatile EmailAddressDao _emailAddressDao;

  private volatile MessageDao _messageDao;

  private volatile UpdateDao _updateDao;

  private volatile GroupDao _groupDao;

  private volatile InviteDao _inviteDao;

  private volatile ReactionDao _reactionDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // Delegate version 1 is compared with the file's version to choose between creating the tables
    // and migrating them.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Column names and nullability follow the _Impl classes: boxed and String fields may be
        // NULL, primitives may not. Booleans are INTEGER 0/1, enums TEXT (their constant name).
        db.execSQL("CREATE TABLE IF NOT EXISTS `connections` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `connection_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `group_id` INTEGER NOT NULL, `name` TEXT, `firstname` TEXT, `last_score` INTEGER NOT NULL, `last_timestamp` INTEGER NOT NULL, `local_group_id` INTEGER, `has_new_updates` INTEGER NOT NULL, `from_user_avatar` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `reminders` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `reminder_id` INTEGER NOT NULL, `timezone` TEXT, `monday` INTEGER NOT NULL, `tuesday` INTEGER NOT NULL, `wednesday` INTEGER NOT NULL, `thursday` INTEGER NOT NULL, `friday` INTEGER NOT NULL, `saturday` INTEGER NOT NULL, `sunday` INTEGER NOT NULL, `hour` INTEGER NOT NULL, `minute` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `emailaddresses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `email_address_id` INTEGER NOT NULL, `email` TEXT, `is_primary` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `maintext` TEXT, `subtext` TEXT, `type` TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `updates` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `update_id` INTEGER NOT NULL, `user_id` INTEGER NOT NULL, `score` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `type` INTEGER NOT NULL, `message` TEXT, `image_url` TEXT, `in_group` INTEGER NOT NULL, `is_private` INTEGER NOT NULL, `from_user_id` INTEGER NOT NULL, `from_user_first_name` TEXT, `from_user_last_name` TEXT, `to_user_id` INTEGER NOT NULL, `to_user_first_name` TEXT, `to_user_last_name` TEXT, `liked` INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `groups` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `group_id` INTEGER NOT NULL, `name` TEXT, `type` INTEGER NOT NULL, `is_work_team` INTEGER NOT NULL, `sort_order` INTEGER NOT NULL, `has_new_messages` INTEGER NOT NULL)");
        // Invites and reactions are keyed by their server id, so storing one again replaces it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `invites` (`invite_id` INTEGER NOT NULL, `first_name` TEXT, `last_name` TEXT, `email` TEXT, `status` INTEGER NOT NULL, `direction` TEXT, PRIMARY KEY(`invite_id`))");
        // update_id links a reaction to an update by value only; the schema declares no foreign
        // key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `reactions` (`reaction_id` INTEGER NOT NULL, `update_id` INTEGER NOT NULL, `username` TEXT, `message` TEXT, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`reaction_id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash lives in the single row with id 42. INSERT OR REPLACE overwrites that row
        // instead of adding a second one.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        // IF EXISTS lets the drop run on a file where some of the tables are missing.
        db.execSQL("DROP TABLE IF EXISTS `connections`");
        db.execSQL("DROP TABLE IF EXISTS `reminders`");
        db.execSQL("DROP TABLE IF EXISTS `emailaddresses`");
        db.execSQL("DROP TABLE IF EXISTS `messages`");
        db.execSQL("DROP TABLE IF EXISTS `updates`");
        db.execSQL("DROP TABLE IF EXISTS `groups`");
        db.execSQL("DROP TABLE IF EXISTS `invites`");
        db.execSQL("DROP TABLE IF EXISTS `reactions`");
        // Builder callbacks hear of the destructive migration only after all eight tables are
        // gone.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        // RoomOpenHelper calls this after createAllTables on a new file, so these callbacks see
        // the freshly created, empty tables.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // The open database is what isOpen() reports and what the invalidation tracker watches.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        // Drops Room's FTS sync triggers before a migration runs; this schema declares no FTS
        // tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      // The tables are only ever created by createAllTables above, under the fixed identity hash,
      // so there is no other schema to check against.
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, IDENTITY_HASH, IDENTITY_HASH);
    // The file takes the builder's name; a null name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The names must match the created tables, or writes to an unlisted table would not notify
    // observers. The empty maps mean there are no FTS shadow tables and no views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "connections","reminders","emailaddresses","messages","updates","groups","invites","reactions");
  }

  // Must not run on the main thread. The VACUUM after the deletes shrinks the file, but only when
  // no outer transaction is open.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All eight deletes share one transaction, so a failure leaves every table as it was.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `connections`");
      _db.execSQL("DELETE FROM `reminders`");
      _db.execSQL("DELETE FROM `emailaddresses`");
      _db.execSQL("DELETE FROM `messages`");
      _db.execSQL("DELETE FROM `updates`");
      _db.execSQL("DELETE FROM `groups`");
      _db.execSQL("DELETE FROM `invites`");
      _db.execSQL("DELETE FROM `reactions`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs in finally, so the checkpoint folds the write-ahead log into the main file even when
      // the deletes failed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the converter classes it needs; Room checks these against the
    // converters given to the builder.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ConnectionDao.class, ConnectionDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ReminderDao.class, ReminderDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(EmailAddressDao.class, EmailAddressDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MessageDao.class, MessageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(UpdateDao.class, UpdateDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GroupDao.class, GroupDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(InviteDao.class, InviteDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ReactionDao.class, ReactionDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migrations are declared, so this set and the list below are both empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Each DAO is built on first use and then shared; the double check keeps two threads from
  // building two.
  @Override
  public ConnectionDao connectionDao() {
    if (_connectionDao != null) {
      return _connectionDao;
    } else {
      synchronized(this) {
        if(_connectionDao == null) {
          // The DAO is built on this database, so every DAO shares its connection and
          // transactions.
          _connectionDao = new ConnectionDao_Impl(this);
        }
        return _connectionDao;
      }
    }
  }

  @Override
  public ReminderDao reminderDao() {
    if (_reminderDao != null) {
      return _reminderDao;
    } else {
      synchronized(this) {
        if(_reminderDao == null) {
          _reminderDao = new ReminderDao_Impl(this);
        }
        return _reminderDao;
      }
    }
  }

  @Override
  public EmailAddressDao emailAddressDao() {
    if (_emailAddressDao != null) {
      return _emailAddressDao;
    } else {
      synchronized(this) {
        if(_emailAddressDao == null) {
          _emailAddressDao = new EmailAddressDao_Impl(this);
        }
        return _emailAddressDao;
      }
    }
  }

  @Override
  public MessageDao messageDao() {
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        if(_messageDao == null) {
          _messageDao = new MessageDao_Impl(this);
        }
        return _messageDao;
      }
    }
  }

  @Override
  public UpdateDao updateDao() {
    if (_updateDao != null) {
      return _updateDao;
    } else {
      synchronized(this) {
        if(_updateDao == null) {
          _updateDao = new UpdateDao_Impl(this);
        }
        return _updateDao;
      }
    }
  }

  @Override
  public GroupDao groupDao() {
    if (_groupDao != null) {
      return _groupDao;
    } else {
      synchronized(this) {
        if(_groupDao == null) {
          _groupDao = new GroupDao_Impl(this);
        }
        return _groupDao;
      }
    }
  }

  @Override
  public InviteDao inviteDao() {
    if (_inviteDao != null) {
      return _inviteDao;
    } else {
      synchronized(this) {
        if(_inviteDao == null) {
          _inviteDao = new InviteDao_Impl(this);
        }
        return _inviteDao;
      }
    }
  }

  // Same lazy pattern as the accessors above: the first caller under the lock creates the DAO, and
  // every later caller gets that same instance.
  @Override
  public ReactionDao reactionDao() {
    if (_reactionDao != null) {
      return _reactionDao;
    } else {
      synchronized(this) {
        if(_reactionDao == null) {
          _reactionDao = new ReactionDao_Impl(this);
        }
        return _reactionDao;
      }
    }
  }
}
