/*
 * Gson adapter that reads a JSON integer into IntValue via fromValue, maps JSON null to a null
 * IntValue, and writes getValue back as a number.
 */
package unnamed;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class IntValueTypeAdapter extends TypeAdapter<IntValue> {

    @Override
    public IntValue read(JsonReader reader) throws IOException {
        if (reader.peek().equals(JsonToken.NULL)) {
            reader.nextNull();
            return null;
        } else {
            return IntValue.fromValue(reader.nextInt());
        }
    }

    @Override
    public void write(JsonWriter writer, IntValue value) throws IOException {
        writer.value(value.getValue());
    }
}
