/*
 * Gson shape of a backend reply that carries a DoorKeyResponse under "response".
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

public class DoorKeyBO extends BO {
    @SerializedName("response")
    public DoorKeyResponse response;
}
