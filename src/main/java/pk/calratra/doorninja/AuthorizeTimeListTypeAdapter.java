/*
 * Converts a string-keyed map of DaySlot values between "hh:mm a" display times and server times.
 * write works on a copy of the map, clears the time slots of full-day entries, converts each
 * slot's start and end to server time, and emits the whole map as one Base64 string of its JSON.
 * read parses a JSON object map, clears full-day slots the same way and formats each time for
 * display. When a single time fails to convert, it keeps its unconverted value and the failure is
 * logged, so one bad time does not lose the map.
 */
package pk.calratra.doorninja;

import android.util.Base64;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;

final class AuthorizeTimeListTypeAdapter extends TypeAdapter<Map<String, DaySlot>> {

    private final Gson gson = new Gson();
    /**
     * Locale.ENGLISH keeps the AM/PM markers in English whatever the device language, so parsing
     * and formatting agree on strings such as "09:30 PM". Both read and write use this one
     * instance.
     */
    private final SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);

    private AuthorizeTimeListTypeAdapter() {
    }

    @Override
    public void write(final JsonWriter writer, Map<String, DaySlot> daySlotMap) throws IOException {
        if (daySlotMap == null) {
            writer.nullValue();
        } else {
            // The times are rewritten on a copy, so the caller's map keeps its display times.
            daySlotMap = gson.fromJson(gson.toJson(daySlotMap), new TypeToken<Map<String, DaySlot>>() {
            }.getType());
            for (String key : daySlotMap.keySet()) {
                DaySlot daySlot = daySlotMap.get(key);
                if (daySlot != null) {
                    if (daySlot.isFullDay()) {
                        // Full-day entries are written with their time slots set to null, so only
                        // partial days carry times.
                        daySlot.setTimeSlots(null);
                    } else {
                        if (daySlot.getTimeSlots() != null) {
                            for (TimeSlot timeSlot : daySlot.getTimeSlots()) {
                                try {
                                    // Parsing "09:30 PM" with this pattern gives a Date on
                                    // 1970-01-01 in the formatter's time zone. The next line
                                    // replaces that date text with "0000-00-00" wherever it
                                    // appears in the server string.
                                    timeSlot.setStartTime(TimeUtil.toServerTime(displayFormat.parse(timeSlot.getStartTime())));
                                    timeSlot.setStartTime(timeSlot.getStartTime().replace("1970-01-01","0000-00-00"));
                                } catch (Exception e) {
                                    // The message carries the raw time, and + "" makes a null time
                                    // read as "null". The slot keeps its display value and the
                                    // loop continues.
                                    Crashlytics.logException(new Exception(timeSlot.getStartTime() + "", e));
                                }
                                try {
                                    timeSlot.setEndTime(TimeUtil.toServerTime(displayFormat.parse(timeSlot.getEndTime())));
                                    timeSlot.setEndTime(timeSlot.getEndTime().replace("1970-01-01","0000-00-00"));
                                } catch (Exception e) {
                                    Crashlytics.logException(new Exception(timeSlot.getEndTime() + "", e));
                                }
                            }
                        }
                    }
                }
            }
            // getBytes uses the platform default charset, which is UTF-8 on Android. NO_WRAP keeps
            // the Base64 on one line, so it is written as a single JSON string value.
            byte[] data = gson.toJson(daySlotMap).getBytes();
            writer.value(Base64.encodeToString(data, 0, data.length, Base64.NO_WRAP));
        }
    }

    @Override
    public Map<String, DaySlot> read(final JsonReader reader) throws IOException {
        // A JSON null gives a null map.
        if (reader.peek() == JsonToken.NULL) {
            return null;
        }
        try {
            // The value is parsed directly as a JSON object and is not Base64-decoded first,
            // unlike the output of write.
            Map<String, DaySlot> daySlotMap = gson.fromJson(reader, new TypeToken<Map<String, DaySlot>>() {
            }.getType());
            for (String key : daySlotMap.keySet()) {
                DaySlot daySlot = daySlotMap.get(key);
                if (daySlot != null) {
                    if (daySlot.isFullDay()) {
                        daySlot.setTimeSlots(null);
                    } else {
                        if (daySlot.getTimeSlots() != null) {
                            for (TimeSlot timeSlot : daySlot.getTimeSlots()) {
                                try {
                                    // fromServerTime parses the server string, and the result is
                                    // formatted back into the "hh:mm a" display form.
                                    timeSlot.setStartTime(displayFormat.format(TimeUtil.fromServerTime(timeSlot.getStartTime())));
                                } catch (Exception e) {
                                    Crashlytics.logException(new Exception(timeSlot.getStartTime() + "", e));
                                }
                                try {
                                    timeSlot.setEndTime(displayFormat.format(TimeUtil.fromServerTime(timeSlot.getEndTime())));
                                } catch (Exception e) {
                                    Crashlytics.logException(new Exception(timeSlot.getEndTime() + "", e));
                                }
                            }
                        }
                    }
                }
            }
            return daySlotMap;
        } catch (Exception e) {
            Crashlytics.logException(new Exception("", e));
        }
        return null;
    }
}
