/*
 * Runs the GcmNotificationDao operations against a RoomDatabase. The insert uses an adapter that
 * binds only the id column, and the two deletes reuse shared compiled statements that are acquired
 * and released around each call. Every write runs inside its own transaction. The list query
 * copies cursor rows into new objects holding only the id. The single-row query returns LiveData
 * whose value is recomputed on the database's query executor whenever the invalidation tracker
 * reports a change to GcmNotification.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class GcmNotificationDao_Impl implements GcmNotificationDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfGcmNotification;

  /**
   * Shared statements are compiled once per DAO and handed out by acquire, and each caller must
   * release them so they can be reused.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfDelete;

  public GcmNotificationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGcmNotification = new EntityInsertionAdapter<GcmNotification>(__db) {
      @Override
      public String createQuery() {
        // Only id is written because Room ignores the entity's other fields. OR REPLACE overwrites
        // any row with the same id.
        return "INSERT OR REPLACE INTO `GcmNotification`(`id`) VALUES (?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GcmNotification value) {
        if (value.id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.id);
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM GcmNotification";
        return _query;
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM GcmNotification WHERE id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertOrReplace(GcmNotification GcmNotification) {
    // If insert throws, setTransactionSuccessful is skipped, so endTransaction in finally rolls
    // the insert back before the exception propagates.
    __db.beginTransaction();
    try {
      __insertionAdapterOfGcmNotification.insert(GcmNotification);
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
      // Released after the transaction ends, even on failure, so the shared statement can be
      // acquired again.
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void delete(final String gcmNotificationId) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null id binds SQL NULL, and "id = NULL" matches no row, so delete(null) removes nothing.
      if (gcmNotificationId == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, gcmNotificationId);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public List<GcmNotification> getAllGcmNotifications() {
    final String _sql = "SELECT * from GcmNotification";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      // Sized from the row count. An empty table yields an empty list, never null.
      final List<GcmNotification> _result = new ArrayList<GcmNotification>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GcmNotification _item;
        _item = new GcmNotification();
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        _item.id = _tmpId;
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<GcmNotification> getGcmNotification(String gcmNotificationId) {
    final String _sql = "SELECT * from GcmNotification WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (gcmNotificationId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, gcmNotificationId);
    }
    return new ComputableLiveData<GcmNotification>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected GcmNotification compute() {
        // The observer is created and registered on the first compute only. The tracker holds it
        // weakly, and any change to the table calls invalidate, which reruns compute.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("GcmNotification") {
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
          final GcmNotification _result;
          // No matching row gives a null value. Because id is the primary key, at most one row can
          // match.
          if(_cursor.moveToFirst()) {
            _result = new GcmNotification();
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            _result.id = _tmpId;
          } else {
            _result = null;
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
}
