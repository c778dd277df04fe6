/*
 * Gson adapter that stores a Boolean as the JSON number 1 or 0 and reads a number back as a
 * Boolean. JSON null maps to Java null in both directions.
 */
package pk.calratra.doorninja;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

final class IntToBooleanTypeAdapter extends TypeAdapter<Boolean> {

    private IntToBooleanTypeAdapter() {
    }

    @Override
    public void write(JsonWriter out, Boolean value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value ? 1 : 0);
        }
    }

    @Override
    public Boolean read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            return null;
        }
        // Any nonzero number reads as true, for example 2 gives true. A non-numeric token makes
        // nextInt throw.
        return in.nextInt() != 0;
    }

}
