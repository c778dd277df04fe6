/*
 * Room entity and Gson model for one user profile row in the Personal table. user_id is the
 * non-null primary key, so under PersonalDao's REPLACE strategy, inserting another row with the
 * same user_id overwrites the existing row.
 */
package pk.calratra.doorninja;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

@Entity(tableName = "Personal")
public class Personal {

    @SerializedName("user_id")
    @NonNull
    @PrimaryKey
    public String user_id = "";

    @SerializedName("mobile")
    public String mobile = "";

    @SerializedName("email")
    public String email = "";

    @SerializedName("fullname")
    public String fullname = "";

    @SerializedName("user_type")
    public String user_type = "";

    @SerializedName("unique_id")
    public String unique_id = "";

}
