/*
 * Room DAO for the KeyUsage table: single inserts, deletes by one id, by many ids or of all rows,
 * and reads either as observable LiveData or as a one-off list returned on the calling thread.
 */
package pk.calratra.doorninja;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

@SuppressWarnings("ALL")
@Dao
public interface KeyUsageDao {

    @Insert
    void insert(KeyUsage keyUsage);

    @Query("DELETE FROM KeyUsage")
    void deleteAll();

    @Query("DELETE FROM KeyUsage WHERE id = :keyUsageId")
    void delete(String keyUsageId);

    @Query("SELECT * from KeyUsage WHERE key_id = :doorKeyId ORDER BY id DESC")
    LiveData<List<KeyUsage>> getKeyUsagesByKeyId(String doorKeyId);

    @Query("SELECT * from KeyUsage LIMIT :limit")
    LiveData<List<KeyUsage>> getKeyUsages(int limit);

    @Query("SELECT * from KeyUsage LIMIT :limit")
    List<KeyUsage> getKeyUsagesSynchronous(int limit);

    /**
     * Varargs let one statement remove any number of rows by id.
     */
    @Query("DELETE FROM KeyUsage WHERE id IN (:keyUsageIds)")
    void deleteByIds(long... keyUsageIds);

}
