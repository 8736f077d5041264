/*
 * Runs in the background after a map change to rebuild the screen paths of visible OverlayPaths
 * and to project waypoints for a fixed list of entries. It then turns labels and painting back on
 * from the UI thread and posts a RenderDoneEvent. A cancelled task stops between entries and skips
 * that last step.
 */
package unnamed;

import java.util.ArrayList;

class RenderTask extends BackgroundTask {
    private final TrackOverlayRenderer renderer;
    private final ArrayList<OverlayLayerService.TrackEntry> entries;

    RenderTask(TrackOverlayRenderer renderer, ArrayList<OverlayLayerService.TrackEntry> entries) {
        this.renderer = renderer;
        this.entries = entries;
    }

    @Override
    public void run() {
        int waypointsCount = 0;
        for (OverlayLayerService.TrackEntry e : entries) {
            if(cancelled){
                break;
            }
            for (OverlayLayerService.OverlayPath p : e.segments) {
                if (!p.visible) continue;
                TrackOverlayRenderer.buildPathFor(renderer, TrackOverlayRenderer.getMap(renderer), p);
            }
            waypointsCount += TrackOverlayRenderer.countWaypointsFor(renderer, TrackOverlayRenderer.getMapProjection(renderer), e);
        }
        // Waypoints are drawn as compact icons when the setting asks for it, or when there are
        // more than 400 at zoom 9 or lower. For example, 500 waypoints at zoom 10 still get their
        // own bitmaps.
        TrackOverlayRenderer.setManyPoints(renderer, renderer.overlay.app.settings.wptPin
                || (waypointsCount > 400
                && TrackOverlayRenderer.getZoomIndex(renderer) <= 9));
        renderer.overlay.app.runOnUiThread(this::finishRender);
    }

    private void finishRender() {
        if (cancelled) return;
        TrackOverlayRenderer.setLabelsVisible(renderer, renderer.overlay.app.settings.wptName);
        TrackOverlayRenderer.setSlowRender(renderer, TrackOverlayRenderer.isShowText(renderer));
        TrackOverlayRenderer.setPainting(renderer, true);
        renderer.overlay.app.initNotifier.post(new RenderDoneEvent());
    }
}
