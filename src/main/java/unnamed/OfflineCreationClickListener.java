/*
 * Click handler for the offline-creation screen. At construction it captures the activity, the
 * zoom, layer, quality and progress widgets, and the layer array. On each click it forwards them,
 * with the clicked view, to the static onAddLayer of the activity class, so all behaviour lives
 * there. The widgets are live references, so onAddLayer reads their state at click time, not at
 * construction.
 */
package unnamed;

import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdera.oruxmaps.actividades.ActivityCompositeOfflineCreation;

public final class OfflineCreationClickListener implements View.OnClickListener {
    public final Spinner activity_offlineCreationCreate_zoomStart_spinner;
    public final TextView activity_offlineCreationCreate_zoomEnd_label;
    public Spinner activity_offlineCreationCreate_zoomEnd_spinner;
    public final CheckBox activity_offlineCreationCreate_zoomCurrent_checkBox;
    public final Spinner activity_offlineCreationCreate_layers_spinner;
    public final Spinner activity_offlineCreationCreate_quality_spinner;
    public final SeekBar activity_offlineCreationCreate_progress;
    /**
     * Shared with the caller, not copied, so changes to its elements after construction show up on
     * the next click.
     */
    public final MapSource[] layers;
    public final ActivityCompositeOfflineCreation activity;

    public OfflineCreationClickListener(
            ActivityCompositeOfflineCreation activity,
            Spinner activity_offlineCreationCreate_zoomStart_spinner,
            MapSource[] layers,
            TextView activity_offlineCreationCreate_zoomEnd_label,
            CheckBox activity_offlineCreationCreate_zoomCurrent_checkBox,
            Spinner activity_offlineCreationCreate_layers_spinner,
            Spinner activity_offlineCreationCreate_quality_spinner,
            SeekBar activity_offlineCreationCreate_progress) {
        this.activity = activity;
        this.activity_offlineCreationCreate_zoomStart_spinner = activity_offlineCreationCreate_zoomStart_spinner;
        this.layers = layers;
        this.activity_offlineCreationCreate_zoomEnd_label = activity_offlineCreationCreate_zoomEnd_label;
        this.activity_offlineCreationCreate_zoomCurrent_checkBox = activity_offlineCreationCreate_zoomCurrent_checkBox;
        this.activity_offlineCreationCreate_layers_spinner = activity_offlineCreationCreate_layers_spinner;
        this.activity_offlineCreationCreate_quality_spinner = activity_offlineCreationCreate_quality_spinner;
        this.activity_offlineCreationCreate_progress = activity_offlineCreationCreate_progress;
    }

    /**
     * Arguments follow the constructor's parameter order, with the clicked view appended last.
     */
    @Override
    public final void onClick(View v) {
        ActivityCompositeOfflineCreation.onAddLayer(activity,
                activity_offlineCreationCreate_zoomStart_spinner,
                layers,
                activity_offlineCreationCreate_zoomEnd_label,
                activity_offlineCreationCreate_zoomCurrent_checkBox,
                activity_offlineCreationCreate_layers_spinner,
                activity_offlineCreationCreate_quality_spinner,
                activity_offlineCreationCreate_progress,
                v);
    }
}
