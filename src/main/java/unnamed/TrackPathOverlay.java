/*
 * Draws the active track on the map as arrow-dashed lines, with its waypoints and distance markers
 * on top. When a tile load reports a projection, onTileLoaded cancels any earlier job and starts a
 * background task. That task projects each segment's points to pixels and builds one Path per
 * segment, stored relative to its first point. The result is handed to the UI thread, where draw
 * renders lines in pass 1 and bitmaps in pass 2. setTrack and setNivelZoom supply the track and
 * the zoom scale that both the builder and the paints depend on, and setPintate decides whether
 * finished builds become visible.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Typeface;
import android.location.Location;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.ArrayList;
import java.util.List;

public class TrackPathOverlay extends MapOverlay2 {
   public final Aplicacion app = Aplicacion.instance;
   public Bitmap kmMarker;
   public Track filteredTrack;
   public Track track;
   /**
    * False while a rebuild runs or when painting is switched off; draw does nothing while it is
    * false.
    */
   public boolean visible;
   public Paint pathPaint;
   public Paint labelPaint;
   /**
    * Turned off for good after the first exception from Canvas.quickReject, after which every
    * segment is drawn.
    */
   public boolean useQuickReject = true;
   public float markerOffsetX;
   public float markerOffsetY;
   /**
    * Half the marker height above the anchor, so labels sit at the marker's vertical middle.
    */
   public float labelOffsetY;
   public float scale = 1.0F;
   public int zoomLevel;
   /**
    * Built only by the background task in onTileLoaded and swapped in whole on the UI thread.
    */
   public TrackPathOverlay.PathSegment[] segments;
   /**
    * Latest submitted build job; it is cancelled when a newer one starts.
    */
   public BackgroundTask pendingTask;
   /**
    * Remembers setPintate(false) so that a completed build does not make the overlay visible
    * again.
    */
   private boolean hidden;

   @Override
   public void initialize() {
      this.pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      this.pathPaint.setStyle(Paint.Style.STROKE);
      this.labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      this.labelPaint.setTypeface(Typeface.DEFAULT_BOLD);
      this.labelPaint.setColor(Color.BLACK);
      this.labelPaint.setTextSize(10.0F * Aplicacion.instance.settings.screenDensity);
      this.kmMarker = BitmapFactory.decodeResource(Aplicacion.instance.getResources(), R.drawable.wpts_km);
      // Centres the km bitmap horizontally and puts its bottom edge on the anchor point.
      this.markerOffsetX = (float)(-this.kmMarker.getWidth()) / 2.0F;
      this.markerOffsetY = (float)(-this.kmMarker.getHeight());
      this.labelOffsetY = this.markerOffsetY * 0.5F;
   }

   @Override
   public void draw(Canvas canvas, int pass, int mapX, int mapY, int width, int height, float rotation) {
      if (this.visible) {
         float currentScale;
         int index;
         switch(pass) {
         case 1:
            // first pass: the track lines
            if (this.segments == null) {
               return;
            }

            index = 0;

            while(true) {
               if (index >= this.segments.length) {
                  return;
               }

               TrackPathOverlay.PathSegment segment = this.segments[index];
               // Moves the relative path to its screen place, its origin minus the view offset:
               // with segment.x 500 and mapX 420 the path starts at x 80.
               segment.path.offset(-mapX + segment.x, -mapY + segment.y);
               boolean drawSegment = true;
               if (this.useQuickReject) {
                  try {
                     // Skips segments lying wholly outside the clip; if the check throws, it is
                     // disabled and the segment is still drawn.
                     drawSegment = !canvas.quickReject(this.segments[index].path, Canvas.EdgeType.BW);
                  } catch (Exception e) {
                     this.useQuickReject = false;
                  }
               }

               if (drawSegment) {
                  canvas.drawPath(this.segments[index].path, this.pathPaint);
               }

               TrackPathOverlay.PathSegment movedSegment = this.segments[index];
               // Undoes the offset so the stored path stays relative to its origin for the next
               // frame and the next pan.
               movedSegment.path.offset(mapX - movedSegment.x, mapY - movedSegment.y);
               ++index;
            }
         case 2:
            // second pass: km markers and waypoints
            canvas.save();
            currentScale = this.scale;
            // Shrinks the canvas by the zoom scale. The translations below multiply by scale to
            // cancel this, so positions match pass 1 while bitmaps and text keep their native
            // size.
            canvas.scale(1.0F / currentScale, 1.0F / currentScale);
            // Distance markers appear only above zoom 7 and only when a marker track exists.
            if (this.zoomLevel > 7 && this.filteredTrack != null) {
               ArrayList<Waypoint3> markers = this.filteredTrack.getWaypoints();
               index = markers.size();
               int step;
               if (this.zoomLevel > 13) {
                  step = 1;
               } else if (this.zoomLevel > 10) {
                  step = 5;
               } else {
                  step = 10;
               }

               // Starts at step-1 so every step-th marker is shown: with step 5 the indices drawn
               // are 4, 9 and 14; with 12 markers and step 10, only index 9 is drawn.
               for(int i = step - 1; i < index; i += step) {
                  Waypoint3 marker = markers.get(i);
                  canvas.save();
                  currentScale = this.scale;
                  canvas.translate((marker.screenX - mapX) * currentScale, currentScale * (marker.screenY - mapY));
                  canvas.rotate(rotation);
                  canvas.drawBitmap(this.kmMarker, this.markerOffsetX, this.markerOffsetY, null);
                  // Reuses currentScale to hold minus half the label width, which centres the text
                  // on the marker.
                  currentScale = -this.labelPaint.measureText(marker.getName()) / 2.0F;
                  canvas.drawText(marker.getName(), currentScale, this.labelOffsetY, this.labelPaint);
                  canvas.restore();
               }
            }

            if (this.track != null) {
               ArrayList<Waypoint3> waypoints = this.track.getWaypoints();

               // Iterates backwards so earlier waypoints are painted last and end up on top.
               for(index = waypoints.size() - 1; index >= 0; --index) {
                  Waypoint3 waypoint = waypoints.get(index);
                  canvas.save();
                  currentScale = this.scale;
                  canvas.translate((waypoint.screenX - mapX) * currentScale, currentScale * (waypoint.screenY - mapY));
                  canvas.rotate(rotation);
                  if (waypoint.bitmap == null) {
                     // Loads the icon lazily the first time the waypoint is drawn.
                     waypoint.loadBitmap(true);
                  }

                  // Centres the icon on the waypoint using its half sizes.
                  canvas.drawBitmap(waypoint.bitmap, -waypoint.halfWidth, -waypoint.halfHeight, null);
                  canvas.restore();
               }
            }

            canvas.restore();
         }

      }
   }

   /**
    * Builds the arrow that is stamped along the track. unit is screen density over scale and
    * halfWidth is path width over scale, so the shape follows the stroke. With density 2, width 6
    * and scale 1, the outline runs (6,0), (0,-6), (12,-6), tip (18,0), (12,6), (0,6).
    */
   public final Path createArrowPath() {
      Path path = new Path();
      float unit = Aplicacion.instance.settings.screenDensity / this.scale;
      float halfWidth = Aplicacion.instance.settings.pathWidth / this.scale;
      path.moveTo(3.0F * unit, 0.0F);
      path.lineTo(0.0F, -halfWidth);
      path.lineTo(unit * 6.0F, -halfWidth);
      path.lineTo(unit * 9.0F, 0.0F);
      path.lineTo(unit * 6.0F, halfWidth);
      path.lineTo(0.0F, halfWidth);
      return path;
   }

   /**
    * Rounds corners with radius 10 first, then stamps the arrow every 10*density/scale pixels,
    * rotated to follow the path, because ComposePathEffect applies its second effect before its
    * first. It is rebuilt on each zoom change because both the arrow and its spacing depend on
    * scale.
    */
   public final void updatePathEffect() {
      CornerPathEffect cornerEffect = new CornerPathEffect(10.0F);
      PathDashPathEffect arrowEffect = new PathDashPathEffect(this.createArrowPath(), Aplicacion.instance.settings.screenDensity * 10.0F / this.scale, 0.0F, PathDashPathEffect.Style.ROTATE);
      ComposePathEffect composedEffect = new ComposePathEffect(arrowEffect, cornerEffect);
      this.pathPaint.setPathEffect(composedEffect);
   }

   /**
    * A non-null track gets a fresh marker track and an immediate rebuild; a null track is stored
    * without starting a rebuild.
    */
   public void setTrack(Track newTrack) {
      if (newTrack != null) {
         this.track = newTrack;
         this.updateFilteredTrack();
         this.onTileLoaded(this.mapView, this.layerIndex);
      }

      this.track = newTrack;
   }

   @Override
   public void onTileLoaded(MapSource source, int index) {
      super.onTileLoaded(source, index);
      if (this.projection != null) {
         // Reads the current zoom of this overlay's layer, which pass 2 uses to choose the marker
         // spacing.
         this.zoomLevel = this.mapView.layers[this.layerIndex].zoom;
         if (this.pendingTask != null) {
            // Cancels the previous build so that an older projection never replaces newer
            // segments.
            this.pendingTask.cancel();
         }

         // Snapshots the projection and both tracks so the background task works on fixed values
         // even if the fields change meanwhile.
         final Projection2 mapProjection = this.projection;
         final Track currentTrack = this.track;
         final Track markerTrack = this.filteredTrack;
         if (currentTrack != null) {
            // Hides the overlay until the new segments are published, so stale paths are not drawn
            // against the new projection.
            this.visible = false;
            // builds the segment paths in the background, then publishes them on the UI thread
            this.pendingTask = new BackgroundTask() {
               @Override
               public void run() {
                  // Reused pixel buffers: xy receives each projection and lastXY holds the last
                  // point added to the path.
                  int[] lastXY = new int[2];
                  int[] xy = new int[2];
                  ArrayList<Track.Segment> trackSegments = currentTrack.getSegments();
                  int count = trackSegments.size();
                  TrackPathOverlay.PathSegment[] newSegments = new TrackPathOverlay.PathSegment[count];

                  int size;
                  int step;
                  int startY;
                  for(int i = 0; i < count; ++i) {
                     Track.Segment trackSegment = trackSegments.get(i);
                     newSegments[i] = new TrackPathOverlay.PathSegment();
                     size = trackSegment.size();
                     // Segments with 0 or 1 points keep an empty path.
                     if (size > 1) {
                        List points = trackSegment.pointList();
                        // Samples about maxPaintPoints points per segment. With size 1000 and
                        // maxPaintPoints 200, step is 6. When size is below maxPaintPoints, step is
                        // 1 and every point is used.
                        step = size / Aplicacion.instance.settings.maxPaintPoints + 1;
                        GeoPoint point = (TrackPoint2)points.get(0);
                        mapProjection.metersToPixels(point.latitude, point.longitude, xy);
                        // The first point becomes the origin: the path starts at (0,0) and later
                        // points are stored as offsets from it.
                        newSegments[i].path.moveTo(0.0F, 0.0F);
                        TrackPathOverlay.PathSegment segment = newSegments[i];
                        int startX = xy[0];
                        segment.x = startX;
                        startY = xy[1];
                        segment.y = startY;
                        lastXY[0] = startX;
                        lastXY[1] = startY;

                        for(int j = step; j < size; j += step) {
                           point = (TrackPoint2)points.get(j);
                           mapProjection.metersToPixels(point.latitude, point.longitude, xy);
                           int x = xy[0];
                           // Skips samples that land on the same pixel as the previous one, which
                           // avoids zero-length lines.
                           if (x != lastXY[0] || xy[1] != lastXY[1]) {
                              newSegments[i].path.lineTo((float)(x - newSegments[i].x), (float)(xy[1] - newSegments[i].y));
                              lastXY[0] = xy[0];
                              lastXY[1] = xy[1];
                           }
                        }

                        // Always ends on the real last point, which sampling may miss: with size
                        // 11 and step 3 the loop visits 3, 6 and 9, so index 10 is added here.
                        point = (TrackPoint2)points.get(size - 1);
                        mapProjection.metersToPixels(point.latitude, point.longitude, xy);
                        TrackPathOverlay.PathSegment lastSegment = newSegments[i];
                        lastSegment.path.lineTo((float)(xy[0] - lastSegment.x), (float)(xy[1] - lastSegment.y));
                        trackSegment.unlockRead();
                     }
                  }

                  // Cancellation is checked between phases so a superseded job stops before
                  // projecting waypoints or posting results.
                  if (!this.cancelled) {
                     for (Waypoint3 waypoint : currentTrack.getWaypoints()) {
                        // Stores each waypoint's screen position, which draw pass 2 reads.
                        waypoint.project(mapProjection, xy);
                     }

                     if (!this.cancelled) {
                        if (markerTrack != null) {
                           for (Waypoint3 marker : markerTrack.getWaypoints()) {
                              marker.project(mapProjection, xy);
                           }
                        }

                        if (!this.cancelled) {
                           // Hands the result to the UI thread, where draw reads the segments.
                           TrackPathOverlay.this.app.runOnUiThread(() -> {
                              this.finish(newSegments);
                           });
                        }
                     }
                  }
               }

               private void finish(TrackPathOverlay.PathSegment[] builtSegments) {
                  // Checked again because the job may be cancelled after the post is queued.
                  if (!this.cancelled) {
                     TrackPathOverlay.this.segments = builtSegments;
                     // Stays hidden if setPintate(false) was called.
                     TrackPathOverlay.this.visible = !TrackPathOverlay.this.hidden;
                     // Announces the finished render on the app notifier.
                     TrackPathOverlay.this.app.initNotifier.post(new RenderDoneEvent());
                  }
               }
            };
            this.executor.submit(this.pendingTask);
         }

      }
   }

   @Override
   public void setNivelZoom(float zoom) {
      // Divides the stroke width by the zoom scale, so path width 6 at scale 2 gives 3, and
      // rebuilds the arrow effect for the new scale.
      this.scale = zoom;
      this.pathPaint.setStrokeWidth(this.app.settings.pathWidth / zoom);
      this.updatePathEffect();
   }

   @Override
   public List<Waypoint3> filterVisible(List<Waypoint3> waypoints, int x, int y, float width, float height) {
      // Returns the list as given, with no filtering by area.
      return waypoints;
   }

   @Override
   public void setXYMapa(Location location, int[] xy) {
   }

   @Override
   public void invalidate() {
      // Refreshes the line colour from the current settings.
      this.pathPaint.setColor(this.app.settings.colorTrackActive);
   }

   @Override
   public int getPrioridadPintado() {
      return 150;
   }

   @Override
   public int compareTo(MapLayer2 other) {
      // Positive when the other layer's paint priority is below 150, zero when it is equal.
      return 150 - other.getPrioridadPintado();
   }

   public final void updateFilteredTrack() {
      // Derives the distance-marker track from the current track; setTrack calls this for every
      // non-null track.
      this.filteredTrack = TrackLoader.createMarkerTrack(this.track);
   }

   @Override
   public void setPintate(boolean paint) {
      // Keeps hidden in step so that a later build finish respects this choice.
      this.hidden = !paint;
      this.visible = paint;
   }

   // path stored relative to its first point (x, y)
   public static class PathSegment {
      public int x;
      public int y;
      /**
       * Offset to its screen position only while pass 1 draws it, then moved back.
       */
      public Path path = new Path();
   }
}
