/*
 * Declares what a map layer must provide: callbacks for tile loading and Canvas drawing, filtering
 * waypoints to visible ones, and setters for location, zoom and paint state. Layers are Comparable
 * to one another.
 */
package unnamed;

import android.graphics.Canvas;
import android.location.Location;

import java.util.List;

public interface MapLayer2 extends Comparable<MapLayer2> {
	public void onTileLoaded(MapSource mapa, int mapaIndex);
	public void draw(Canvas canvas, int distXMapa, int distYxMapa, int tileWidth, int tileHeight, int mapaIndex, float mapScale);
	
	public List<Waypoint3> filterVisible(List<Waypoint3> objects, int scrollX, int scrollY, float marginX, float marginY);
	
	public void invalidate();
	public void setXYMapa(Location ubi , int[] r);
	public int getPrioridadPintado(); 
	public void setPintate(boolean s);
	public void setNivelZoom(float s);

}
