/*
 * Gson shape of the backend's reply to a key-sync upload, read from "response".
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

public class DoorKeyBackendSyncBO extends BO {
    @SerializedName("response")
    public DoorKeyBackendSyncResponse response;
}
