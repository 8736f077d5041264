/*
 * Converts `IntCodedEnum` to and from JSON as its integer code.
 */
package unnamed;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class IntEnumTypeAdapter extends TypeAdapter<IntCodedEnum> {
    @Override
    public IntCodedEnum read(JsonReader reader) throws IOException {
        // A JSON null is consumed and read as null.
        if (!reader.peek().equals(JsonToken.NULL)) {
            int value = reader.nextInt();
            // Does a linear search over the constants; a number that matches no code also reads as
            // null. A non-number token makes `nextInt` throw.
            for (IntCodedEnum e : IntCodedEnum.values()) {
                if (e.getCode() == value) {
                    return e;
                }
            }
        } else {
            reader.nextNull();
        }
        return null;
    }

    @Override
    public void write(JsonWriter out, IntCodedEnum value) throws IOException {
        // Writes only the numeric code; a null value is written as JSON null.
        if (value == null) {
            out.nullValue();
            return;
        }
        out.value(value.getCode());
    }
}
