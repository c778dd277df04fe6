package pk.calratra.doorninja;

import androidx.annotation.NonNull;

import com.crashlytics.android.Crashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class TimeUtil {

    /**
     * Each day counts as selected when its one-based digit (1 = Monday … 7 = Sunday) appears
     * anywhere in the string, so separators are ignored; "1,2" gives Monday and Tuesday.
     */
    public static boolean[] selectedDaysToBoolean(String selectedDays) {
        // Null, empty and "full_week" all mean every day, which is the reverse of
        // booleanToSelectedDays.
        if (selectedDays == null
                || selectedDays.equals("")
                || selectedDays.equals("full_week")) {
            // meaning all days need to be selected
            return new boolean[]{true, true, true, true, true, true, true};
        } else {
            boolean[] daysOfWeek = new boolean[7];
            for (int i = 0; i < 7; i++) {
                // the one based index
                daysOfWeek[i] = selectedDays.contains("" + (i + 1));
            }
            return daysOfWeek;
        }
    }

    // returns a comma separated index of days e.g. if the array passed has first two days
    // checked i.e. "Monday" and "Tuesday" then the method should return a string "1,2"
    public static String booleanToSelectedDays(boolean[] daysOfWeek) {
        // A null array or one not exactly seven long is treated as the full week.
        if (daysOfWeek != null && daysOfWeek.length == 7) {
            // Stays null when no day is checked, so the method then returns null rather than an
            // empty string.
            String selectedDays = null;
            boolean isFullWeek = true;
            for (int i = 0; i < 7; i++) {
                if (daysOfWeek[i]) {
                    if (selectedDays == null) {
                        selectedDays = "" + (i + 1);
                    } else {
                        selectedDays += "," + (i + 1);
                    }
                } else {
                    isFullWeek = false;
                }
            }
            // All seven checked collapses to "full_week" instead of "1,2,3,4,5,6,7".
            if (isFullWeek) {
                selectedDays = "full_week";
            }
            return selectedDays;
        } else {
            // this means that all the days are selected
            return "full_week";
        }
    }

    // returns a comma separated string of selected day names e.g. if the first two days are
    // checked then the method returns the first two names of daysOfWeek joined by ", "
    public static String booleanToSelectedDaysString(String[] daysOfWeek, String fullWeekString, boolean[] selectedDays) {

        // Null when no day is selected; daysOfWeek must hold at least seven names.
        String days = null;
        boolean isFullWeek = true;

        if (selectedDays == null || selectedDays.length != 7) {
            selectedDays = new boolean[] {true, true, true, true, true, true, true};
        }

        for (int i = 0; i < 7; i++) {
            if (selectedDays[i]) {
                if (days == null) {
                    days = daysOfWeek[i];
                } else {
                    days += ", " + daysOfWeek[i];
                }
            } else {
                isFullWeek = false;
            }
        }
        if (isFullWeek) {
            // With no full-week label the method logs and falls through, returning all seven names
            // joined.
            if (fullWeekString != null && !fullWeekString.equals("")) {
                return fullWeekString;
            }
            Crashlytics.log("full week text not provided");
        }
        return days;
    }

    // converts a server time string (Karachi timezone) to a date object and returns it
    public static Date fromServerTime(String dateString) throws ParseException {
        // A new formatter per call, since SimpleDateFormat is not thread safe. The fixed zone and
        // English locale keep the text independent of device settings.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Karachi"));
        return format.parse(dateString);
    }

    // converts date object to a server time string (Karachi timezone) and returns it
    public static String toServerTime(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Karachi"));
        return format.format(date);
    }

    /**
     * Minutes since midnight, 0 to 1439; 14:30 gives 870.
     */
    public static int convertHoursAndMinutesToMinutes(Calendar calendar) {
       return (calendar.get(Calendar.HOUR_OF_DAY) * 60) + calendar.get(Calendar.MINUTE);
    }

    /**
     * Maps Calendar's Sunday-first numbering onto the one-based Monday-first digits used by
     * selectedDays strings. The server clock is read in Karachi time, the zone of the slots.
     */
    public static String getCurrentDay() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Karachi"));
        calendar.setTimeInMillis(TimeManager.getInstance().getServerTimeInMillis());
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                return "7";
            case Calendar.MONDAY:
                return "1";
            case Calendar.TUESDAY:
                return "2";
            case Calendar.WEDNESDAY:
                return "3";
            case Calendar.THURSDAY:
                return "4";
            case Calendar.FRIDAY:
                return "5";
            case Calendar.SATURDAY:
                return "6";
        }
        // Reached only if DAY_OF_WEEK falls outside the seven constants.
        return "";
    }

    /**
     * These English names are the keys looked up in authorizeTime and accepted by getDayIndex.
     */
    public static String getCurrentDayName() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("Asia/Karachi"));
        calendar.setTimeInMillis(TimeManager.getInstance().getServerTimeInMillis());
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                return "Sunday";
            case Calendar.MONDAY:
                return "Monday";
            case Calendar.TUESDAY:
                return "Tuesday";
            case Calendar.WEDNESDAY:
                return "Wednesday";
            case Calendar.THURSDAY:
                return "Thursday";
            case Calendar.FRIDAY:
                return "Friday";
            case Calendar.SATURDAY:
                return "Saturday";
        }
        return "";
    }

    public static final int TIME_TYPE_FULL_DAY = 0;
    public static final int TIME_TYPE_SINGLE = 1;
    public static final int TIME_TYPE_MULTIPLE = 2;

    /**
     * Returns 0 for null or any name other than the exact English day names.
     */
    public static int getDayIndex(String dayName) {
        if (dayName == null) {
            return 0;
        }
        switch (dayName) {
            case "Monday":
                return 1;
            case "Tuesday":
                return 2;
            case "Wednesday":
                return 3;
            case "Thursday":
                return 4;
            case "Friday":
                return 5;
            case "Saturday":
                return 6;
            case "Sunday":
                return 7;
        }
        return 0;
    }

    @NonNull
    public static Object[] getTimeType(Map<String, DaySlot> authorizeTime) {
        TimeSlot singleTimeSlot = null;
        boolean anyFullDay = false;
        for (Map.Entry<String, DaySlot> entry : authorizeTime.entrySet()) {
            DaySlot daySlot = entry.getValue();
            if (daySlot != null) {
                if (daySlot.isFullDay()) {
                    anyFullDay = true;
                    continue;
                }
                if (daySlot.getTimeSlots() == null || daySlot.getTimeSlots().size() == 0) {
                    continue;
                }

                if (daySlot.getTimeSlots().size() > 1) {
                    return new Object[] { TIME_TYPE_MULTIPLE, null};
                } else {
                    TimeSlot timeSlot = daySlot.getTimeSlots().get(0);
                    if (timeSlot != null && timeSlot.isValidTimeSlot()) {
                        if (singleTimeSlot == null) {
                            singleTimeSlot = timeSlot;
                        } else if (!singleTimeSlot.equals(timeSlot)) {
                            return new Object[] { TIME_TYPE_MULTIPLE, null};
                        }
                    }
                }
            }
        }
        // Full day only when no day holds times; full-day days mixed with timed ones are several.
        if (anyFullDay) {
            return new Object[] { singleTimeSlot == null ? TIME_TYPE_FULL_DAY : TIME_TYPE_MULTIPLE, null};
        }
        return new Object[] {TIME_TYPE_SINGLE, singleTimeSlot};
    }
}
