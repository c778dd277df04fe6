/*
 * Request body that carries a single string, iosSharedKeysInfo, serialized by Gson under the same
 * name.
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

public class IosSharedDoorKeyBackendSyncRequestBO {
    @SerializedName("iosSharedKeysInfo")
    public String iosSharedKeysInfo = "";

    public IosSharedDoorKeyBackendSyncRequestBO(String iosSharedKeysInfo){
        this.iosSharedKeysInfo = iosSharedKeysInfo;
    }
}
