/*
 * Room table of app settings stored as key/value strings, with the same field names used by Gson.
 * The constants are key names.
 */
package pk.calratra.doorninja;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

/**
 * The unique index on key rejects a second row with the same key, and Room generates id when a row
 * is inserted with id 0.
 */
@Entity(tableName = "AppSetting", indices =@Index(value = "key",unique = true))
public class AppSetting {

    public static final String LOCK_MAIN_PAGE_URL = "lockMainPageUrl";
    public static final String DEFAULT_DOOR_LOCK_PASSWORD = "defaultDoorLockPassword";
    public static final String CHANGE_DOOR_LOCK_PASSWORD_URL = "changeDoorLockPasswordUrl";
    public static final String LOCK_URL = "lockURL";
    public static final String CONTACT_US = "contactUs";
    public static  final String IS_LOCK_URL_MANDATORY = "isLockUrlMandatory";

    @NonNull
    @SerializedName("id")
    @PrimaryKey(autoGenerate = true)
    public long id;

    @NonNull
    @SerializedName("key")
    public String key="";

    @SerializedName("value")
    public String value="";

}
