/*
 * Room DAO for AppSetting rows. It offers an insert that replaces on conflict, three kinds of
 * delete and a lookup of a single value by key.
 */
package pk.calratra.doorninja;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

@Dao
public interface AppSettingDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOrReplace(AppSetting appSetting);

    @Query("DELETE FROM AppSetting")
    void deleteAll();

    @Query("DELETE FROM AppSetting WHERE id = :id")
    void delete(long id);

    /**
     * LIKE compares ASCII letters case-insensitively and treats % and _ in the key as wildcards,
     * so one call can remove more than one row.
     */
    @Query("DELETE FROM AppSetting WHERE `key` LIKE :key")
    void deleteByKey(String key);

    @Query("SELECT value from AppSetting WHERE `key` LIKE :key")
    String getAppSettings(String key);
}
