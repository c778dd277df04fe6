/*
 * Room data access interface that inserts or replaces a Personal row, deletes all such rows,
 * observes at most one row as LiveData, and synchronously reads up to a given number of KeyUsage
 * rows.
 */
package pk.calratra.doorninja;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

@Dao
public interface PersonalDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOrReplace(Personal personal);

    @Query("DELETE FROM Personal")
    void deleteAll();

    @Query("SELECT * from Personal LIMIT 1")
    LiveData<List<Personal>> getPersonal();

    @Query("SELECT * from KeyUsage LIMIT :limit")
    List<KeyUsage> getKeyUsagesSynchronous(int limit);

}
