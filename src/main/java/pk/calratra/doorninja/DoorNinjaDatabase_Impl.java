/*
 * Implements the abstract database. It builds the SQLite open helper whose callback creates,
 * drops, opens and checks the six tables at schema version 5, and it creates each DAO lazily, once
 * per table. When the file is opened, RoomOpenHelper calls createAllTables for a new file, or
 * validateMigration after a migration; validateMigration compares each table's real columns and
 * indices with the expected shape. clearAllTables empties every table in one transaction and then
 * compacts the file. The cached DAOs and the invalidation tracker are shared by every caller of
 * this instance.
 */
package pk.calratra.doorninja;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public final class DoorNinjaDatabase_Impl extends DoorNinjaDatabase {
  /**
   * Cached DAO fields start null and are assigned at most once, under the lock. They are volatile
   * so the unlocked fast path in each accessor sees a fully constructed DAO.
   */
  private volatile DoorKeyDao _doorKeyDao;

  private volatile PersonalDao _personalDao;

  private volatile KeyUsageDao _keyUsageDao;

  private volatile AppSettingDao _appSettingDao;

  private volatile GcmNotificationDao _gcmNotificationDao;

  private volatile DoorKeyBackendSyncDao _doorKeyBackendSyncDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The version passed to the delegate must equal the @Database version of 5. The hash strings
    // at the end are matched against the hash stored in room_master_table when the file opens, and
    // a mismatch makes the open fail.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Columns for primitive fields (assignPersonCount, isAdmin, isBluetooth) are INTEGER NOT
        // NULL. isActive, isInvited and self are nullable INTEGER columns, so they can hold no
        // value.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DoorKey` (`id` TEXT NOT NULL, `title` TEXT, `lastUsedBy` TEXT, `lastUsedOn` TEXT, `ssid` TEXT, `bssid` TEXT, `capabilities` TEXT, `password` TEXT, `url` TEXT, `assignPersonCount` INTEGER NOT NULL, `authorizeTime` TEXT, `isAdmin` INTEGER NOT NULL, `isBluetooth` INTEGER NOT NULL, `person_id` TEXT, `name` TEXT, `expiry` TEXT, `mobile` TEXT, `isActive` INTEGER, `isInvited` INTEGER, `self` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE  INDEX `index_DoorKey_title` ON `DoorKey` (`title`)");
        // The composite index leads with isAdmin, so it applies to filters on isAdmin, alone or
        // with title. The separate title index covers title on its own.
        _db.execSQL("CREATE  INDEX `index_DoorKey_isAdmin_title` ON `DoorKey` (`isAdmin`, `title`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Personal` (`user_id` TEXT NOT NULL, `mobile` TEXT, `email` TEXT, `fullname` TEXT, `user_type` TEXT, `unique_id` TEXT, PRIMARY KEY(`user_id`))");
        // With AUTOINCREMENT, SQLite never reuses the id of a deleted KeyUsage row, so new ids
        // keep rising.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `KeyUsage` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `key_id` TEXT, `user_id` TEXT, `time` TEXT, `username` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AppSetting` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `key` TEXT NOT NULL, `value` TEXT)");
        // The unique index allows only one AppSetting row per key. A second insert with an
        // existing key violates the constraint unless the insert uses a replace strategy.
        _db.execSQL("CREATE UNIQUE INDEX `index_AppSetting_key` ON `AppSetting` (`key`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `GcmNotification` (`id` TEXT NOT NULL, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DoorKeyBackendSync` (`type` TEXT, `id` TEXT NOT NULL, `ssid` TEXT, `bssid` TEXT, `capabilities` TEXT, `password` TEXT, `url` TEXT, PRIMARY KEY(`id`))");
        // room_master_table sits outside the entity tables. The fixed id 42 together with INSERT
        // OR REPLACE keeps exactly one row, which holds the schema hash checked on later opens.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"ec8c504ee0188927e307fa2df8c51527\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only entity tables are dropped. room_master_table stays, and the next createAllTables
        // overwrites its single row.
        _db.execSQL("DROP TABLE IF EXISTS `DoorKey`");
        _db.execSQL("DROP TABLE IF EXISTS `Personal`");
        _db.execSQL("DROP TABLE IF EXISTS `KeyUsage`");
        _db.execSQL("DROP TABLE IF EXISTS `AppSetting`");
        _db.execSQL("DROP TABLE IF EXISTS `GcmNotification`");
        _db.execSQL("DROP TABLE IF EXISTS `DoorKeyBackendSync`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks holds any callbacks registered on the database builder and is null when none
        // were added.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set and change tracking initialised on this connection before the
        // registered callbacks run, so that queries they issue go through a ready database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Column arguments are name, SQL type, not-null flag and position in the primary key. For
        // example, id is TEXT, not null and position 1 of the key, while 0 marks a column outside
        // the key. The map capacity of 20 matches the table's 20 columns.
        final HashMap<String, TableInfo.Column> _columnsDoorKey = new HashMap<String, TableInfo.Column>(20);
        _columnsDoorKey.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsDoorKey.put("title", new TableInfo.Column("title", "TEXT", false, 0));
        _columnsDoorKey.put("lastUsedBy", new TableInfo.Column("lastUsedBy", "TEXT", false, 0));
        _columnsDoorKey.put("lastUsedOn", new TableInfo.Column("lastUsedOn", "TEXT", false, 0));
        _columnsDoorKey.put("ssid", new TableInfo.Column("ssid", "TEXT", false, 0));
        _columnsDoorKey.put("bssid", new TableInfo.Column("bssid", "TEXT", false, 0));
        _columnsDoorKey.put("capabilities", new TableInfo.Column("capabilities", "TEXT", false, 0));
        _columnsDoorKey.put("password", new TableInfo.Column("password", "TEXT", false, 0));
        _columnsDoorKey.put("url", new TableInfo.Column("url", "TEXT", false, 0));
        _columnsDoorKey.put("assignPersonCount", new TableInfo.Column("assignPersonCount", "INTEGER", true, 0));
        _columnsDoorKey.put("authorizeTime", new TableInfo.Column("authorizeTime", "TEXT", false, 0));
        _columnsDoorKey.put("isAdmin", new TableInfo.Column("isAdmin", "INTEGER", true, 0));
        _columnsDoorKey.put("isBluetooth", new TableInfo.Column("isBluetooth", "INTEGER", true, 0));
        _columnsDoorKey.put("person_id", new TableInfo.Column("person_id", "TEXT", false, 0));
        _columnsDoorKey.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsDoorKey.put("expiry", new TableInfo.Column("expiry", "TEXT", false, 0));
        _columnsDoorKey.put("mobile", new TableInfo.Column("mobile", "TEXT", false, 0));
        _columnsDoorKey.put("isActive", new TableInfo.Column("isActive", "INTEGER", false, 0));
        _columnsDoorKey.put("isInvited", new TableInfo.Column("isInvited", "INTEGER", false, 0));
        _columnsDoorKey.put("self", new TableInfo.Column("self", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDoorKey = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDoorKey = new HashSet<TableInfo.Index>(2);
        _indicesDoorKey.add(new TableInfo.Index("index_DoorKey_title", false, Arrays.asList("title")));
        _indicesDoorKey.add(new TableInfo.Index("index_DoorKey_isAdmin_title", false, Arrays.asList("isAdmin", "title")));
        final TableInfo _infoDoorKey = new TableInfo("DoorKey", _columnsDoorKey, _foreignKeysDoorKey, _indicesDoorKey);
        // TableInfo.read loads the columns, foreign keys and indices actually present in the
        // opened file, and equals compares all three. If a migration left isAdmin nullable where
        // NOT NULL is expected, the check fails and the exception message shows both shapes.
        final TableInfo _existingDoorKey = TableInfo.read(_db, "DoorKey");
        if (! _infoDoorKey.equals(_existingDoorKey)) {
          throw new IllegalStateException("Migration didn't properly handle DoorKey(pk.calratra.doorninja.DoorKey).\n"
                  + " Expected:\n" + _infoDoorKey + "\n"
                  + " Found:\n" + _existingDoorKey);
        }
        // Personal's primary key is the text column user_id. The table has no foreign keys and no
        // indices.
        final HashMap<String, TableInfo.Column> _columnsPersonal = new HashMap<String, TableInfo.Column>(6);
        _columnsPersonal.put("user_id", new TableInfo.Column("user_id", "TEXT", true, 1));
        _columnsPersonal.put("mobile", new TableInfo.Column("mobile", "TEXT", false, 0));
        _columnsPersonal.put("email", new TableInfo.Column("email", "TEXT", false, 0));
        _columnsPersonal.put("fullname", new TableInfo.Column("fullname", "TEXT", false, 0));
        _columnsPersonal.put("user_type", new TableInfo.Column("user_type", "TEXT", false, 0));
        _columnsPersonal.put("unique_id", new TableInfo.Column("unique_id", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPersonal = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPersonal = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPersonal = new TableInfo("Personal", _columnsPersonal, _foreignKeysPersonal, _indicesPersonal);
        final TableInfo _existingPersonal = TableInfo.read(_db, "Personal");
        if (! _infoPersonal.equals(_existingPersonal)) {
          throw new IllegalStateException("Migration didn't properly handle Personal(pk.calratra.doorninja.Personal).\n"
                  + " Expected:\n" + _infoPersonal + "\n"
                  + " Found:\n" + _existingPersonal);
        }
        final HashMap<String, TableInfo.Column> _columnsKeyUsage = new HashMap<String, TableInfo.Column>(5);
        // The INTEGER id is the single primary-key column and must be non-null. It matches the
        // AUTOINCREMENT column created above.
        _columnsKeyUsage.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsKeyUsage.put("key_id", new TableInfo.Column("key_id", "TEXT", false, 0));
        _columnsKeyUsage.put("user_id", new TableInfo.Column("user_id", "TEXT", false, 0));
        _columnsKeyUsage.put("time", new TableInfo.Column("time", "TEXT", false, 0));
        _columnsKeyUsage.put("username", new TableInfo.Column("username", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysKeyUsage = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesKeyUsage = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoKeyUsage = new TableInfo("KeyUsage", _columnsKeyUsage, _foreignKeysKeyUsage, _indicesKeyUsage);
        final TableInfo _existingKeyUsage = TableInfo.read(_db, "KeyUsage");
        if (! _infoKeyUsage.equals(_existingKeyUsage)) {
          throw new IllegalStateException("Migration didn't properly handle KeyUsage(pk.calratra.doorninja.KeyUsage).\n"
                  + " Expected:\n" + _infoKeyUsage + "\n"
                  + " Found:\n" + _existingKeyUsage);
        }
        final HashMap<String, TableInfo.Column> _columnsAppSetting = new HashMap<String, TableInfo.Column>(3);
        _columnsAppSetting.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        // The not-null flag is true and the key position is 0: key is required but is not part of
        // the primary key, which is id.
        _columnsAppSetting.put("key", new TableInfo.Column("key", "TEXT", true, 0));
        _columnsAppSetting.put("value", new TableInfo.Column("value", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAppSetting = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAppSetting = new HashSet<TableInfo.Index>(1);
        // The second argument, true, marks this index unique, matching CREATE UNIQUE INDEX; a
        // plain index in the file would fail the comparison.
        _indicesAppSetting.add(new TableInfo.Index("index_AppSetting_key", true, Arrays.asList("key")));
        final TableInfo _infoAppSetting = new TableInfo("AppSetting", _columnsAppSetting, _foreignKeysAppSetting, _indicesAppSetting);
        final TableInfo _existingAppSetting = TableInfo.read(_db, "AppSetting");
        if (! _infoAppSetting.equals(_existingAppSetting)) {
          throw new IllegalStateException("Migration didn't properly handle AppSetting(pk.calratra.doorninja.AppSetting).\n"
                  + " Expected:\n" + _infoAppSetting + "\n"
                  + " Found:\n" + _existingAppSetting);
        }
        // The single text id is the whole row and its primary key.
        final HashMap<String, TableInfo.Column> _columnsGcmNotification = new HashMap<String, TableInfo.Column>(1);
        _columnsGcmNotification.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGcmNotification = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGcmNotification = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGcmNotification = new TableInfo("GcmNotification", _columnsGcmNotification, _foreignKeysGcmNotification, _indicesGcmNotification);
        final TableInfo _existingGcmNotification = TableInfo.read(_db, "GcmNotification");
        if (! _infoGcmNotification.equals(_existingGcmNotification)) {
          throw new IllegalStateException("Migration didn't properly handle GcmNotification(pk.calratra.doorninja.GcmNotification).\n"
                  + " Expected:\n" + _infoGcmNotification + "\n"
                  + " Found:\n" + _existingGcmNotification);
        }
        final HashMap<String, TableInfo.Column> _columnsDoorKeyBackendSync = new HashMap<String, TableInfo.Column>(7);
        // Columns are compared as a map, so putting type before id here does not matter; only
        // names and attributes must match the file.
        _columnsDoorKeyBackendSync.put("type", new TableInfo.Column("type", "TEXT", false, 0));
        _columnsDoorKeyBackendSync.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsDoorKeyBackendSync.put("ssid", new TableInfo.Column("ssid", "TEXT", false, 0));
        _columnsDoorKeyBackendSync.put("bssid", new TableInfo.Column("bssid", "TEXT", false, 0));
        _columnsDoorKeyBackendSync.put("capabilities", new TableInfo.Column("capabilities", "TEXT", false, 0));
        _columnsDoorKeyBackendSync.put("password", new TableInfo.Column("password", "TEXT", false, 0));
        _columnsDoorKeyBackendSync.put("url", new TableInfo.Column("url", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDoorKeyBackendSync = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDoorKeyBackendSync = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDoorKeyBackendSync = new TableInfo("DoorKeyBackendSync", _columnsDoorKeyBackendSync, _foreignKeysDoorKeyBackendSync, _indicesDoorKeyBackendSync);
        final TableInfo _existingDoorKeyBackendSync = TableInfo.read(_db, "DoorKeyBackendSync");
        if (! _infoDoorKeyBackendSync.equals(_existingDoorKeyBackendSync)) {
          throw new IllegalStateException("Migration didn't properly handle DoorKeyBackendSync(pk.calratra.doorninja.DoorKeyBackendSync).\n"
                  + " Expected:\n" + _infoDoorKeyBackendSync + "\n"
                  + " Found:\n" + _existingDoorKeyBackendSync);
        }
      }
    }, "ec8c504ee0188927e307fa2df8c51527", "653882e199cd092bb3d5ca52fbe2f08c");
    // The helper is named from the builder configuration, which is the file name passed in
    // getDatabase, and it uses the callback built above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The open-helper factory comes from the builder configuration. The helper it returns opens
    // the database file and runs the callback on create, open and upgrade.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only the tables named here report changes to observers of this database; a table left out
    // would not trigger invalidation.
    return new InvalidationTracker(this, "DoorKey", "Personal", "KeyUsage", "AppSetting", "GcmNotification", "DoorKeyBackendSync");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless the builder allowed main-thread queries, and getDatabase
    // does allow them.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All the deletes share one transaction. If any statement throws, setTransactionSuccessful
      // is skipped and endTransaction rolls back every table, so either all tables are emptied or
      // none.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `DoorKey`");
      _db.execSQL("DELETE FROM `Personal`");
      _db.execSQL("DELETE FROM `KeyUsage`");
      _db.execSQL("DELETE FROM `AppSetting`");
      _db.execSQL("DELETE FROM `GcmNotification`");
      _db.execSQL("DELETE FROM `DoorKeyBackendSync`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint copies logged pages back into the main file, and VACUUM then shrinks
      // the file. VACUUM runs only when no outer transaction is open, because SQLite refuses
      // VACUUM inside one. Table definitions stay; only rows are removed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DoorKeyDao doorKeyDao() {
    if (_doorKeyDao != null) {
      return _doorKeyDao;
    } else {
      synchronized(this) {
        if(_doorKeyDao == null) {
          _doorKeyDao = new DoorKeyDao_Impl(this);
        }
        return _doorKeyDao;
      }
    }
  }

  @Override
  public PersonalDao personalDao() {
    // The same lazy pattern as doorKeyDao: built with this database on the first call, then
    // returned from the cache.
    if (_personalDao != null) {
      return _personalDao;
    } else {
      synchronized(this) {
        if(_personalDao == null) {
          _personalDao = new PersonalDao_Impl(this);
        }
        return _personalDao;
      }
    }
  }

  @Override
  public KeyUsageDao keyUsageDao() {
    // KeyUsage's DAO is cached the same way, so every caller shares one instance per database.
    if (_keyUsageDao != null) {
      return _keyUsageDao;
    } else {
      synchronized(this) {
        if(_keyUsageDao == null) {
          _keyUsageDao = new KeyUsageDao_Impl(this);
        }
        return _keyUsageDao;
      }
    }
  }

  @Override
  public AppSettingDao appSettingsDao() {
    // The accessor is named appSettingsDao and its field _appSettingDao; both refer to the one
    // cached AppSetting DAO.
    if (_appSettingDao != null) {
      return _appSettingDao;
    } else {
      synchronized(this) {
        if(_appSettingDao == null) {
          _appSettingDao = new AppSettingDao_Impl(this);
        }
        return _appSettingDao;
      }
    }
  }

  @Override
  public GcmNotificationDao gcmNotificationDao() {
    // Built under the same lock as the other DAOs, so creating one DAO briefly blocks first-time
    // creation of the others.
    if (_gcmNotificationDao != null) {
      return _gcmNotificationDao;
    } else {
      synchronized(this) {
        if(_gcmNotificationDao == null) {
          _gcmNotificationDao = new GcmNotificationDao_Impl(this);
        }
        return _gcmNotificationDao;
      }
    }
  }

  @Override
  public DoorKeyBackendSyncDao doorKeyBackendSyncDao() {
    // This is the last cached DAO, for the DoorKeyBackendSync table, and it is built and reused
    // like the others.
    if (_doorKeyBackendSyncDao != null) {
      return _doorKeyBackendSyncDao;
    } else {
      synchronized(this) {
        if(_doorKeyBackendSyncDao == null) {
          _doorKeyBackendSyncDao = new DoorKeyBackendSyncDao_Impl(this);
        }
        return _doorKeyBackendSyncDao;
      }
    }
  }
}
