/*
 * Room implementation of AppSettingDao over the given database. The constructor builds one
 * insertion adapter and three reusable delete statements. Each write method runs its statement
 * inside its own transaction, and the transaction commits only if execution returns without
 * throwing. The read borrows a pooled query, binds the key and reads only the first cursor row.
 * Each statement is acquired before use and released in a finally block afterwards.
 */
package pk.calratra.doorninja;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class AppSettingDao_Impl implements AppSettingDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfAppSetting;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByKey;

  public AppSettingDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppSetting = new EntityInsertionAdapter<AppSetting>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so a setting built without an id is inserted
        // with a NULL id rather than the value 0.
        return "INSERT OR REPLACE INTO `AppSetting`(`id`,`key`,`value`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppSetting value) {
        // Columns bind in the order given in createQuery: 1 is id, 2 is key, 3 is value. Null
        // strings are bound with bindNull because bindString does not accept null.
        stmt.bindLong(1, value.id);
        if (value.key == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.key);
        }
        if (value.value == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.value);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM AppSetting";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM AppSetting WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByKey = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM AppSetting WHERE `key` LIKE ?";
        return _query;
      }
    };
  }

  @Override
  public void insertOrReplace(final AppSetting appSetting) {
    // If setTransactionSuccessful is not reached before endTransaction, the insert rolls back. An
    // exception from insert therefore leaves the table unchanged and passes up to the caller.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppSetting.insert(appSetting);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release runs in finally after endTransaction, so the shared statement goes back for reuse
      // whether or not the delete threw.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void delete(final long id) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      // SQLite parameter indexes start at 1.
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, id);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void deleteByKey(final String key) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByKey.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null key binds NULL, and LIKE NULL matches no row, so deleteByKey(null) deletes nothing.
      if (key == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, key);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByKey.release(_stmt);
    }
  }

  @Override
  public String getAppSettings(final String key) {
    final String _sql = "SELECT value from AppSetting WHERE `key` LIKE ?";
    // The second argument is the number of bind parameters. The pooled query is returned in the
    // finally block, after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final String _result;
      // Only the first row is read, and the query sets no order for several LIKE matches. No match
      // returns null, and so does a stored NULL value, so the caller cannot tell the two apart.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
