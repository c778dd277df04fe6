/*
 * Room entity, also parsed by Gson, for one use of a door key: which key, which user and username,
 * and when. time holds the server's time string, which the history adapter converts for display.
 */
package pk.calratra.doorninja;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

@Entity(tableName = "KeyUsage")
public class KeyUsage {

    /**
     * Because autoGenerate is on, Room treats an id of 0 as unset and assigns a new id on insert.
     * Any id that Gson parsed from the server is stored as given.
     */
    @PrimaryKey(autoGenerate = true)
    @SerializedName("id")
    public long id;

    @SerializedName("key_id")
    public String key_id;

    @SerializedName("user_id")
    public String user_id = "";

    @SerializedName("time")
    public String time = "";

    @SerializedName("username")
    public String username = "";
}
