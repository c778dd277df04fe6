/*
 * Holds a start and end time string for a slot. Gson reads it from JSON under the startTime and
 * endTime keys, and it is passed between components as a Parcelable. The getters report the
 * placeholder string they compare against as empty, and validity and equality are both judged
 * through those getters.
 */
package pk.calratra.doorninja;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TimeSlot implements Parcelable {
    @SerializedName("endTime")
    private String endTime;
    @SerializedName("startTime")
    private String startTime;

    public TimeSlot() {

    }

    public TimeSlot(final String startTime, final String endTime) {

        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * Reads end then start, matching the order writeToParcel writes them. Changing one order
     * without the other swaps the fields.
     */
    protected TimeSlot(Parcel in) {
        endTime = in.readString();
        startTime = in.readString();
    }

    public static final Creator<TimeSlot> CREATOR = new Creator<TimeSlot>() {
        @Override
        public TimeSlot createFromParcel(Parcel in) {
            return new TimeSlot(in);
        }

        @Override
        public TimeSlot[] newArray(int size) {
            return new TimeSlot[size];
        }
    };

    public String getEndTime() {
        // The placeholder maps to an empty string, while null stays null.
        return endTime != null && endTime.equals("0000-00-00 00:00:00") ? "" : endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getStartTime() {
        return startTime != null && startTime.equals("0000-00-00 00:00:00") ? "" : startTime;
    }

    /**
     * True only when both times are non-null and non-empty after placeholder mapping, so a slot
     * holding the placeholder counts as invalid.
     */
    public boolean isValidTimeSlot() {
        return getStartTime() != null && !getStartTime().equals("") &&
                getEndTime() != null && !getEndTime().equals("");
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(endTime);
        dest.writeString(startTime);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof TimeSlot) {
            TimeSlot timeSlot = (TimeSlot) obj;
            // Compared through the getters, so a placeholder and an empty string count as the same
            // time.
            return timeSlot.getStartTime().equals(getStartTime()) &&
                    timeSlot.getEndTime().equals(getEndTime());
        }
        return false;
    }
}
