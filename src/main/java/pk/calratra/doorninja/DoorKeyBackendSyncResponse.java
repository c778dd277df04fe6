/*
 * Response that adds to DnResponse the list Gson reads from the JSON key updatedKeys.
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DoorKeyBackendSyncResponse extends DnResponse {
    @SerializedName("updatedKeys") public List<String> updatedKeys;
}
