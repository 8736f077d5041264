/*
 * Gson adapter that reads an ActivityType by case-insensitive match of a JSON string against each
 * constant's toString, and writes the constant's toString back.
 */
package unnamed;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class ActivityTypeAdapter extends TypeAdapter<ActivityType> {

    @Override
    public ActivityType read(JsonReader in) throws IOException {
        if (!in.peek().equals(JsonToken.NULL)) {
            String value = in.nextString();
            for (ActivityType activityType : ActivityType.values()) {
                if (activityType.toString().equalsIgnoreCase(value)) {
                    return activityType;
                }
            }
        } else {
            in.nextNull();
        }
        // Reached after a JSON null and after any string that matches no constant, so both read as
        // RIDE instead of failing.
        return ActivityType.RIDE;
    }

    @Override
    public void write(JsonWriter out, ActivityType value) throws IOException {
        out.value(value.toString());
    }

}
