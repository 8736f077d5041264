/*
 * Lists the JSON schema type names and builds a map from each lower-case name, such as "integer",
 * to its constant.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public enum JsonSchemaType
{
    STRING, NUMBER, INTEGER, BOOLEAN, OBJECT, ARRAY, NULL, ANY;

    public static final Map<String, JsonSchemaType> typesByName = new HashMap<String, JsonSchemaType>();

    static {
        for (JsonSchemaType type : values()) {
            typesByName.put(type.name().toLowerCase(), type);
        }
    }

    private JsonSchemaType() {
    }
}
