/*
 * Fills the datum dialog that MapDbBuildTask opens when a scan finds maps with unknown datums. It
 * shows one missing datum name at a time, offers every known datum in a spinner, saves the chosen
 * mapping through DatumRegistry on OK, and Next moves through result.missingDatums.
 */
package com.obdera.oruxmaps.actividades;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdera.oruxmaps.R;

import unnamed.Datum;
import unnamed.DatumRegistry;
import unnamed.LayoutDialogFragment;
import unnamed.MapRepository;

public class DatumDialogHandler implements LayoutDialogFragment.ContentInflatedListener {
    private final MapDbBuildTask task;
    private final MapRepository.ScanResult2 result;
    /**
     * Position in result.missingDatums currently shown; starts at 0 and only Next changes it.
     */
    public int index;

    public DatumDialogHandler(MapDbBuildTask task, MapRepository.ScanResult2 result) {
        this.task = task;

        this.result = result;
    }

    @Override
    public void onContentInflated(View dialog) {
        final Datum[] datumList = DatumRegistry.getDatums();
        final TextView t = dialog.findViewById(R.id.Tv_texto2);

        t.setText(task.selector.getString(R.string.map_datum) + "\n" + result.missingDatums.get(index));
        final Spinner spiner = dialog.findViewById(R.id.spinner1);
        ArrayAdapter<Datum> adapter = new ArrayAdapter<>(task.selector, R.layout.myspinnertextview, datumList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spiner.setAdapter(adapter);
        dialog.findViewById(R.id.Bt_ok).setOnClickListener(v -> {
            onDatumSaved(result, datumList, spiner, v);
        });
        final Button b = dialog.findViewById(R.id.Bt_next);
        b.setOnClickListener(v -> {
            onDatumNext(result, b, t, v);
        });
        // With a single missing datum there is nothing to step to, so Next is hidden from the
        // start.
        if (result.missingDatums.size() <= 1) b.setVisibility(View.INVISIBLE);
    }

    private void onDatumSaved(MapRepository.ScanResult2 result, Datum[] datumList, Spinner spiner, View v) {
        // Saving does not advance index; the toast shows "name-->chosen datum".
        task.selector.showToastTextAsync(task.selector.getString(R.string.datum_saved) + "\n" + result.missingDatums.get(index) + "-->" + datumList[spiner.getSelectedItemPosition()].toString());
        DatumRegistry.saveDatumEntry(result.missingDatums.get(index), datumList[spiner.getSelectedItemPosition()].toString());
    }

    private void onDatumNext(MapRepository.ScanResult2 result, Button b, TextView t, View v) {
        // Hides Next once the item about to be shown is the last: with 3 datums, the first press
        // shows index 1, and the second shows index 2 and hides the button.
        if (result.missingDatums.size() <= index + 2) {
            b.setVisibility(View.INVISIBLE);
        }
        index++;
        t.setText(task.selector.getString(R.string.map_datum) + "\n" + result.missingDatums.get(index));
    }
}
