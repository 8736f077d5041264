/*
 * Reads JSON coordinate arrays into Point3D values and turns a node with a "coordinates" member
 * into a point geometry through the inherited geometryFactory.
 */
package unnamed;

public class PointDeserializer extends BaseDeserializer implements ObjectParser<Geometry> {

    public static Point3D parsePoint(final JsonNode jsonNode) {
        // An array of exactly two elements gives a two-value point. Any other size reads indexes 0
        // to 2, and extra elements are ignored.
        if (jsonNode.size() == 2) {
            return new Point3D(jsonNode.get(0).asDouble(), jsonNode.get(1).asDouble());
        } else {
            return new Point3D(jsonNode.get(0).asDouble(), jsonNode.get(1).asDouble(), jsonNode.get(2).asDouble());
        }
    }

    public static Point3D[] parsePoints(final JsonNode jsonNode) {
        // One point per array element, in the same order.
        final Point3D[] coordinates = new Point3D[jsonNode.size()];
        for (int i = 0; i != jsonNode.size(); i++) {
            coordinates[i] = parsePoint(jsonNode.get(i));
        }
        return coordinates;
    }

    public PointDeserializer(final DeserializerConfig config) {
        super(config);
    }

    @Override
    public Geometry parse(final JsonNode contextObjectSrc) throws MappingException {
        // Parsing is delegated to parseFeature, which reads only the "coordinates" member of the
        // node.
        return parseFeature(contextObjectSrc);
    }

    public Geometry parseFeature(final JsonNode rootNode) {
        return geometryFactory.createPoint(parsePoint(rootNode.get("coordinates")));
    }

}
