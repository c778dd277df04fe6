/*
 * Holds a weekly schedule as a map from day name to DaySlot, and the per-day getters and setters
 * read and write that map. A day with no slot is absent, so reading it gives null. It travels as a
 * Parcelable, written as the entry count followed by each day name and its DaySlot.
 */
package pk.calratra.doorninja;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * A week of DaySlots keyed by day name ("Monday" … "Sunday"); a day set to null is removed.
 */
public class WeeklyTimeSlot implements Parcelable {

    /**
     * Public and mutable, so a direct put here bypasses the null-removal rule in set().
     */
    public Map<String, DaySlot> daySlotHashMap = new HashMap<>();

    public WeeklyTimeSlot() {
    }

    protected WeeklyTimeSlot(Parcel in) {
        // Reads back what writeToParcel produces: a count, then name and DaySlot pairs in that
        // order; the two sides must change together.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            String day = in.readString();
            // DaySlot's class loader is needed to rebuild the nested Parcelable.
            daySlotHashMap.put(day, in.readParcelable(DaySlot.class.getClassLoader()));
        }
    }

    public static final Creator<WeeklyTimeSlot> CREATOR = new Creator<WeeklyTimeSlot>() {
        @Override
        public WeeklyTimeSlot createFromParcel(Parcel in) {
            return new WeeklyTimeSlot(in);
        }

        @Override
        public WeeklyTimeSlot[] newArray(int size) {
            return new WeeklyTimeSlot[size];
        }
    };

    private void set(String day, DaySlot daySlot) {
        if (daySlot == null) {
            // Removing the entry keeps the map size equal to the number of scheduled days, which
            // writeToParcel writes as the count.
            daySlotHashMap.remove(day);
        } else {
            daySlotHashMap.put(day, daySlot);
        }
    }

    public DaySlot getMonday() {
        return daySlotHashMap.get("Monday");
    }

    public void setMonday(DaySlot daySlot) {
        set("Monday", daySlot);
    }

    public DaySlot getTuesday() {
        return daySlotHashMap.get("Tuesday");
    }

    public void setTuesday(DaySlot daySlot) {
        set("Tuesday", daySlot);
    }

    public DaySlot getWednesday() {
        return daySlotHashMap.get("Wednesday");
    }

    public void setWednesday(DaySlot daySlot) {
        set("Wednesday", daySlot);
    }

    public DaySlot getThursday() {
        return daySlotHashMap.get("Thursday");
    }

    public void setThursday(DaySlot daySlot) {
        set("Thursday", daySlot);
    }

    public DaySlot getFriday() {
        return daySlotHashMap.get("Friday");
    }

    public void setFriday(DaySlot daySlot) {
        set("Friday", daySlot);
    }

    public DaySlot getSaturday() {
        return daySlotHashMap.get("Saturday");
    }

    public void setSaturday(DaySlot daySlot) {
        set("Saturday", daySlot);
    }

    public DaySlot getSunday() {
        return daySlotHashMap.get("Sunday");
    }

    public void setSunday(DaySlot daySlot) {
        set("Sunday", daySlot);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(daySlotHashMap.size());
        // HashMap order is unspecified, but each name travels next to its slot, so the order does
        // not matter when reading back.
        for (Map.Entry<String, DaySlot> entry : daySlotHashMap.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeParcelable(entry.getValue(), flags);
        }
    }
}
