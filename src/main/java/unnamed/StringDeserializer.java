/*
 * Converts the current JSON token to a String. String tokens return their text, and arrays go to
 * the inherited array path. Embedded objects give null, Base64 text for byte arrays, or their
 * toString. Other scalars use the parser's string form, and everything else goes to the context's
 * unexpected-token handler.
 */
package unnamed;

import java.io.IOException;

@TypeMarker
public class StringDeserializer extends BaseDeserializer<String> {
    public StringDeserializer() {
        super(String.class);
    }

    public static final StringDeserializer INSTANCE = new StringDeserializer();

    @Override
    public Object getEmptyValue(DeserializationContext ctxt) throws MappingException {
        return "";
    }

    @Override
    public String deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        String text;
        if (p.hasToken(JsonToken2.VALUE_STRING)) {
            return p.getText();
        }

        JsonToken2 t = p.currentToken();
        if (t == JsonToken2.START_ARRAY) {
            return deserializeFromArray(p, ctxt);
        }

        if (t == JsonToken2.VALUE_EMBEDDED_OBJECT) {
            Object ob = p.getEmbeddedObject();
            if (ob == null) {
                return null;
            }
            if (ob instanceof byte[]) {
                return ctxt.getBase64Variant().encode((byte[]) ob, false);
            }
            return ob.toString();
        }
        if (t.isScalarValue()) {
            if ((text = p.getValueAsString()) != null) {
                return text;
            }
        }
        return (String) ctxt.handleUnexpectedToken(valueClass, p);
    }

    @Override
    public String deserializeWithType(JsonParser p, DeserializationContext ctxt,
                                      Deserializer typeDeserializer)
            throws IOException {
        // Type information is ignored; the value is read through the plain deserialize path.
        return deserialize(p, ctxt);
    }

    @Override
    public boolean isCachable() {
        return true;
    }
}
