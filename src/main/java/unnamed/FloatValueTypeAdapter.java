/*
 * Converts between JSON numbers and ee3 values for Gson. read narrows the parsed double to float
 * before passing it to ee3.b, and it maps a JSON null to a null result.
 */
package unnamed;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Gson adapter that reads and writes an ee3 value as a plain JSON number.
 */
public class FloatValueTypeAdapter extends TypeAdapter<ee3> {

    @Override
    public ee3 read(JsonReader in) throws IOException {
        ee3 value = null;
        JsonToken token = in.peek();
        if (!token.equals(JsonToken.NULL)) {
            value = ee3.b(((float)in.nextDouble()));
        }
        else {
            // The null token must be consumed so that the reader moves past it.
            in.nextNull();
        }

        return value;
    }


    @Override
    public void write(JsonWriter out, ee3 value) throws IOException {
        out.value(value.a());
    }
}
