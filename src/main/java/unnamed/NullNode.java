/*
 * Singleton JSON null node. It serializes through the provider's null serializer, reports the NULL
 * type and the VALUE_NULL token, and renders as the text null. Equality is by identity, matching
 * the shared INSTANCE, and the hash is the NULL ordinal.
 */
package unnamed;

import java.io.IOException;

public final class NullNode extends NodeValue {
	public static final NullNode INSTANCE = new NullNode();

	public static NullNode getInstance() {
		return INSTANCE;
	}

	@Override
	public final void serialize(JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
		serializerProvider.defaultSerializeNull(jsonGenerator);
	}

	@Override
	public ValueType getType() {
		return ValueType.NULL;
	}

	@Override
	public JsonToken2 getToken() {
		return JsonToken2.VALUE_NULL;
	}

	@Override
	public String asString() {
		return "null";
	}

	@Override
	public boolean equals(Object obj) {
		return obj == this;
	}

	@Override
	public int hashCode() {
		return ValueType.NULL.ordinal();
	}
}
