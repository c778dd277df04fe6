/*
 * Stores and loads door keys in a SQLite table named DoorKey through Room, flattening each DoorKey
 * and its optional Person into one 20-column row. insertOrReplace, the three delete methods and
 * updateDoorKeyDevicePassword each open their own transaction around a shared prepared statement
 * that is released in a finally block. The three LiveData queries map rows back into objects on
 * the database's query executor and register a table observer on their first compute, so a later
 * write to DoorKey reruns the query and pushes a fresh result. getMaxId is the one read that runs
 * synchronously on the calling thread.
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

/**
 * Every statement and adapter is created once in the constructor and reused for the lifetime of
 * this object, all bound to the one RoomDatabase passed in.
 */
public final class DoorKeyDao_Impl implements DoorKeyDao {
    /**
     * Turns the authorizeTime list into the single string stored in column 11 and back; the same
     * instance serves the insert binding and every query mapping, so the two directions stay
     * paired.
     */
    private final AuthorizeTimeTypeConverter __authorizeTimeTypeConverter = new AuthorizeTimeTypeConverter();
    private final RoomDatabase __db;
    /**
     * Writes a whole DoorKey with INSERT OR REPLACE, so a row that conflicts on a unique or
     * primary key is removed and replaced, overwriting every column including the person columns
     * instead of failing.
     */
    private final EntityInsertionAdapter __insertionAdapterOfDoorKey;
    /**
     * Each shared statement below holds one fixed SQL string and hands out its compiled statement
     * through acquire and release, so each use must pair acquire with release.
     */
    private final SharedSQLiteStatement __preparedStmtOfDelete;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAllNonAdminKeys;
    private final SharedSQLiteStatement __preparedStmtOfUpdateDoorKeyDevicePassword;

