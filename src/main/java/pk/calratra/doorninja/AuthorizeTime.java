/*
 * Authorization-window model that Gson reads and Android passes between components as a
 * Parcelable. The two flags go through IntToBooleanTypeAdapter, and the times and days are plain
 * strings. The Parcel constructor must read fields in exactly the order writeToParcel writes them.
 */
package pk.calratra.doorninja;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class AuthorizeTime implements Parcelable {

    /**
     * This is a nullable Boolean. If the JSON omits it, it stays null, but a Parcel round trip
     * turns null into false.
     */
    @JsonAdapter(IntToBooleanTypeAdapter.class)
    @SerializedName("isFullDay")
    public Boolean isFullDay;

    @JsonAdapter(IntToBooleanTypeAdapter.class)
    @SerializedName("isFullWeek")
    public Boolean isFullWeek;

    /**
     * Stays an empty string when the JSON omits it, because Gson keeps the value set by the no-arg
     * constructor.
     */
    @SerializedName("startTime")
    public String startTime = "";

    @SerializedName("endTime")
    public String endTime  = "";

    @SerializedName("daysOfWeek")
    public String daysOfWeek = "";

    public AuthorizeTime() {
    }

    protected AuthorizeTime(Parcel in) {
        // Any non-zero byte reads as true. The read order must match writeToParcel, or every later
        // field is shifted.
        isFullDay = in.readByte() != 0;
        isFullWeek = in.readByte() != 0;
        startTime = in.readString();
        endTime = in.readString();
        daysOfWeek = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (this.isFullDay != null && this.isFullDay ? 1 : 0));
        dest.writeByte((byte) (this.isFullWeek != null && this.isFullWeek ? 1 : 0));
        dest.writeString(this.startTime);
        dest.writeString(this.endTime);
        dest.writeString(this.daysOfWeek);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AuthorizeTime> CREATOR = new Creator<AuthorizeTime>() {
        @Override
        public AuthorizeTime createFromParcel(Parcel in) {
            return new AuthorizeTime(in);
        }

        @Override
        public AuthorizeTime[] newArray(int size) {
            return new AuthorizeTime[size];
        }
    };
}
