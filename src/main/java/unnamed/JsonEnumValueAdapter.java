/*
 * Gson adapter that writes a JsonEnumValue as its toString text and reads it back by matching that
 * text case-insensitively.
 */
package unnamed;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class JsonEnumValueAdapter extends TypeAdapter<JsonEnumValue> {

    @Override
    public JsonEnumValue read(JsonReader jsonReader) throws IOException {
        // A JSON null is consumed with nextNull so the reader moves past it; a string that matches
        // no constant's toString, ignoring case, also gives null.
        if (!jsonReader.peek().equals(JsonToken.NULL)) {
            final String jsonVal = jsonReader.nextString();
            for (JsonEnumValue value : JsonEnumValue.values()) {
                if (value.toString().equalsIgnoreCase(jsonVal))
                    return value;
            }
        } else {
            jsonReader.nextNull();
        }
        return null;
    }

    @Override
    public void write(JsonWriter jsonWriter, JsonEnumValue value) throws IOException {
        if (value == null) {
            jsonWriter.nullValue();
            return;
        }
        jsonWriter.value(value.toString());
    }

}
