/*
 * Room converters between a string-keyed DaySlot map and its plain Gson JSON text, with no time
 * conversion.
 */
package pk.calratra.doorninja;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Map;

/********
 * Room type converter that stores the day slot map as a JSON string.
 ********/
public class AuthorizeTimeTypeConverter {
    Gson gson = new Gson();
    @TypeConverter
    public Map<String, DaySlot> stringToAuthorizeTimeList(String data) {
        // A NULL column reads as an empty, immutable map. A null map, however, is written as the
        // text "null", which reads back as null rather than as an empty map.
        if (data == null) {
            return Collections.emptyMap();
        }
        Type mapType = new TypeToken<Map<String, DaySlot>>() {}.getType();

        return gson.fromJson(data, mapType);
    }
    @TypeConverter
    public String authorizeTimeListToString(Map<String, DaySlot> daySlots) {
        return gson.toJson(daySlots);
    }
}
