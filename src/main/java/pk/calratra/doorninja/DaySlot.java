/*
 * A day's access rule as Gson reads and writes it, also passed between components as a Parcelable.
 * isFullDay holds the string the JSON carries, and only exactly "1" counts as a full day, so null
 * or "0" means the time slots apply.
 */
package pk.calratra.doorninja;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One week day of a key's schedule: the whole day ("1"), or a list of time slots.
 */
public class DaySlot implements Parcelable {

    @SerializedName("isFullDay")
    private String isFullDay = "0";

    @SerializedName("timeSlots")
    private ArrayList<TimeSlot> timeSlots = new ArrayList<>();

    public DaySlot() {
    }

    /**
     * Starts the day with just the given slot.
     */
    public DaySlot(TimeSlot timeSlot) {
        timeSlots.add(timeSlot);
    }

    /**
     * Reads must follow writeToParcel's order: the string first, then the typed list.
     */
    protected DaySlot(Parcel in) {
        isFullDay = in.readString();
        timeSlots = in.createTypedArrayList(TimeSlot.CREATOR);
    }

    public static final Creator<DaySlot> CREATOR = new Creator<DaySlot>() {
        @Override
        public DaySlot createFromParcel(Parcel in) {
            return new DaySlot(in);
        }

        @Override
        public DaySlot[] newArray(int size) {
            return new DaySlot[size];
        }
    };

    public String getIsFullDay() {
        return isFullDay;
    }

    public void setIsFullDay(String isFullDay) {
        this.isFullDay = isFullDay;
    }

    public boolean isFullDay() {
        // Written as "1".equals so that a null value reads as false.
        return "1".equals(isFullDay);
    }

    /**
     * May be null once a full day has dropped its slots.
     */
    public ArrayList<TimeSlot> getTimeSlots() {
        return timeSlots;
    }

    public void setTimeSlots(ArrayList<TimeSlot> timeSlots) {
        this.timeSlots = timeSlots;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(isFullDay);
        // Parcel writes a null list as a marker that createTypedArrayList reads back as null.
        dest.writeTypedList(timeSlots);
    }
}
