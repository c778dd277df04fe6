/*
 * Implements PersonalDao over a RoomDatabase using explicitly bound SQL. Writes go through an
 * insertion adapter or a shared delete statement, each inside a transaction. getPersonal returns
 * LiveData that recomputes on Room's query executor whenever the Personal table is invalidated.
 * getKeyUsagesSynchronous runs its query on the calling thread, and both reads map cursor columns
 * to fields by name.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class PersonalDao_Impl implements PersonalDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfPersonal;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public PersonalDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Built once and reused for every insert; the SQL uses INSERT OR REPLACE, so an existing
    // user_id row is overwritten.
    this.__insertionAdapterOfPersonal = new EntityInsertionAdapter<Personal>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Personal`(`user_id`,`mobile`,`email`,`fullname`,`user_type`,`unique_id`) VALUES (?,?,?,?,?,?)";
      }

      // Placeholders are numbered from 1 in the column order of the INSERT; a null field is bound
      // as SQL NULL because bindString rejects null.
      @Override
      public void bind(SupportSQLiteStatement stmt, Personal value) {
        if (value.user_id == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.user_id);
        }
        if (value.mobile == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.mobile);
        }
        if (value.email == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.email);
        }
        if (value.fullname == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.fullname);
        }
        if (value.user_type == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.user_type);
        }
        if (value.unique_id == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.unique_id);
        }
      }
    };
    // Compiled once, handed out by acquire and returned by release, so repeated deletes reuse a
    // single statement.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Personal";
        return _query;
      }
    };
  }

  @Override
  public void insertOrReplace(Personal personal) {
    // endTransaction commits only if setTransactionSuccessful was reached; an exception from
    // insert skips that call and rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfPersonal.insert(personal);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // Acquired before the transaction and released in finally, so the shared statement is returned
    // even when the delete throws.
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
  public LiveData<List<Personal>> getPersonal() {
    final String _sql = "SELECT * from Personal LIMIT 1";
    // The query takes no arguments, so it has 0 bindings; the statement is reused by every
    // recompute and released only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return new ComputableLiveData<List<Personal>>(__db.getQueryExecutor()) {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<Personal> compute() {
        // The observer is created on the first compute only, so later recomputes do not register
        // duplicates.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("Personal") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // Any change to Personal marks the data stale and triggers another compute on the
              // executor.
              invalidate();
            }
          };
          // Room holds the observer weakly, and the field above keeps it alive for as long as this
          // LiveData object lives.
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        final Cursor _cursor = __db.query(_statement);
        try {
          // getColumnIndexOrThrow fails if a column is missing, instead of reading from a wrong
          // index.
          final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
          final int _cursorIndexOfMobile = _cursor.getColumnIndexOrThrow("mobile");
          final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("email");
          final int _cursorIndexOfFullname = _cursor.getColumnIndexOrThrow("fullname");
          final int _cursorIndexOfUserType = _cursor.getColumnIndexOrThrow("user_type");
          final int _cursorIndexOfUniqueId = _cursor.getColumnIndexOrThrow("unique_id");
          // With LIMIT 1 the list holds zero or one item; an empty table gives an empty list, not
          // null.
          final List<Personal> _result = new ArrayList<Personal>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Personal _item;
            _item = new Personal();
            _item.user_id = _cursor.getString(_cursorIndexOfUserId);
            _item.mobile = _cursor.getString(_cursorIndexOfMobile);
            _item.email = _cursor.getString(_cursorIndexOfEmail);
            _item.fullname = _cursor.getString(_cursorIndexOfFullname);
            _item.user_type = _cursor.getString(_cursorIndexOfUserType);
            _item.unique_id = _cursor.getString(_cursorIndexOfUniqueId);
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

  @Override
  public List<KeyUsage> getKeyUsagesSynchronous(int limit) {
    final String _sql = "SELECT * from KeyUsage LIMIT ?";
    // There is one binding slot, bound at index 1 because SQLite parameters start at 1; e.g. a
    // limit of 5 returns at most 5 rows, and a negative limit removes the bound in SQLite.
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
      // The statement is used only once here, so it is released together with the cursor.
      _statement.release();
    }
  }
}