    /**
     * Nothing runs against the database here; each anonymous class only supplies the SQL text, and
     * for the adapter the binding, for its statement.
     */
    public DoorKeyDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfDoorKey = new EntityInsertionAdapter<DoorKey>(__db) {
            public String createQuery() {
                // The placeholder order is the contract for bind below: positions 1 to 13 are
                // DoorKey fields and 14 to 20 are the embedded Person columns, so adding a column
                // means changing the column list, the count of ? marks and bind together.
                return "INSERT OR REPLACE INTO `DoorKey`(`id`,`title`,`lastUsedBy`,`lastUsedOn`,`ssid`,`bssid`,`capabilities`,`password`,`url`,`assignPersonCount`,`authorizeTime`,`isAdmin`,`isBluetooth`,`person_id`,`name`,`expiry`,`mobile`,`isActive`,`isInvited`,`self`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            // Each nullable string is checked first so an absent value is stored as an explicit
            // NULL through bindNull rather than passed to bindString.
            public void bind(SupportSQLiteStatement stmt, DoorKey value) {
                if (value.id == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.id);
                }
                if (value.title == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.title);
                }
                if (value.lastUsedBy == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.lastUsedBy);
                }
                if (value.lastUsedOn == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.lastUsedOn);
                }
                if (value.ssid == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.ssid);
                }
                if (value.getBssid() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getBssid());
                }
                if (value.getCapabilities() == null) {
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getCapabilities());
                }
                if (value.getPassword() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getPassword());
                }
                if (value.getUrl() == null) {
                    stmt.bindNull(9);
                } else {
                    stmt.bindString(9, value.getUrl());
                }
                // assignPersonCount is a primitive int, so it is widened to long and is never
                // stored as NULL.
                stmt.bindLong(10, (long) value.assignPersonCount);
                // Whatever string the converter returns is stored; if it returns null the column
                // becomes NULL, and the read path hands that null back to the converter.
                String _tmp = DoorKeyDao_Impl.this.__authorizeTimeTypeConverter.authorizeTimeListToString(value.authorizeTime);
                if (_tmp == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, _tmp);
                }
                // Booleans are stored as 1 or 0, which the isAdmin = 1 and isAdmin != 1 filters
                // and the isAdmin DESC sort rely on.
                stmt.bindLong(12, value.isAdmin ? 1 : 0);
                stmt.bindLong(13, value.isBluetooth ? 1 : 0);
                // A present Person always writes 0 or 1 into columns 18 to 20, never NULL, so the
                // read path's all-columns-NULL test never treats a stored Person as absent, even
                // when all of its strings are null.
                Person _tmpPerson = value.person;
                if (_tmpPerson != null) {
                    if (_tmpPerson.id == null) {
                        stmt.bindNull(14);
                    } else {
                        stmt.bindString(14, _tmpPerson.id);
                    }
                    if (_tmpPerson.name == null) {
                        stmt.bindNull(15);
                    } else {
                        stmt.bindString(15, _tmpPerson.name);
                    }
                    if (_tmpPerson.expiry == null) {
                        stmt.bindNull(16);
                    } else {
                        stmt.bindString(16, _tmpPerson.expiry);
                    }
                    if (_tmpPerson.mobile == null) {
                        stmt.bindNull(17);
                    } else {
                        stmt.bindString(17, _tmpPerson.mobile);
                    }
                    stmt.bindLong(18, _tmpPerson.isActive ? 1 : 0);
                    stmt.bindLong(19, _tmpPerson.isInvited ? 1 : 0);
                    stmt.bindLong(20, _tmpPerson.self ? 1 : 0);
                    // Returning here skips the NULL block below, which is reached only when the
                    // key has no Person.
                    return;
                }
                // With no Person, all seven embedded columns become NULL, which is exactly the
                // pattern the queries turn back into a null person.
                stmt.bindNull(14);
                stmt.bindNull(15);
                stmt.bindNull(16);
                stmt.bindNull(17);
                stmt.bindNull(18);
                stmt.bindNull(19);
                stmt.bindNull(20);
            }
        };
        // The id is bound at call time; a null id binds NULL, and because id = NULL is never true
        // in SQL, nothing is deleted.
        this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
            public String createQuery() {
                return "DELETE FROM DoorKey WHERE id = ?";
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            public String createQuery() {
                return "DELETE FROM DoorKey";
            }
        };
        // Removes rows whose isAdmin is 0; a row holding NULL there would survive because NULL !=
        // 1 is not true, though the insert path only ever stores 0 or 1.
        this.__preparedStmtOfDeleteAllNonAdminKeys = new SharedSQLiteStatement(__db) {
            public String createQuery() {
                return "DELETE FROM DoorKey WHERE isAdmin != 1";
            }
        };
        // Rewrites only the five connection columns of one key, leaving title, person and the
        // other columns untouched; parameter 6 is the id.
        this.__preparedStmtOfUpdateDoorKeyDevicePassword = new SharedSQLiteStatement(__db) {
            public String createQuery() {
                return "UPDATE DoorKey SET ssid = ?, bssid = ?, capabilities = ?, password = ?, url = ? WHERE id = ?";
            }
        };
    }

    /**
     * setTransactionSuccessful is reached only if insert does not throw, so endTransaction in
     * finally commits on success and rolls back on an exception, which then propagates to the
     * caller.
     */
    public void insertOrReplace(DoorKey doorKey) {
        this.__db.beginTransaction();
        try {
            this.__insertionAdapterOfDoorKey.insert(doorKey);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    /**
     * The shared statement is acquired before the transaction and released after it ends, so it
     * goes back for reuse even when execution throws.
     */
    public void delete(String doorKeyId) {
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDelete.acquire();
        this.__db.beginTransaction();
        try {
            if (doorKeyId == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, doorKeyId);
            }
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDelete.release(_stmt);
        }
    }

    /**
     * Empties the table, admin keys included; the LiveData queries observing DoorKey are
     * invalidated and, while observed, recompute to empty results.
     */
    public void deleteAll() {
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteAll.release(_stmt);
        }
    }

    /**
     * Keeps only admin keys: for example, rows with isAdmin 1, 0 and 0 leave one row.
     */
    public void deleteAllNonAdminKeys() {
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAllNonAdminKeys.acquire();
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteAllNonAdminKeys.release(_stmt);
        }
    }

    /**
     * Admin keys come first because isAdmin 1 sorts above 0 under DESC, then titles ascend
     * ignoring ASCII case: titles b and Front plus an admin key Zeta come out as Zeta, b, Front.
     */
    public LiveData<List<DoorKey>> getAllDoorKeys() {
        // The query takes no arguments and lives as long as the returned LiveData; it is released
        // only in finalize, not after each compute, because every recompute reruns the same
        // statement.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from DoorKey ORDER BY isAdmin DESC, title COLLATE NOCASE ASC", 0);
        return new ComputableLiveData<List<DoorKey>>(this.__db.getQueryExecutor()) {
            // Kept in a field because the tracker holds the observer only weakly; without this
            // strong reference the observer could be collected and updates would stop arriving.
            private InvalidationTracker.Observer _observer;

            protected List<DoorKey> compute() {
                List<DoorKey> _result;
                Person _tmpPerson;
                // The observer is registered lazily on the first compute and only once, since
                // later computes find the field already set.
                if (this._observer == null) {
                    this._observer = new InvalidationTracker.Observer("DoorKey") {
                        public void onInvalidated(@NonNull Set<String> tables) {
                            // Marks the LiveData stale so compute runs again and delivers the new
                            // table contents.
                            invalidate();
                        }
                    };
                    DoorKeyDao_Impl.this.__db.getInvalidationTracker().addWeakObserver(this._observer);
                }
                // This runs on the query executor, not the caller's thread; the cursor is closed
                // in finally even when mapping throws.
                Cursor _cursor = DoorKeyDao_Impl.this.__db.query(_statement);
                try {
                    // Column positions are looked up by name once per compute rather than per row;
                    // a missing column makes getColumnIndexOrThrow throw and the compute fails.
                    int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
                    int _cursorIndexOfLastUsedBy = _cursor.getColumnIndexOrThrow("lastUsedBy");
                    int _cursorIndexOfLastUsedOn = _cursor.getColumnIndexOrThrow("lastUsedOn");
                    int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
                    int _cursorIndexOfBssid = _cursor.getColumnIndexOrThrow("bssid");
                    int _cursorIndexOfCapabilities = _cursor.getColumnIndexOrThrow("capabilities");
                    int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
                    int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
                    int _cursorIndexOfAssignPersonCount = _cursor.getColumnIndexOrThrow("assignPersonCount");
                    int _cursorIndexOfAuthorizeTime = _cursor.getColumnIndexOrThrow("authorizeTime");
                    int _cursorIndexOfIsAdmin = _cursor.getColumnIndexOrThrow("isAdmin");
                    int _cursorIndexOfIsBluetooth = _cursor.getColumnIndexOrThrow("isBluetooth");
                    int _cursorIndexOfPersonId = _cursor.getColumnIndexOrThrow("person_id");
                    int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                    int _cursorIndexOfExpiry = _cursor.getColumnIndexOrThrow("expiry");
                    int _cursorIndexOfMobile = _cursor.getColumnIndexOrThrow("mobile");
                    int _cursorIndexOfIsActive = _cursor.getColumnIndexOrThrow("isActive");
                    int _cursorIndexOfIsInvited = _cursor.getColumnIndexOrThrow("isInvited");
                    int _cursorIndexOfSelf = _cursor.getColumnIndexOrThrow("self");
                    // The list is sized to the row count up front; an empty table yields an empty
                    // list, never null.
                    ArrayList<DoorKey> _result2 = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        // A Person is built when at least one of its seven columns is non-NULL; a
                        // row with only a mobile number still gets a Person whose other strings
                        // are null.
                        if (_cursor.isNull(_cursorIndexOfPersonId) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfExpiry) && _cursor.isNull(_cursorIndexOfMobile) && _cursor.isNull(_cursorIndexOfIsActive) && _cursor.isNull(_cursorIndexOfIsInvited) && _cursor.isNull(_cursorIndexOfSelf)) {
                            _tmpPerson = null;
                        } else {
                            _tmpPerson = new Person();
                            _tmpPerson.id = _cursor.getString(_cursorIndexOfPersonId);
                            _tmpPerson.name = _cursor.getString(_cursorIndexOfName);
                            _tmpPerson.expiry = _cursor.getString(_cursorIndexOfExpiry);
                            _tmpPerson.mobile = _cursor.getString(_cursorIndexOfMobile);
                            // Stored 1 and 0 map back to true and false; any non-zero value counts
                            // as true.
                            _tmpPerson.isActive = _cursor.getInt(_cursorIndexOfIsActive) != 0;
                            _tmpPerson.isInvited = _cursor.getInt(_cursorIndexOfIsInvited) != 0;
                            _tmpPerson.self = _cursor.getInt(_cursorIndexOfSelf) != 0;
                        }
                        DoorKey _item = new DoorKey();
                        _item.id = _cursor.getString(_cursorIndexOfId);
                        _item.title = _cursor.getString(_cursorIndexOfTitle);
                        _item.lastUsedBy = _cursor.getString(_cursorIndexOfLastUsedBy);
                        _item.lastUsedOn = _cursor.getString(_cursorIndexOfLastUsedOn);
                        _item.ssid = _cursor.getString(_cursorIndexOfSsid);
                        _item.setBssid(_cursor.getString(_cursorIndexOfBssid));
                        _item.setCapabilities(_cursor.getString(_cursorIndexOfCapabilities));
                        _item.setPassword(_cursor.getString(_cursorIndexOfPassword));
                        _item.setUrl(_cursor.getString(_cursorIndexOfUrl));
                        _item.assignPersonCount = _cursor.getInt(_cursorIndexOfAssignPersonCount);
                        // The stored text goes back through the same converter that produced it on
                        // insert, so a stored NULL reaches stringToAuthorizeTimeList as null.
                        _item.authorizeTime = DoorKeyDao_Impl.this.__authorizeTimeTypeConverter.stringToAuthorizeTimeList(_cursor.getString(_cursorIndexOfAuthorizeTime));
                        _item.isAdmin = _cursor.getInt(_cursorIndexOfIsAdmin) != 0;
                        _item.isBluetooth = _cursor.getInt(_cursorIndexOfIsBluetooth) != 0;
                        _item.person = _tmpPerson;
                        _result2.add(_item);
                    }
                    _result = _result2;
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // Returns the query to Room's pool once this LiveData object is garbage collected, so
            // release timing follows the collector rather than any call.
            protected void finalize() {
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Same observation and row mapping as getAllDoorKeys, limited to rows with isAdmin 1 and
     * sorted only by title, case-insensitively.
     */
    public LiveData<List<DoorKey>> getAllAdminDoorKeys() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from DoorKey WHERE isAdmin = 1 ORDER BY title COLLATE NOCASE ASC", 0);
        return new ComputableLiveData<List<DoorKey>>(this.__db.getQueryExecutor()) {
            private InvalidationTracker.Observer _observer;

            protected List<DoorKey> compute() {
                List<DoorKey> _result;
                Person _tmpPerson;
                // The observer watches the whole DoorKey table, so writes to non-admin keys also
                // trigger a recompute of this admin-only list.
                if (this._observer == null) {
                    this._observer = new InvalidationTracker.Observer("DoorKey") {
                        public void onInvalidated(@NonNull Set<String> tables) {
                            invalidate();
                        }
                    };
                    DoorKeyDao_Impl.this.__db.getInvalidationTracker().addWeakObserver(this._observer);
                }
                Cursor _cursor = DoorKeyDao_Impl.this.__db.query(_statement);
                try {
                    int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
                    int _cursorIndexOfLastUsedBy = _cursor.getColumnIndexOrThrow("lastUsedBy");
                    int _cursorIndexOfLastUsedOn = _cursor.getColumnIndexOrThrow("lastUsedOn");
                    int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
                    int _cursorIndexOfBssid = _cursor.getColumnIndexOrThrow("bssid");
                    int _cursorIndexOfCapabilities = _cursor.getColumnIndexOrThrow("capabilities");
                    int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
                    int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
                    int _cursorIndexOfAssignPersonCount = _cursor.getColumnIndexOrThrow("assignPersonCount");
                    int _cursorIndexOfAuthorizeTime = _cursor.getColumnIndexOrThrow("authorizeTime");
                    int _cursorIndexOfIsAdmin = _cursor.getColumnIndexOrThrow("isAdmin");
                    int _cursorIndexOfIsBluetooth = _cursor.getColumnIndexOrThrow("isBluetooth");
                    int _cursorIndexOfPersonId = _cursor.getColumnIndexOrThrow("person_id");
                    int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                    int _cursorIndexOfExpiry = _cursor.getColumnIndexOrThrow("expiry");
                    int _cursorIndexOfMobile = _cursor.getColumnIndexOrThrow("mobile");
                    int _cursorIndexOfIsActive = _cursor.getColumnIndexOrThrow("isActive");
                    int _cursorIndexOfIsInvited = _cursor.getColumnIndexOrThrow("isInvited");
                    int _cursorIndexOfSelf = _cursor.getColumnIndexOrThrow("self");
                    ArrayList<DoorKey> _result2 = new ArrayList<>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        // Same rule as in getAllDoorKeys: person is null only when all seven
                        // embedded columns are NULL.
                        if (_cursor.isNull(_cursorIndexOfPersonId) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfExpiry) && _cursor.isNull(_cursorIndexOfMobile) && _cursor.isNull(_cursorIndexOfIsActive) && _cursor.isNull(_cursorIndexOfIsInvited) && _cursor.isNull(_cursorIndexOfSelf)) {
                            _tmpPerson = null;
                        } else {
                            _tmpPerson = new Person();
                            _tmpPerson.id = _cursor.getString(_cursorIndexOfPersonId);
                            _tmpPerson.name = _cursor.getString(_cursorIndexOfName);
                            _tmpPerson.expiry = _cursor.getString(_cursorIndexOfExpiry);
                            _tmpPerson.mobile = _cursor.getString(_cursorIndexOfMobile);
                            _tmpPerson.isActive = _cursor.getInt(_cursorIndexOfIsActive) != 0;
                            _tmpPerson.isInvited = _cursor.getInt(_cursorIndexOfIsInvited) != 0;
                            _tmpPerson.self = _cursor.getInt(_cursorIndexOfSelf) != 0;
                        }
                        DoorKey _item = new DoorKey();
                        _item.id = _cursor.getString(_cursorIndexOfId);
                        _item.title = _cursor.getString(_cursorIndexOfTitle);
                        _item.lastUsedBy = _cursor.getString(_cursorIndexOfLastUsedBy);
                        _item.lastUsedOn = _cursor.getString(_cursorIndexOfLastUsedOn);
                        _item.ssid = _cursor.getString(_cursorIndexOfSsid);
                        _item.setBssid(_cursor.getString(_cursorIndexOfBssid));
                        _item.setCapabilities(_cursor.getString(_cursorIndexOfCapabilities));
                        _item.setPassword(_cursor.getString(_cursorIndexOfPassword));
                        _item.setUrl(_cursor.getString(_cursorIndexOfUrl));
                        _item.assignPersonCount = _cursor.getInt(_cursorIndexOfAssignPersonCount);
                        _item.authorizeTime = DoorKeyDao_Impl.this.__authorizeTimeTypeConverter.stringToAuthorizeTimeList(_cursor.getString(_cursorIndexOfAuthorizeTime));
                        _item.isAdmin = _cursor.getInt(_cursorIndexOfIsAdmin) != 0;
                        _item.isBluetooth = _cursor.getInt(_cursorIndexOfIsBluetooth) != 0;
                        _item.person = _tmpPerson;
                        _result2.add(_item);
                    }
                    _result = _result2;
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            protected void finalize() {
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * The id is bound once here, before the LiveData exists, so every recompute looks up the same
     * key.
     */
    public LiveData<DoorKey> getDoorKey(String doorKeyId) {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * from DoorKey WHERE id = ?", 1);
        // A null id binds NULL, which matches no row, so the LiveData emits null.
        if (doorKeyId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, doorKeyId);
        }
        return new ComputableLiveData<DoorKey>(this.__db.getQueryExecutor()) {
            private InvalidationTracker.Observer _observer;

            protected DoorKey compute() {
                Person _tmpPerson;
                DoorKey _result;
                // As in the list queries, a change to any DoorKey row, not only this one, reruns
                // the lookup.
                if (this._observer == null) {
                    this._observer = new InvalidationTracker.Observer("DoorKey") {
                        public void onInvalidated(@NonNull Set<String> tables) {
                            invalidate();
                        }
                    };
                    DoorKeyDao_Impl.this.__db.getInvalidationTracker().addWeakObserver(this._observer);
                }
                Cursor _cursor = DoorKeyDao_Impl.this.__db.query(_statement);
                try {
                    int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
                    int _cursorIndexOfTitle = _cursor.getColumnIndexOrThrow("title");
                    int _cursorIndexOfLastUsedBy = _cursor.getColumnIndexOrThrow("lastUsedBy");
                    int _cursorIndexOfLastUsedOn = _cursor.getColumnIndexOrThrow("lastUsedOn");
                    int _cursorIndexOfSsid = _cursor.getColumnIndexOrThrow("ssid");
                    int _cursorIndexOfBssid = _cursor.getColumnIndexOrThrow("bssid");
                    int _cursorIndexOfCapabilities = _cursor.getColumnIndexOrThrow("capabilities");
                    int _cursorIndexOfPassword = _cursor.getColumnIndexOrThrow("password");
                    int _cursorIndexOfUrl = _cursor.getColumnIndexOrThrow("url");
                    int _cursorIndexOfAssignPersonCount = _cursor.getColumnIndexOrThrow("assignPersonCount");
                    int _cursorIndexOfAuthorizeTime = _cursor.getColumnIndexOrThrow("authorizeTime");
                    int _cursorIndexOfIsAdmin = _cursor.getColumnIndexOrThrow("isAdmin");
                    int _cursorIndexOfIsBluetooth = _cursor.getColumnIndexOrThrow("isBluetooth");
                    int _cursorIndexOfPersonId = _cursor.getColumnIndexOrThrow("person_id");
                    int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
                    int _cursorIndexOfExpiry = _cursor.getColumnIndexOrThrow("expiry");
                    int _cursorIndexOfMobile = _cursor.getColumnIndexOrThrow("mobile");
                    int _cursorIndexOfIsActive = _cursor.getColumnIndexOrThrow("isActive");
                    int _cursorIndexOfIsInvited = _cursor.getColumnIndexOrThrow("isInvited");
                    int _cursorIndexOfSelf = _cursor.getColumnIndexOrThrow("self");
                    // Only the first row is mapped; when nothing matches, for example after delete
                    // removes this key, the LiveData emits null.
                    if (_cursor.moveToFirst()) {
                        if (_cursor.isNull(_cursorIndexOfPersonId) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfExpiry) && _cursor.isNull(_cursorIndexOfMobile) && _cursor.isNull(_cursorIndexOfIsActive) && _cursor.isNull(_cursorIndexOfIsInvited) && _cursor.isNull(_cursorIndexOfSelf)) {
                            _tmpPerson = null;
                        } else {
                            _tmpPerson = new Person();
                            _tmpPerson.id = _cursor.getString(_cursorIndexOfPersonId);
                            _tmpPerson.name = _cursor.getString(_cursorIndexOfName);
                            _tmpPerson.expiry = _cursor.getString(_cursorIndexOfExpiry);
                            _tmpPerson.mobile = _cursor.getString(_cursorIndexOfMobile);
                            _tmpPerson.isActive = _cursor.getInt(_cursorIndexOfIsActive) != 0;
                            _tmpPerson.isInvited = _cursor.getInt(_cursorIndexOfIsInvited) != 0;
                            _tmpPerson.self = _cursor.getInt(_cursorIndexOfSelf) != 0;
                        }
                        DoorKey _item = new DoorKey();
                        _item.id = _cursor.getString(_cursorIndexOfId);
                        _item.title = _cursor.getString(_cursorIndexOfTitle);
                        _item.lastUsedBy = _cursor.getString(_cursorIndexOfLastUsedBy);
                        _item.lastUsedOn = _cursor.getString(_cursorIndexOfLastUsedOn);
                        _item.ssid = _cursor.getString(_cursorIndexOfSsid);
                        _item.setBssid(_cursor.getString(_cursorIndexOfBssid));
                        _item.setCapabilities(_cursor.getString(_cursorIndexOfCapabilities));
                        _item.setPassword(_cursor.getString(_cursorIndexOfPassword));
                        _item.setUrl(_cursor.getString(_cursorIndexOfUrl));
                        _item.assignPersonCount = _cursor.getInt(_cursorIndexOfAssignPersonCount);
                        _item.authorizeTime = DoorKeyDao_Impl.this.__authorizeTimeTypeConverter.stringToAuthorizeTimeList(_cursor.getString(_cursorIndexOfAuthorizeTime));
                        _item.isAdmin = _cursor.getInt(_cursorIndexOfIsAdmin) != 0;
                        _item.isBluetooth = _cursor.getInt(_cursorIndexOfIsBluetooth) != 0;
                        _item.person = _tmpPerson;
                        _result = _item;
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            protected void finalize() {
                _statement.release();
            }
        }.getLiveData();
    }

    /**
     * Runs synchronously on the calling thread with no observer, and the query is released in
     * finally right after use rather than kept for reuse.
     */
    public Long getMaxId() {
        Long _result;
        // Casting to Long gives the values numeric affinity under SQLite's type rules, so ids 9
        // and 10 yield 10, where plain text comparison would yield 9.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT MAX(CAST(id AS Long)) from DoorKey", 0);
        Cursor _cursor = this.__db.query(_statement);
        try {
            // MAX over an empty table still returns one row holding NULL, so the method returns
            // null rather than zero when no keys exist.
            if (_cursor.moveToFirst()) {
                if (!_cursor.isNull(0)) {
                    _result = Long.valueOf(_cursor.getLong(0));
                    return _result;
                }
            }
            _result = null;
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns the number of rows changed, which is 0 when no row has that id, including when
     * bleDoorKeyId is null.
     */
    public long updateDoorKeyDevicePassword(String ssid, String bssid, String capabilities, String password, String url, String bleDoorKeyId) {
        SupportSQLiteStatement _stmt = this.__preparedStmtOfUpdateDoorKeyDevicePassword.acquire();
        this.__db.beginTransaction();
        try {
            // Each null argument binds NULL, so passing null for any of the five values clears
            // that column instead of leaving it as it was.
            if (ssid == null) {
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, ssid);
            }
            if (bssid == null) {
                _stmt.bindNull(2);
            } else {
                _stmt.bindString(2, bssid);
            }
            if (capabilities == null) {
                _stmt.bindNull(3);
            } else {
                _stmt.bindString(3, capabilities);
            }
            if (password == null) {
                _stmt.bindNull(4);
            } else {
                _stmt.bindString(4, password);
            }
            if (url == null) {
                _stmt.bindNull(5);
            } else {
                _stmt.bindString(5, url);
            }
            if (bleDoorKeyId == null) {
                _stmt.bindNull(6);
            } else {
                _stmt.bindString(6, bleDoorKeyId);
            }
            // The count is captured before committing; if execution throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back.
            long _result = (long) _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfUpdateDoorKeyDevicePassword.release(_stmt);
        }
    }
}
