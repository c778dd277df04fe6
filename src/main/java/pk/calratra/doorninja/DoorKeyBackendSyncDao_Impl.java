/*
 * Implements the DoorKeyBackendSync DAO over a RoomDatabase, mapping the table's seven text
 * columns (type, id, ssid, bssid, capabilities, password, url) to and from DoorKeyBackendSync
 * objects. Writes run inside explicit transactions. Inserts go through an insertion adapter,
 * single and full deletes through reusable shared statements, and multi-id deletes through a
 * statement compiled for each call. Reads either run at once on the calling thread and return a
 * list, or return LiveData that queries on the database's query executor and runs again whenever
 * the invalidation tracker reports a change to the table.
 */
package pk.calratra.doorninja;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.lifecycle.ComputableLiveData;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DoorKeyBackendSyncDao_Impl implements DoorKeyBackendSyncDao {
  // Database that every statement, transaction, query and invalidation observer in this class goes
  // through.
  private final RoomDatabase __db;

  // Builds the INSERT OR REPLACE statement and binds an entity's seven fields to it; insert uses
  // it.
  private final EntityInsertionAdapter __insertionAdapterOfDoorKeyBackendSync;

  // Compiled statement that deleteAll reuses; each acquire must be matched by a release so the
  // next caller can reuse it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  // Compiled statement that delete(String) reuses, under the same acquire and release rule as the
  // one above.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // Sets up the insertion adapter and the two shared delete statements; each SQL string is
  // compiled only when its statement is first acquired.
  public DoorKeyBackendSyncDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDoorKeyBackendSync = new EntityInsertionAdapter<DoorKeyBackendSync>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes an insert that clashes with an existing row's key replace that row
        // instead of failing, so insert also works as an update.
        return "INSERT OR REPLACE INTO `DoorKeyBackendSync`(`type`,`id`,`ssid`,`bssid`,`capabilities`,`password`,`url`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DoorKeyBackendSync value) {
        // Each field is bound at the position that matches the column list above, type at 1
        // through url at 7; nulls go through bindNull because bindString does not accept null.
        if (value.type == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.type);
        }
        if (value.id == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.id);
        }
        if (value.ssid == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.ssid);
        }
        if (value.getBssid() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getBssid());
        }
        if (value.getCapabilities() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCapabilities());
        }
        if (value.getPassword() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPassword());
        }
        if (value.getUrl() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getUrl());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM DoorKeyBackendSync";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM DoorKeyBackendSync WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(DoorKeyBackendSync m) {
    // setTransactionSuccessful is what lets endTransaction commit. If insert throws first,
    // endTransaction rolls back and the table is left unchanged.
    __db.beginTransaction();
    try {
      __insertionAdapterOfDoorKeyBackendSync.insert(m);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction and released only in the finally block
    // after endTransaction, so it is handed back whether or not the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void delete(String id) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null id binds SQL NULL, and id = NULL is never true in SQL, so delete(null) removes no
      // rows.
      if (id == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, id);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public LiveData<List<DoorKeyBackendSync>> getDoorKeyBackendSyncById(String id) {
    final String _sql = "SELECT * from DoorKeyBackendSync WHERE id = ?";
    // The query comes from a pool with one argument slot. It is bound once here and reused by
    // every later compute of the LiveData below, so it is released only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    // compute runs on the query executor, not on the caller's thread, whenever the LiveData needs
    // a value; getLiveData at the end hands out the LiveData it feeds.
    return new ComputableLiveData<List<DoorKeyBackendSync>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<DoorKeyBackendSync> compute() {
        // The observer is created and registered on the first compute only, and later computes
        // reuse it. It is added as a weak observer, so the tracker alone does not keep this object
        // alive. When DoorKeyBackendSync changes, invalidate() schedules another compute, so
        // observers get a fresh list after an insert or a delete.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("DoorKeyBackendSync") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Each row becomes a new DoorKeyBackendSync with all seven columns copied.
        // getColumnIndexOrThrow throws if a column is missing from the result, and the cursor is
        // closed in finally either way. An id with no matching row gives an empty list, not null.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
          final int _cursorIndexOfBssid = _cursor.getColumnIndexOrThrow("bssid");
          final int _cursorIndexOfCapabilities = _cursor.getColumnIndexOrThrow("capabilities");
          final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
          final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
          final List<DoorKeyBackendSync> _result = new ArrayList<DoorKeyBackendSync>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DoorKeyBackendSync _item;
            _item = new DoorKeyBackendSync();
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            _item.type = _tmpType;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item.id = _tmpId;
            final String _tmpSsid;
            _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
            _item.ssid = _tmpSsid;
            final String _tmpBssid;
            _tmpBssid = _cursor.getString(_cursorIndexOfBssid);
            _item.setBssid(_tmpBssid);
            final String _tmpCapabilities;
            _tmpCapabilities = _cursor.getString(_cursorIndexOfCapabilities);
            _item.setCapabilities(_tmpCapabilities);
            final String _tmpPassword;
            _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
            _item.setPassword(_tmpPassword);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _item.setUrl(_tmpUrl);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query goes back to the pool only when this object is finalized, because compute
      // may still run again until then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  // Gives the same live mapping as getDoorKeyBackendSyncById, but unfiltered and capped at limit
  // rows. There is no ORDER BY, so SQLite decides which rows fall within the cap.
  @Override
  public LiveData<List<DoorKeyBackendSync>> getDoorKeyBackendSync(int limit) {
    final String _sql = "SELECT * from DoorKeyBackendSync LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // In SQLite a negative LIMIT means no limit, so -1 returns every row and 0 returns none.
    _statement.bindLong(_argIndex, limit);
    return new ComputableLiveData<List<DoorKeyBackendSync>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<DoorKeyBackendSync> compute() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("DoorKeyBackendSync") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
          final int _cursorIndexOfBssid = _cursor.getColumnIndexOrThrow("bssid");
          final int _cursorIndexOfCapabilities = _cursor.getColumnIndexOrThrow("capabilities");
          final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
          final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
          final List<DoorKeyBackendSync> _result = new ArrayList<DoorKeyBackendSync>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final DoorKeyBackendSync _item;
            _item = new DoorKeyBackendSync();
            final String _tmpType;
            _tmpType = _cursor.getString(_cursorIndexOfType);
            _item.type = _tmpType;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _item.id = _tmpId;
            final String _tmpSsid;
            _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
            _item.ssid = _tmpSsid;
            final String _tmpBssid;
            _tmpBssid = _cursor.getString(_cursorIndexOfBssid);
            _item.setBssid(_tmpBssid);
            final String _tmpCapabilities;
            _tmpCapabilities = _cursor.getString(_cursorIndexOfCapabilities);
            _item.setCapabilities(_tmpCapabilities);
            final String _tmpPassword;
            _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
            _item.setPassword(_tmpPassword);
            final String _tmpUrl;
            _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            _item.setUrl(_tmpUrl);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  // Runs the capped query directly on the calling thread and returns the mapped list; unlike the
  // LiveData variant, it does not follow later changes.
  @Override
  public List<DoorKeyBackendSync> getDoorKeyBackendSyncSynchronous(int limit) {
    final String _sql = "SELECT * from DoorKeyBackendSync LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
      final int _cursorIndexOfBssid = _cursor.getColumnIndexOrThrow("bssid");
      final int _cursorIndexOfCapabilities = _cursor.getColumnIndexOrThrow("capabilities");
      final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final List<DoorKeyBackendSync> _result = new ArrayList<DoorKeyBackendSync>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DoorKeyBackendSync _item;
        _item = new DoorKeyBackendSync();
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item.type = _tmpType;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item.id = _tmpId;
        final String _tmpSsid;
        _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
        _item.ssid = _tmpSsid;
        final String _tmpBssid;
        _tmpBssid = _cursor.getString(_cursorIndexOfBssid);
        _item.setBssid(_tmpBssid);
        final String _tmpCapabilities;
        _tmpCapabilities = _cursor.getString(_cursorIndexOfCapabilities);
        _item.setCapabilities(_tmpCapabilities);
        final String _tmpPassword;
        _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
        _item.setPassword(_tmpPassword);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item.setUrl(_tmpUrl);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The query is released right after the cursor closes, because nothing uses it after this
      // call.
      _statement.release();
    }
  }

  // Filters by type before capping at limit. type binds at index 1 and limit at index 2, matching
  // the placeholder order in the SQL.
  @Override
  public List<DoorKeyBackendSync> getDoorKeyBackendSyncSynchronous(String type, int limit) {
    final String _sql = "SELECT * from DoorKeyBackendSync WHERE type = ? LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null type binds SQL NULL, which type = ? never matches, so the result is empty.
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
      final int _cursorIndexOfBssid = _cursor.getColumnIndexOrThrow("bssid");
      final int _cursorIndexOfCapabilities = _cursor.getColumnIndexOrThrow("capabilities");
      final int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
      final int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
      final List<DoorKeyBackendSync> _result = new ArrayList<DoorKeyBackendSync>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final DoorKeyBackendSync _item;
        _item = new DoorKeyBackendSync();
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        _item.type = _tmpType;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item.id = _tmpId;
        final String _tmpSsid;
        _tmpSsid = _cursor.getString(_cursorIndexOfSsid);
        _item.ssid = _tmpSsid;
        final String _tmpBssid;
        _tmpBssid = _cursor.getString(_cursorIndexOfBssid);
        _item.setBssid(_tmpBssid);
        final String _tmpCapabilities;
        _tmpCapabilities = _cursor.getString(_cursorIndexOfCapabilities);
        _item.setCapabilities(_tmpCapabilities);
        final String _tmpPassword;
        _tmpPassword = _cursor.getString(_cursorIndexOfPassword);
        _item.setPassword(_tmpPassword);
        final String _tmpUrl;
        _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
        _item.setUrl(_tmpUrl);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Deletes every row whose id is in ids with one statement. The SQL is built on each call with
  // one placeholder per id, so two ids give WHERE id IN (?,?) with the ids bound at 1 and 2. The
  // statement is therefore compiled fresh each time rather than shared.
  @Override
  public void deleteByIds(String... ids) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM DoorKeyBackendSync WHERE id IN (");
    final int _inputSize = ids.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (String _item : ids) {
      // A null entry binds NULL, which IN never matches. It still takes up its placeholder, so
      // later ids keep their positions.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex++;
    }
    // Only the execution runs inside the transaction; compiling and binding happen before it.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
