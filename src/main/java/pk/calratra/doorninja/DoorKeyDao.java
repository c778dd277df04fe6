/*
 * Declares the Room queries over the DoorKey table: live reads, replace-on-conflict inserts,
 * deletes, a credential update by id, and a lookup of the largest numeric id.
 */
package pk.calratra.doorninja;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DoorKeyDao {

    /**
     * Admin keys come first, then keys ordered by title without regard to case.
     */
    @Query("SELECT * from DoorKey ORDER BY isAdmin DESC, title COLLATE NOCASE ASC")
    LiveData<List<DoorKey>> getAllDoorKeys();

    @Query("SELECT * from DoorKey WHERE isAdmin = 1 ORDER BY title COLLATE NOCASE ASC")
    LiveData<List<DoorKey>> getAllAdminDoorKeys();

    @Query("SELECT * from DoorKey WHERE id = :doorKeyId")
    LiveData<DoorKey> getDoorKey(String doorKeyId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOrReplace(DoorKey doorKey);

    @Query("DELETE FROM DoorKey WHERE id = :doorKeyId")
    void delete(String doorKeyId);

    @Query("DELETE FROM DoorKey")
    void deleteAll();

    /**
     * Rows whose isAdmin is NULL are kept as well, because NULL != 1 is not true in SQL.
     */
    @Query("DELETE FROM DoorKey WHERE isAdmin != 1")
    void deleteAllNonAdminKeys();

    @Query("UPDATE DoorKey SET ssid = :ssid, bssid = :bssid, capabilities = :capabilities, password = :password, url = :url WHERE id = :doorKeyId")
    long updateDoorKeyDevicePassword(String ssid, String bssid, String capabilities, String password, String url, String doorKeyId);

    /**
     * The CAST to Long gives the ids numeric affinity in SQLite, so ids "9" and "10" yield 10
     * rather than the text maximum. An empty table yields null.
     */
    @Query("SELECT MAX(CAST(id AS Long)) from DoorKey")
    Long getMaxId();
}
