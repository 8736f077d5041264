/*
 * Gson adapter that converts Category to and from its toString text, ignoring case when reading.
 */
package unnamed;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class EnumCaseInsensitiveAdapter extends TypeAdapter<Category> {
    @Override
    public Category read(JsonReader reader) throws IOException {
        // A JSON null is consumed with nextNull so the reader moves past it. A string that matches
        // no constant is also consumed and yields null.
        if (!reader.peek().equals(JsonToken.NULL)) {
            String stringValue = reader.nextString();
            for (Category value : Category.values()) {
                if (value.toString().equalsIgnoreCase(stringValue)) {
                    return value;
                }
            }
        } else {
            reader.nextNull();
        }
        return null;
    }

    @Override
    public void write(JsonWriter writer, Category value) throws IOException {
        if (value == null) {
            writer.nullValue();
            return;
        }
        // Writing toString lets read match the same text back.
        writer.value(value.toString());
    }
}
