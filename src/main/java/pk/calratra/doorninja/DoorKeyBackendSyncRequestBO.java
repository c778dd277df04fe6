/*
 * Request body holding one bulk password, which Gson serializes under the JSON key bulkPassword.
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

public class DoorKeyBackendSyncRequestBO {
    @SerializedName("bulkPassword") public String bulkPassword = "";

    public DoorKeyBackendSyncRequestBO(String bulkPassword) {
        this.bulkPassword = bulkPassword;
    }
}
