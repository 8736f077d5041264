/*
 * Shows a dialog where the user enters a point in one of several coordinate notations and hands it
 * to the hosting activity as latitude, longitude and an optional altitude. newInstance stores the
 * start values as fragment arguments, and onCreateDialog reads them back, builds the form and
 * restores the last notation used. Choosing a notation in either radio group goes through
 * setCoordinateMode. It first uses readCoordinateInputs to parse the fields in the old notation
 * into lat and lon, then rewrites the fields in the new notation. lat, lon, alt and coordMode are
 * the shared state, with Double.MAX_VALUE meaning "not set". The positive button parses the fields
 * once more and passes {lat, lon, alt} to CoordinatesListener.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.Locale;

public class GotoPointDialog extends FragmentView {
    public EditText latEdit;
    public EditText lonEdit;
    public EditText utmZoneEdit;
    public EditText altEdit;
    public Spinner nsSpinner;
    public RadioGroup coordTypeGroup;
    public RadioGroup hemisphereGroup;
    public TextView utmZoneLabel;
    public TextView latLabel;
    public TextView lonLabel;
    /**
     * Double.MAX_VALUE marks an unset value; every check in this class tests "< Double.MAX_VALUE",
     * so any real value counts as set.
     */
    public double lat = Double.MAX_VALUE;
    public double lon = Double.MAX_VALUE;
    /**
     * Stored in the raw unit; the field shows alt times altitudeFactor, and readCoordinateInputs
     * divides by it again.
     */
    public double alt = Double.MAX_VALUE;
    /**
     * Holds the id of the selected radio button, which may belong to either coordTypeGroup or
     * hemisphereGroup; the two groups work as one single choice.
     */
    public int coordMode = R.id.Rb_coord_degrees;
    public ImageButton clearLatButton;
    public ImageButton clearLonButton;

    /**
     * clearCheck on the other group also fires that group's listener, with id -1; findViewById(-1)
     * gives null, so the null and isChecked tests ignore both that event and the unchecking of the
     * old button.
     */
    private void onCoordTypeChecked(RadioGroup rg, int id) {
        RadioButton rb = (rg.findViewById(id) instanceof RadioButton) ? ((RadioButton) rg.findViewById(id)) : null;
        if ((rb != null) && rb.isChecked()) {
            // The mode is saved and the other group cleared only when the conversion succeeds; on
            // failure, resetCoordinateMode has already switched to and saved degrees.
            if (setCoordinateMode(id)) {
                saveCreationMode(id);
                hemisphereGroup.clearCheck();
            }
        }
    }

    private void onHemisphereChecked(RadioGroup rg, int id) {
        RadioButton rb = (rg.findViewById(id) instanceof RadioButton) ? (RadioButton) rg.findViewById(id) : null;
        if ((rb != null) && rb.isChecked()) {
            if (setCoordinateMode(id)) {
                saveCreationMode(id);
                coordTypeGroup.clearCheck();
            }
        }
    }

    /**
     * Reads the fields first so an unconverted edit counts, and does nothing while either
     * coordinate is unset.
     */
    private void computeElevation(View v) {
        readCoordinateInputs();
        if ((lat < Double.MAX_VALUE) && (lon < Double.MAX_VALUE)) {
            float res = MapDataManager.getInstance().elevationAt(lat, lon);
            // Results at or below -9999 are treated as no data and show the no_dem message;
            // otherwise the raw value goes into alt and the field shows it scaled, e.g. 100 with
            // factor 2 shows "200.00".
            if (res > -9999) {
                alt = res;
                altEdit.setText(String.format(Locale.US, "%.2f", res * Aplicacion.instance.settings.altitudeFactor));
            } else {
                Aplicacion.instance.showResourceMessage(R.string.no_dem, Toast.LENGTH_LONG);
            }
        }
    }

    private void onPositiveClick(DialogInterface dialog, int id) {
        // Parses the visible text so that a value typed but never converted is still used.
        readCoordinateInputs();
        double[] gp = new double[3];
        gp[0] = lat;
        gp[1] = lon;
        gp[2] = alt;
        // The activity must implement CoordinatesListener, or this cast throws. The
        // array is {lat, lon, alt}, and alt may be Double.MAX_VALUE when unset.
        if ((lat < Double.MAX_VALUE) && (lon < Double.MAX_VALUE)) {
            ((CoordinatesListener) getActivity()).onCoordinatesPicked(gp);
        } else {
            Aplicacion.instance.showResourceMessage(R.string.error_parsing_coord, Toast.LENGTH_SHORT);
        }
        // The keyboard is hidden whether or not the coordinates were valid, because either button
        // closes the dialog.
        final InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(latEdit.getWindowToken(), 0);
    }

    private void onNegativeClick(DialogInterface dialog, int id) {
        final InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(latEdit.getWindowToken(), 0);
    }

    /**
     * Pass Double.MAX_VALUE for any unknown value. onCreateDialog reads these keys back with the same
     * defaults.
     */
    public static GotoPointDialog newInstance(double lat, double lon, double alt,
                                              boolean activarAlt) {
        GotoPointDialog gotoPointDialog = new GotoPointDialog();
        Bundle bundle = new Bundle();
        bundle.putDouble("lat", lat);
        bundle.putDouble("lon", lon);
        bundle.putDouble("alt", alt);
        bundle.putBoolean("showAlt", activarAlt);
        gotoPointDialog.setArguments(bundle);
        return gotoPointDialog;
    }

    /**
     * Every value is unset and the altitude row and DEM button are hidden.
     */
    public static GotoPointDialog newEmptyInstance(){
        return newInstance(Double.MAX_VALUE,Double.MAX_VALUE,Double.MAX_VALUE,false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The defaults match newEmptyInstance, so missing keys leave the fields empty.
        lat = getArguments().getDouble("lat", Double.MAX_VALUE);
        lon = getArguments().getDouble("lon", Double.MAX_VALUE);
        alt = getArguments().getDouble("alt", Double.MAX_VALUE);
        boolean showAlt = getArguments().getBoolean("showAlt", false);

        View v = View.inflate(this.getActivity(), R.layout.gotopointgrad3, null);

        // The UTMK option stays visible but can only be picked when the build flag is on.
        v.findViewById(R.id.Rb_coord_utmk).setEnabled(BuildFlags.utmkEnabled);

        altEdit = v.findViewById(R.id.Et_alt);
        final TextView altTv = v.findViewById(R.id.Tv_alt);
        altTv.setText(String.format("%s (%s)", getString(R.string.alt), Aplicacion.instance.settings.altitudeUnitLabel));
        // The stored altitude is scaled to the display unit, e.g. alt 50 with factor 2 shows
        // "100.00".
        if (alt < Double.MAX_VALUE) {
            altEdit.setText(String.format(Locale.US, "%.2f", alt * Aplicacion.instance.settings.altitudeFactor));
        }
        if (!showAlt) {
            altTv.setVisibility(View.GONE);
            altEdit.setVisibility(View.GONE);
        }
        coordTypeGroup = v.findViewById(R.id.RadioGroup__01);
        hemisphereGroup = v.findViewById(R.id.RadioGroup__02);
        coordTypeGroup.setOnCheckedChangeListener(this::onCoordTypeChecked);
        hemisphereGroup.setOnCheckedChangeListener(this::onHemisphereChecked);
        utmZoneEdit = v.findViewById(R.id.Et_utmZone);
        utmZoneLabel = v.findViewById(R.id.Tv_utmZone);
        latLabel = v.findViewById(R.id.Tv_lat);
        lonLabel = v.findViewById(R.id.Tv_lon);
        latEdit = v.findViewById(R.id.Et_lat);
        lonEdit = v.findViewById(R.id.Et_lon);
        // The fields are filled in degree notation, which matches coordMode's initial value, so
        // that loadCreationMode below can parse them before converting to the saved notation.
        if ((lat < Double.MAX_VALUE) && (lon < Double.MAX_VALUE)) {
            fillFormattedCoordinates(0);
        }
        // The focus listeners pass the current mode, for which setCoordinateMode returns true at
        // once, so on focus loss these calls change no field.
        latEdit.setOnFocusChangeListener(this::onLatFocusChanged);
        lonEdit.setOnFocusChangeListener(this::onLonFocusChanged);
        altEdit.setOnFocusChangeListener(this::onAltFocusChanged);
        nsSpinner = v.findViewById(R.id.Sp_ns);
        ArrayAdapter<CharSequence> nsadapter = new ArrayAdapter<>(getActivity(), R.layout.myspinnertextview,
                getResources().getStringArray(R.array.entries_ns));
        nsadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nsSpinner.setAdapter(nsadapter);

        clearLatButton = v.findViewById(R.id.Bt_delete);
        clearLatButton.setOnClickListener(this::clearLat);
        clearLonButton = v.findViewById(R.id.Bt_delete2);
        clearLonButton.setOnClickListener(this::clearLon);

        Button demButton = v.findViewById(R.id.Bt_dem);
        if (!showAlt) {
            demButton.setVisibility(View.GONE);
        }
        demButton.setOnClickListener(this::computeElevation);
        // Must run after every view field above is assigned, since setCoordinateMode reads and
        // changes the edits, labels, spinner and clear buttons.
        loadCreationMode();

        // Checking the button fires the matching group listener, which saves the mode and clears
        // the other group; the mode id is looked up in the first group, and the second group is
        // used otherwise.
        if (coordTypeGroup.findViewById(coordMode) != null) {
            coordTypeGroup.check(coordMode);
        } else {
            hemisphereGroup.check(coordMode);
        }
        ViewGroup vg = (ViewGroup) View.inflate(getActivity(), R.layout.dialog_container, null);
        vg.addView(v);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), Aplicacion.instance.settings.dialogTheme).setView(vg)
                .setTitle(null)
                .setPositiveButton(R.string.aceptar, this::onPositiveClick);
        builder.setNegativeButton(R.string.cancel, this::onNegativeClick);

        Dialog d = builder.create();
        // Outside touches and back cannot close the dialog, so it only closes through the two
        // buttons, and both of them hide the keyboard.
        d.setCanceledOnTouchOutside(false);
        d.setCancelable(false);
        return d;
    }

    /**
     * Returns true when the mode was applied. It returns false only when a conversion fails, after
     * resetCoordinateMode has switched back to degrees. With unset or unparsable coordinates, no
     * conversion runs: newMode is stored as given and only labels and visibility change.
     */
    public final boolean setCoordinateMode(int newMode) {
        if (coordMode == newMode) return true;

        // Parsing happens in the old coordMode; coordMode is only updated at the end, so the
        // fields are read in the notation they were written in.
        readCoordinateInputs();
        if ((lon < Double.MAX_VALUE) && (lat < Double.MAX_VALUE)) {
            switch (newMode) {
                // The MGRS text is split at its first space: the part before it goes to the
                // latitude field and the rest to the longitude field, e.g. "AB CD" gives "AB" and
                // "CD". readCoordinateInputs joins the two trimmed parts back together with no
                // space.
                case R.id.Rb_coord_mgrs:
                    MgrsCoordinate mgrsCoord = new MgrsCoordinate();
                    // degrees to radians
                    if (mgrsCoord.fromGeodetic(
                            lat * 0.017453292519943295, lon * 0.017453292519943295,
                            5) != 0L) {
                        // resetCoordinateMode checks the degrees button, which fires
                        // onCoordTypeChecked and re-enters this method with the degrees id while
                        // coordMode still holds the previous mode.
                        resetCoordinateMode();
                        return false;
                    }
                    String grid = mgrsCoord.toMgrsString();
                    if (grid.length() > 0) {
                        int spa = grid.indexOf(' ');
                        if (spa > -1) {
                            lonEdit.setText(grid.substring(spa + 1));
                            latEdit.setText(grid.substring(0, spa));
                        } else {
                            resetCoordinateMode();
                            return false;
                        }
                    } else {
                        resetCoordinateMode();
                        return false;
                    }
                    break;
                case R.id.Rb_coord_minutes:
                    fillFormattedCoordinates(1);
                    break;
                case R.id.Rb_coord_seconds:
                    fillFormattedCoordinates(2);
                    break;
                case R.id.Rb_coord_swg:
                    double[] ch = new double[2];
                    try {
                        SwissGridConverter.convert(lat, lon, ch);
                    } catch (Exception e) {
                        resetCoordinateMode();
                        return false;
                    }
                    // The cast truncates toward zero, e.g. 600000.7 becomes "600000". ch[0] goes
                    // to the latitude field, which readCoordinateInputs passes back as the first
                    // argument of toWgs84.
                    lonEdit.setText(String.valueOf((int) (ch[1])));
                    latEdit.setText(String.valueOf((int) (ch[0])));
                    break;
                case R.id.Rb_coord_utmk:
                    String utmk;
                    try {
                        // UTMK uses only the latitude field for the whole text; the longitude row
                        // is hidden further down.
                        utmk = UtmkConverter.convert(lat, lon);
                    } catch (Exception e) {
                        resetCoordinateMode();
                        return false;
                    }
                    latEdit.setText(utmk);
                    break;
                case R.id.Rb_coord_utm:
                    double[] latlon = new double[2];
                    // The point goes through fromWgs84 before the UTM split. readCoordinateInputs
                    // reverses this with fromUtm followed by toWgs84.
                    MapSource.getSettings().fromWgs84(new double[]{lat, lon}, latlon);
                    double[] utm = CoordinateFormatter.toUtm(latlon[0], latlon[1]);
                    // The int casts drop the fractional metres, so each round trip through UTM
                    // truncates the position toward zero. The latitude field receives utm[1],
                    // which readCoordinateInputs passes as the second argument of fromUtm.
                    lonEdit.setText(String.valueOf((int) (utm[2])));
                    latEdit.setText(String.valueOf((int) (utm[1])));
                    utmZoneEdit.setText(String.valueOf((int) (utm[0])));
                    // Position 0 is chosen for lat >= 0, including the equator, and
                    // readCoordinateInputs treats position 0 as the northern hemisphere.
                    nsSpinner.setSelection(((lat >= 0.0)) ? 0 : 1);
                    break;

                case R.id.Rb_coord_degrees:
                default:
                    // Unknown ids are changed to degrees, but only when there was a valid point to
                    // convert.
                    newMode = R.id.Rb_coord_degrees;
                    fillFormattedCoordinates(0);
                    break;
            }
        }
        coordMode = newMode;

        // The zone field, its label and the hemisphere spinner appear only in UTM mode.
        utmZoneEdit.setVisibility((coordMode == R.id.Rb_coord_utm) ? View.VISIBLE : View.GONE);
        utmZoneLabel.setVisibility((coordMode == R.id.Rb_coord_utm) ? View.VISIBLE : View.GONE);
        nsSpinner.setVisibility((coordMode == R.id.Rb_coord_utm) ? View.VISIBLE : View.GONE);
        // UTMK hides the whole longitude row, including its clear button.
        lonLabel.setVisibility((coordMode == R.id.Rb_coord_utmk) ? View.GONE : View.VISIBLE);
        lonEdit.setVisibility((coordMode == R.id.Rb_coord_utmk) ? View.GONE : View.VISIBLE);
        clearLonButton.setVisibility((coordMode == R.id.Rb_coord_utmk) ? View.GONE : View.VISIBLE);
        if (coordMode == R.id.Rb_coord_utm) {
            lonLabel.setText(R.string.ynort);
            latLabel.setText(R.string.xeast);
            lonEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            latEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if (coordMode == R.id.Rb_coord_swg) {
            lonLabel.setText(R.string.ynort);
            latLabel.setText(R.string.xeast);
            lonEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            latEdit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if (coordMode == R.id.Rb_coord_utmk) {
            latLabel.setText(R.string.coordinates);
            latEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        } else if (coordMode == R.id.Rb_coord_mgrs) {
            latLabel.setText(R.string.grid_square);
            lonLabel.setText(R.string.num_loc);
            latEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            lonEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            latLabel.setText(R.string.lat);
            lonLabel.setText(R.string.lon);
            lonEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            latEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        return true;
    }

    /**
     * clearCheck on the hemisphere group comes first so that checking degrees leaves exactly one
     * button selected across both groups.
     */
    public final void resetCoordinateMode() {
        hemisphereGroup.clearCheck();
        coordTypeGroup.check(R.id.Rb_coord_degrees);
        saveCreationMode(R.id.Rb_coord_degrees);
    }

    public final void loadCreationMode() {
        // The saved value is a radio button id; degrees is the default when nothing is stored.
        setCoordinateMode(PreferenceProfiles.getProfilePrefs(null).getInt("wpt_creation_mode", R.id.Rb_coord_degrees));
    }

    /**
     * format 0, 1 and 2 give the degree, minute and second notations, as the callers in
     * setCoordinateMode use them. lat and lon pass through fromWgs84 before formatting.
     */
    public final void fillFormattedCoordinates(int format) {
        final double[] latlon = new double[2];
        MapSource.getSettings().fromWgs84(new double[]{lat, lon}, latlon);
        latEdit.setText(CoordinateFormatter.formatLatitude(latlon[0], format));
        lonEdit.setText(CoordinateFormatter.formatLongitude(latlon[1], format));
    }

    public final void readCoordinateInputs() {
        // An empty altitude field leaves alt unchanged; unparsable text clears the field and
        // unsets alt.
        if (altEdit.length() > 0) {
            try {
                alt = Double.parseDouble(altEdit.getText().toString()) / Aplicacion.instance.settings.altitudeFactor;
            } catch (NumberFormatException e) {
                altEdit.setText("");
                alt = Double.MAX_VALUE;
            }
        }
        // Only the latitude field is tested: when it is empty, both coordinates are unset and both
        // fields cleared, whatever the longitude field holds.
        if (latEdit.length() == 0) {
            lat = lon = Double.MAX_VALUE;
            lonEdit.setText("");
            latEdit.setText("");
            return;
        }
        try {
            if (coordMode == R.id.Rb_coord_utm) {
                // Any parse or conversion error in the branches below reaches the shared catch,
                // which unsets both coordinates, clears both fields and shows wrong_coord.
                int egrid = Integer.parseInt(utmZoneEdit.getText().toString());
                double nort = Double.parseDouble(latEdit.getText().toString());
                double este = Double.parseDouble(lonEdit.getText().toString());
                boolean isN = nsSpinner.getSelectedItemPosition() == 0;
                double[] newCoord = CoordinateFormatter.fromUtm(egrid, nort, este, isN);
                double[] latlon = new double[2];
                MapSource.getSettings().toWgs84(new double[]{newCoord[0], newCoord[1]}, latlon);
                lat = latlon[0];
                lon = latlon[1];
            } else if (coordMode == R.id.Rb_coord_swg) {
                double[] newCoord = new double[]{0.0d, 0.0d};
                double nort = Double.parseDouble(latEdit.getText().toString());
                double este = Double.parseDouble(lonEdit.getText().toString());
                SwissGridConverter.toWgs84(nort, este, newCoord);
                lat = newCoord[0];
                lon = newCoord[1];
            } else if (coordMode == R.id.Rb_coord_utmk) {
                double[] newCoord = new double[]{0.0d, 0.0d};
                // UTMK reads a single string from the latitude field and ignores the longitude
                // field.
                UtmkConverter.parse(latEdit.getText().toString(), newCoord);
                lat = newCoord[0];
                lon = newCoord[1];
            } else if (coordMode == R.id.Rb_coord_mgrs) {
                String mgrs = latEdit.getText().toString().trim()
                        + lonEdit.getText().toString().trim();
                MgrsCoordinate oCoordenada = new MgrsCoordinate();
                long iResultado = oCoordenada.parseMgrs(mgrs);
                // A nonzero status from parseMgrs is turned into an exception so that it goes
                // through the same cleanup as the other failures.
                if (iResultado != 0L) {
                    throw new Exception();
                }
                lat = oCoordenada.getLatitude();
                lon = oCoordenada.getLongitude();
            } else {
                // Each field goes through parseCoordinate separately and then toWgs84, the reverse
                // of fillFormattedCoordinates. This branch serves degrees, minutes and seconds
                // alike.
                double[] coord = new double[]{CoordinateFormatter.parseCoordinate(latEdit.getText().toString()),
                        CoordinateFormatter.parseCoordinate(lonEdit.getText().toString())};
                double[] latlon = new double[2];
                MapSource.getSettings().toWgs84(coord, latlon);
                lat = latlon[0];
                lon = latlon[1];
            }
        } catch (Exception e) {
            lat = lon = Double.MAX_VALUE;
            lonEdit.setText("");
            latEdit.setText("");
            Toast2.makeText(getActivity(), R.string.wrong_coord, Toast.LENGTH_LONG).show();
        }
    }

    private void onLatFocusChanged(View v, boolean hasFocus) {
        if (!hasFocus) setCoordinateMode(coordMode);
    }

    private void onLonFocusChanged(View v, boolean hasFocus) {
        if (!hasFocus) setCoordinateMode(coordMode);
    }

    private void onAltFocusChanged(View v, boolean hasFocus) {
        if (!hasFocus) setCoordinateMode(coordMode);
    }

    /**
     * Clearing the latitude field alone is enough for the next readCoordinateInputs to unset both
     * coordinates.
     */
    private void clearLat(View v) {
        latEdit.setText("");
    }

    private void clearLon(View v) {
        lonEdit.setText("");
    }

    /**
     * Stores the radio button id itself, which loadCreationMode reads back under the same key.
     */
    public final void saveCreationMode(int mode) {
        PreferenceProfiles.getProfileEditor(null)
                .putInt("wpt_creation_mode", mode)
                .apply();
    }

    /**
     * Receives {lat, lon, alt} only when both lat and lon are set; alt may still be
     * Double.MAX_VALUE.
     */
    public interface CoordinatesListener {
        void onCoordinatesPicked(double[] coordinates);
    }
}
