/*
 * Gson adapter that writes an IntCodeEnum as its integer code and reads it back by matching that
 * code against the enum's constants.
 */
package unnamed;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class IntCodeEnumAdapter extends TypeAdapter<IntCodeEnum> {

	@Override
	public void write(JsonWriter out, IntCodeEnum value) throws IOException {
		out.value(value.getCode());
	}

	@Override
	public IntCodeEnum read(JsonReader in) throws IOException {
		if (!in.peek().equals(JsonToken.NULL)) {
			int id = in.nextInt();
			// Linear search over all constants; a number with no matching code gives null, just as
			// a JSON null does.
			for(IntCodeEnum type:IntCodeEnum.values()){
				if (type.getCode()==id) return type;
			}
		} else {
			in.nextNull();
		}

		return null;
	}
}
