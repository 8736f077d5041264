/*
 * Gson adapter that reads and writes MembershipStatus as its toString text, matched without regard
 * to case when reading; null and NOT_MEMBER are both written as JSON null.
 */
package unnamed;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class MemberTypeAdapter extends TypeAdapter<MembershipStatus> {

    @Override
    public MembershipStatus read(JsonReader reader) throws IOException {
        if (reader.peek().equals(JsonToken.NULL)) {
            reader.nextNull();
            return null;
        }
        String s = reader.nextString();
        // Text that matches no constant yields null instead of an exception, so a written
        // NOT_MEMBER comes back as null, the same as a JSON null.
        for (MembershipStatus mt : MembershipStatus.values())
            if (mt.toString().equalsIgnoreCase(s)) return mt;
        return null;
    }

    @Override
    public void write(JsonWriter writer, MembershipStatus value) throws IOException {
        if (value == null || value == MembershipStatus.NOT_MEMBER) {
            writer.nullValue();
            return;
        }
        writer.value(value.toString());
    }
}
