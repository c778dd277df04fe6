/*
 * Holds one person linked to a door key and serves as a Gson model, a source of Room columns and a
 * Parcelable. A JSON id arrives under user_id, id or person_id and is stored in the person_id
 * column. doorKeyId and authorizeTimes are excluded from Room. writeToParcel writes the fields in
 * a fixed order, and the Parcel constructor reads them back in that same order.
 */
package pk.calratra.doorninja;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.room.ColumnInfo;
import androidx.room.Ignore;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.HashMap;
import java.util.Map;

public class Person implements Parcelable {

    @SerializedName(value = "user_id", alternate = {"id", "person_id"})
    @ColumnInfo(name = "person_id")
    public String id = "";

    @SerializedName("key_id")
    @Ignore
    public String doorKeyId = "";

    @SerializedName(value = "name", alternate = {"fullname"})
    public String name = "";

    @SerializedName("expiry")
    public String expiry = "";

    @SerializedName("mobile")
    public String mobile = "";

    @SerializedName("self")
    public boolean self;

    /**
     * Read from JSON through IntToBooleanTypeAdapter instead of Gson's default boolean handling.
     */
    @JsonAdapter(IntToBooleanTypeAdapter.class)
    @SerializedName("isActive")
    public boolean isActive;

    @JsonAdapter(IntToBooleanTypeAdapter.class)
    @SerializedName("is_invited")
    public boolean isInvited;

    /**
     * Gson fills this map from the "time" field through AuthorizeTimeListTypeAdapter; the map
     * starts empty.
     */
    @JsonAdapter(AuthorizeTimeListTypeAdapter.class)
    @SerializedName("time")
    @Ignore // not to persist
    public Map<String, DaySlot> authorizeTimes = new HashMap<>();

    public Person() {
        this.name = "";
        this.expiry = "";
    }

    @Ignore
    public Person(String name, String expiry) {
        this.name = name;
        this.expiry = expiry;
    }

    protected Person(Parcel in) {
        id = in.readString();
        name = in.readString();
        expiry = in.readString();
        mobile = in.readString();
        // Booleans travel as single bytes, and any nonzero byte reads back as true.
        self = in.readByte() != 0;
        isActive = in.readByte() != 0;
        isInvited = in.readByte() != 0;

        // The map arrives as a count followed by that many key and parcelable pairs, e.g. a count
        // of 2 and then two keys, each followed by its DaySlot.
        int mapSize = in.readInt();
        authorizeTimes = new HashMap<>(mapSize);
        for (int i = 0; i < mapSize; i++) {
            String key = in.readString();
            // DaySlot's class loader is passed so that the parcelable can be recreated.
            DaySlot value = in.readParcelable(DaySlot.class.getClassLoader());
            authorizeTimes.put(key, value);
        }
    }

    public static final Creator<Person> CREATOR = new Creator<Person>() {
        @Override
        public Person createFromParcel(Parcel in) {
            return new Person(in);
        }

        @Override
        public Person[] newArray(int size) {
            return new Person[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(expiry);
        dest.writeString(mobile);
        dest.writeByte((byte) (self ? 1 : 0));
        dest.writeByte((byte) (isActive ? 1 : 0));
        dest.writeByte((byte) (isInvited ? 1 : 0));

        // The size goes first so the reader knows how many entries follow; keys and values then
        // alternate in entry order.
        dest.writeInt(authorizeTimes.size());
        for (Map.Entry<String, DaySlot> entry : authorizeTimes.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeParcelable(entry.getValue(), flags);
        }
    }
}
