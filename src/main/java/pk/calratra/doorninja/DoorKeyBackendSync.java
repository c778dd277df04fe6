package pk.calratra.doorninja;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.SerializedName;

/**
 * A key's lock data waiting to be sent to the backend: "adminKeys" after a password change,
 * "iosSharedKeys" after an unlock of a key the backend asked to sync.
 */
@Entity(tableName = "DoorKeyBackendSync")
public class DoorKeyBackendSync {

    @SerializedName("type")
    public String type;

    @NonNull
    @PrimaryKey
    @SerializedName("id")
    public String id = "";

    @SerializedName("ssid")
    public String ssid;

    @SerializedName("bssid")
    private String bssid;

    @SerializedName("capabilities")
    private String capabilities;

    @SerializedName("password")
    private String password;

    @SerializedName("url")
    private String url;

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public void setCapabilities(String capabilities) {
        this.capabilities = capabilities;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
