/*
 * Login payload that Gson fills from JSON: a session token, the server time as text, and lists
 * that are applied to local storage after a successful login.
 */
package pk.calratra.doorninja;

import com.google.gson.annotations.SerializedName;

import java.util.List;

@SuppressWarnings("ALL")
public class LoginResponse extends DnResponse {

    @SerializedName("token")
    public String token = "";

    @SerializedName("sessionId")
    public String sessionId = "";

    /**
     * Parsed as seconds in LoginActivity; empty by default.
     */
    @SerializedName("server_time")
    public String serverTime = "";

    @SerializedName("personal")
    public Personal personal;

    @SerializedName("appSettings")
    public List<AppSetting> appSettings;

    @SerializedName("keys")
    public List<DoorKey> keys;

    @SerializedName("gcmNotifications")
    public List<GcmNotification> gcmNotifications;

}
