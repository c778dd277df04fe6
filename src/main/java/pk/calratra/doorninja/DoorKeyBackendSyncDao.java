/*
 * Room access to the pending key-sync rows. Inserting a row whose id is already stored replaces
 * that row. Reads come either as LiveData or as plain lists on the calling thread. Deletes go by a
 * single id, by a set of ids or by clearing the table.
 */
package pk.calratra.doorninja;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface DoorKeyBackendSyncDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(DoorKeyBackendSync doorKeyBackendSync);

    @Query("DELETE FROM DoorKeyBackendSync")
    void deleteAll();

    @Query("DELETE FROM DoorKeyBackendSync WHERE id = :id")
    void delete(String id);

    @Query("SELECT * from DoorKeyBackendSync WHERE id = :id")
    LiveData<List<DoorKeyBackendSync>> getDoorKeyBackendSyncById(String id);

    @Query("SELECT * from DoorKeyBackendSync LIMIT :limit")
    LiveData<List<DoorKeyBackendSync>> getDoorKeyBackendSync(int limit);

    @Query("SELECT * from DoorKeyBackendSync LIMIT :limit")
    List<DoorKeyBackendSync> getDoorKeyBackendSyncSynchronous(int limit);

    /**
     * The upload service reads one type's batch with this query, and rows past the limit wait for
     * a later query.
     */
    @Query("SELECT * from DoorKeyBackendSync WHERE type = :type LIMIT :limit")
    List<DoorKeyBackendSync> getDoorKeyBackendSyncSynchronous(String type, int limit);

    @Query("DELETE FROM DoorKeyBackendSync WHERE id IN (:ids)")
    void deleteByIds(String... ids);
}
