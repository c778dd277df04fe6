/*
 * Implements KeyUsageDao on Room's runtime classes. Each write opens a transaction on the shared
 * RoomDatabase and commits only after its statement succeeds. Reads bind parameters into pooled
 * RoomSQLiteQuery objects and map every cursor row onto a new KeyUsage field by field. The two
 * LiveData reads recompute on the database's query executor and register a weak invalidation
 * observer on the KeyUsage table, so any committed write to that table, including the deletes
 * here, triggers a fresh query. Fixed-text statements are compiled once and borrowed per call,
 * while deleteByIds builds its SQL per call because its placeholder count varies.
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

@SuppressWarnings("unchecked")
public final class KeyUsageDao_Impl implements KeyUsageDao {
  /**
   * Database that every statement, transaction and invalidation observer here is bound to.
   */
  private final RoomDatabase __db;

  /**
   * Binds a KeyUsage into the insert statement and executes it; reused for every insert call.
   */
  private final EntityInsertionAdapter __insertionAdapterOfKeyUsage;

  /**
   * SharedSQLiteStatement compiles its SQL once and lends the statement out through acquire, so
   * each use must be paired with release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Same pattern for the single-row delete; the id is rebound on each call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public KeyUsageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfKeyUsage = new EntityInsertionAdapter<KeyUsage>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so a KeyUsage with id 0 is inserted with a NULL
        // id and SQLite picks the key when id is the integer primary key, while id 7 is stored as
        // 7. OR ABORT makes a constraint conflict undo the statement and throw.
        return "INSERT OR ABORT INTO `KeyUsage`(`id`,`key_id`,`user_id`,`time`,`username`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, KeyUsage value) {
        stmt.bindLong(1, value.id);
        // Each nullable string is bound as NULL when null, because bindString rejects a null
        // value.
        if (value.key_id == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.key_id);
        }
        if (value.user_id == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.user_id);
        }
        if (value.time == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.time);
        }
        if (value.username == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.username);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM KeyUsage";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM KeyUsage WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(final KeyUsage keyUsage) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfKeyUsage.insert(keyUsage);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction and released only after it ends, returning
    // it for the next caller.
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
  public void delete(final String keyUsageId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      // A null id binds NULL, and since id = NULL is never true in SQL, nothing is deleted in that
      // case.
      if (keyUsageId == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, keyUsageId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public LiveData<List<KeyUsage>> getKeyUsagesByKeyId(String doorKeyId) {
    final String _sql = "SELECT * from KeyUsage WHERE key_id = ? ORDER BY id DESC";
    // Pooled query sized for one argument; it stays bound for the LiveData's lifetime, and every
    // recompute reuses the same doorKeyId.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (doorKeyId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, doorKeyId);
    }
    return new ComputableLiveData<List<KeyUsage>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<KeyUsage> compute() {
        // The observer is created on the first compute and kept in a field because addWeakObserver
        // holds it only weakly; without the field it could be collected and updates would stop.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("KeyUsage") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // Any change to KeyUsage marks the data stale, and ComputableLiveData runs compute
              // again on the executor.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // getColumnIndexOrThrow fails fast if a column is missing; indices are resolved once per
          // query rather than once per row.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfKeyId = _cursor.getColumnIndexOrThrow("key_id");
          final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
          final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
          final int _cursorIndexOfUsername = _cursor.getColumnIndexOrThrow("username");
          // Capacity is preset to the row count; an empty result yields an empty list, not null.
          final List<KeyUsage> _result = new ArrayList<KeyUsage>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final KeyUsage _item;
            _item = new KeyUsage();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            _item.key_id = _cursor.getString(_cursorIndexOfKeyId);
            _item.user_id = _cursor.getString(_cursorIndexOfUserId);
            _item.time = _cursor.getString(_cursorIndexOfTime);
            _item.username = _cursor.getString(_cursorIndexOfUsername);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed in finally so an exception while mapping rows does not leak the cursor.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public LiveData<List<KeyUsage>> getKeyUsages(int limit) {
    final String _sql = "SELECT * from KeyUsage LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // SQLite treats a negative LIMIT as no limit, so -1 returns every row; with no ORDER BY, which
    // rows fill the limit follows SQLite's scan order.
    _statement.bindLong(_argIndex, limit);
    return new ComputableLiveData<List<KeyUsage>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<KeyUsage> compute() {
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("KeyUsage") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfKeyId = _cursor.getColumnIndexOrThrow("key_id");
          final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
          final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
          final int _cursorIndexOfUsername = _cursor.getColumnIndexOrThrow("username");
          final List<KeyUsage> _result = new ArrayList<KeyUsage>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final KeyUsage _item;
            _item = new KeyUsage();
            _item.id = _cursor.getLong(_cursorIndexOfId);
            _item.key_id = _cursor.getString(_cursorIndexOfKeyId);
            _item.user_id = _cursor.getString(_cursorIndexOfUserId);
            _item.time = _cursor.getString(_cursorIndexOfTime);
            _item.username = _cursor.getString(_cursorIndexOfUsername);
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

  /**
   * Same query as getKeyUsages, but it runs once on the calling thread, and the query is released
   * as soon as the cursor closes.
   */
  @Override
  public List<KeyUsage> getKeyUsagesSynchronous(int limit) {
    final String _sql = "SELECT * from KeyUsage LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfKeyId = _cursor.getColumnIndexOrThrow("key_id");
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfUsername = _cursor.getColumnIndexOrThrow("username");
      final List<KeyUsage> _result = new ArrayList<KeyUsage>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final KeyUsage _item;
        _item = new KeyUsage();
        _item.id = _cursor.getLong(_cursorIndexOfId);
        _item.key_id = _cursor.getString(_cursorIndexOfKeyId);
        _item.user_id = _cursor.getString(_cursorIndexOfUserId);
        _item.time = _cursor.getString(_cursorIndexOfTime);
        _item.username = _cursor.getString(_cursorIndexOfUsername);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void deleteByIds(long... keyUsageIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The SQL is built per call because the placeholder count depends on the array: three ids give
    // DELETE FROM KeyUsage WHERE id IN (?,?,?), bound to positions 1 to 3 in array order.
    _stringBuilder.append("DELETE FROM KeyUsage WHERE id IN (");
    final int _inputSize = keyUsageIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled fresh on each call because its text changes with the id count, unlike the shared
    // statements in the constructor.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (long _item : keyUsageIds) {
        _stmt.bindLong(_argIndex, _item); _argIndex ++;
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }
}
