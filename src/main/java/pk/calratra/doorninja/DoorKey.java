/*
 * Fields marked @Ignore or transient stay out of Room or Gson respectively: lockState,
 * progressPercentage and progressDuration exist only in memory, and syncKeyInfoOnBackend comes
 * from JSON but is never stored. Gson also accepts "key_id" and "authorizeTime" as alternate
 * names, and the boolean flags are read through IntToBooleanTypeAdapter. The Person is embedded,
 * so its columns live in the same DoorKey row. copyFrom refreshes an object that is already held,
 * in place.
 */
package pk.calratra.doorninja;

import androidx.annotation.NonNull;
import androidx.room.Embedded;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

/**
 * A lock key: Room row, backend JSON model, and the carousel's item with its runtime lock state.
 */
@Entity(tableName = "DoorKey", indices = {@Index("title"), @Index({"isAdmin", "title"})})
public class DoorKey {

    // Never null: it stays empty until the backend assigns an id, and callers treat empty as a key
    // that is not yet saved. As the primary key, it lets insertOrReplace overwrite a row with the
    // same id.
    @NonNull
    @PrimaryKey
    @SerializedName(value = "id", alternate = {"key_id"})
    public String id = "";

    @SerializedName("title")
    public String title;

    @SerializedName("lastUsedBy")
    public String lastUsedBy;

    @SerializedName("lastUsedOn")
    public String lastUsedOn;

    @SerializedName("ssid")
    public String ssid;

    /**
     * "BLE" marks a Bluetooth lock, so it is never null.
     */
    @SerializedName("bssid")
    private String bssid = "";

    @SerializedName("capabilities")
    private String capabilities;

    @SerializedName("password")
    private String password;

    @SerializedName("url")
    private String url;

    @SerializedName("assignPersonCount")
    public int assignPersonCount;

    // Read through a custom adapter and starts as an empty map, not null.
    @JsonAdapter(AuthorizeTimeListTypeAdapter.class)
    @SerializedName(value = "time", alternate = {"authorizeTime"})
    public Map<String, DaySlot> authorizeTime = new HashMap<>();

    @JsonAdapter(IntToBooleanTypeAdapter.class)
    @SerializedName("isAdmin")
    public boolean isAdmin;

    @JsonAdapter(IntToBooleanTypeAdapter.class)
    @SerializedName("isBluetooth")
    public boolean isBluetooth;

    @Embedded
    @SerializedName("person")
    public Person person;

    /**
     * 0 locked, 1 unlocking, 2 unlocked.
     */
    @Ignore
    public transient int lockState;

    @Ignore
    public transient int progressPercentage;

    @Ignore
    public transient long progressDuration;

    /**
     * Set by the backend when the lock's Wi-Fi data should be reported back after the next unlock.
     */
    @Ignore
    @JsonAdapter(IntToBooleanTypeAdapter.class)
    @SerializedName("syncKeyInfoOnBackend")
    public boolean syncKeyInfoOnBackend;

    // The constructor Room uses; the other one is marked @Ignore so Room does not pick it.
    public DoorKey() {
    }

    @Ignore
    public DoorKey(String title, Person person, boolean isAdmin) {
        this.title = title;
        this.person = person;
        this.isAdmin = isAdmin;
    }

    /**
     * Takes the stored fields of a fresher copy, keeping this object's runtime lock state.
     */
    public void copyFrom(DoorKey other) {
        // Assignments share the authorizeTime map and the Person with the other object instead of
        // copying them, and syncKeyInfoOnBackend is left as it was.
        id = other.id;
        title = other.title;
        lastUsedBy = other.lastUsedBy;
        lastUsedOn = other.lastUsedOn;
        ssid = other.ssid;
        bssid = other.bssid;
        capabilities = other.capabilities;
        password = other.password;
        url = other.url;
        assignPersonCount = other.assignPersonCount;
        authorizeTime = other.authorizeTime;
        isAdmin = other.isAdmin;
        isBluetooth = other.isBluetooth;
        person = other.person;
    }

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
