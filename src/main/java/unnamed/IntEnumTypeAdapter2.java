/*
 * Gson adapter that writes an IntEnumValue as its integer and reads it back by a linear search of
 * IntEnumValue.values().
 */
package unnamed;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class IntEnumTypeAdapter2 extends TypeAdapter<IntEnumValue> {
    @Override
    public void write(JsonWriter out, IntEnumValue value) throws IOException {
        out.value(value.getValue());
    }

    @Override
    public IntEnumValue read(JsonReader in) throws IOException {
        // JSON null is consumed and gives null; an integer that matches no constant also gives
        // null.
        if(!in.peek().equals(JsonToken.NULL)) {
            int value = in.nextInt();
            for(IntEnumValue item : IntEnumValue.values()) {
                if(item.getValue()==value) return item;
            }
            return null;
        }
        in.nextNull();
        return null;
    }
}
