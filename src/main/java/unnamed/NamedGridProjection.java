/*
 * Picks a fixed projection by matching the start of a datum description against known grid names,
 * then passes the bounds and three geographic corner points to init. The datum must be non-null,
 * and an unrecognised name throws before init runs.
 */
package unnamed;

public class NamedGridProjection extends BaseProjection {

	public NamedGridProjection(Bounds bounds, GeoPoint2 geoTL,
			GeoPoint2 geoTR, GeoPoint2 geoBL, String datum) {
		if (datum.startsWith("(New Zealand Map Grid")) {
			projection = ProjectionUtil.createProjection(
					25, null);
		} else if (datum.startsWith("(IG) Irish Grid")) {
			projection = ProjectionUtil.createProjection(
					6, null);
		} else if (datum.startsWith("Rijksdriehoeksmeting")) {
			projection = ProjectionUtil.createProjection(
					7, null);
		} else if (datum.startsWith("(SUI) Swiss Grid")) {
			projection = ProjectionUtil.createProjection(
					4, null);
		} else if (datum.startsWith("France Lambert IV")) {
			projection = ProjectionUtil.createProjection(
					16, null);
		} else if (datum.startsWith("France Lambert III")) {
			projection = ProjectionUtil.createProjection(
					15, null);
		} else if (datum.startsWith("France Lambert II")) {
			projection = ProjectionUtil.createProjection(
					14, null);
		} else if (datum.startsWith("France Lambert I")) {
			projection = ProjectionUtil.createProjection(
					13, null);
		} else if (datum.startsWith("British National Grid")) {
			projection = ProjectionUtil.createProjection(
					18, null);
		} else if (datum.startsWith("Swedish Grid")) {
			projection = ProjectionUtil.createProjection(
					17, null);
		} else if (datum.startsWith("Victoria Australia VICGRID94")) {
			projection = ProjectionUtil.createProjection(
					19, null);
		} else if (datum.startsWith("Victoria Australia (AMG)")) {
			projection = ProjectionUtil.createProjection(
					20, null);
		} else if (datum.startsWith("Montana State Plane Zone")) {
			projection = ProjectionUtil.createProjection(
					21, null);
		} else if (datum.startsWith("Italy Grid Zone 1")) {
			projection = ProjectionUtil.createProjection(
					22, null);
		} else if (datum.startsWith("Italy Grid Zone 2")) {
			projection = ProjectionUtil.createProjection(
					23, null);
		} else if (datum.startsWith("Victoria Australia (ISG)")) {
			projection = ProjectionUtil.createProjection(
					24, null);
		} else {
			// There is no fallback projection; an unmatched datum ends construction with an
			// unchecked exception that has no message.
			throw new RuntimeException();
		}

		// Reached only after one of the branches above has set projection.
		init(bounds, geoTL, geoTR, geoBL);
	}

}
