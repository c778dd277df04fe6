/*
 * Response that adds the key id Gson reads from the JSON key key_id, empty by default.
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

public class DoorKeyResponse extends DnResponse {
    @SerializedName("key_id") public String key_id = "";
}
