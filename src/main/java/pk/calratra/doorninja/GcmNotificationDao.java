/*
 * Room queries for the GcmNotification table: an insert that overwrites any row with the same id,
 * deletion of one row by id or of all rows, a read of every row at once, and observation of one
 * row by id as LiveData.
 */
package pk.calratra.doorninja;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface GcmNotificationDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOrReplace(GcmNotification gcmNotification);

    @Query("DELETE FROM GcmNotification")
    void deleteAll();

    @Query("DELETE FROM GcmNotification WHERE id = :gcmNotificationId")
    public void delete(String gcmNotificationId);

    @Query("SELECT * from GcmNotification")
    List<GcmNotification> getAllGcmNotifications();

    @Query("SELECT * from GcmNotification WHERE id = :gcmNotificationId")
    LiveData<GcmNotification> getGcmNotification(String gcmNotificationId);
}
