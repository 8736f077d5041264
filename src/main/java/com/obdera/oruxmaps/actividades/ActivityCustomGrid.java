/*
 * Lets the user define a custom map grid in one of three mutually exclusive ways: an EPSG code, a
 * PROJ4 parameter string, or a datum and projection with seven numeric parameters. The choice is
 * stored as one string under "cust_grid" in the current profile's preferences. onCreate fills the
 * datum and projection spinners and attaches one shared listener to the three checkboxes, then
 * reads the stored string and restores the form according to its prefix. epsgCode and proj4Code
 * open dialogs whose OK buttons check the input with proj4j and set epsgText or proj4Text. The OK
 * menu item writes the active mode's string back.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CRSFactory;
import unnamed.Datum;
import unnamed.DatumRegistry;
import unnamed.PreferenceProfiles;

public class ActivityCustomGrid extends MiSherlockFragmentActivity {

	/**
	 * Order matters: a stored custom grid names its projection by this exact string, and onCreate
	 * restores the spinner by finding that string's index here.
	 */
	public static final String[] PROJECTION_NAMES = { "Flat Earth", "Mercator", 
		"(IG) Irish Grid",	"Rijksdriehoeksmeting", "LambertConformalConic", 
		"Transverse Mercator", "American Polyconic", "Equirectangular", 
		"(A)Lambert Azimuthual Equal Area", "France Lambert I", "France Lambert II", 
		"France Lambert III", "France Lambert IV", "Swedish Grid", "British National Grid",
		"Victoria Australia VICGRID94", "Victoria Australia (AMG)", "Montana State Plane Zone",
		"Italy Grid Zone 1", "Italy Grid Zone 2", "Victoria Australia (ISG)", "New Zealand Map Grid"};
	/**
	 * These three flags track which mode is active and decide what the OK menu item saves; the
	 * checkbox listener keeps them in line with the boxes.
	 */
	public boolean proj4Selected;
	public boolean epsgSelected;
	public boolean customSelected;
	/**
	 * Holds a PROJ4 definition that proj4j accepted, prefixed "PROJ4,", or null if none was
	 * accepted or the last entry failed.
	 */
	public String proj4Text;
	/**
	 * Holds an accepted code in the form "EPSG:n", or null.
	 */
	public String epsgText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (finishIfNotStarted()) return;
		setContentView(R.layout.main_custom_grid);
		setActionBarHome();

		Datum[] datums = DatumRegistry.getDatums();

		String[] datumNames = new String[datums.length];
		for (int i = 0; i < datums.length; i++) {
			// Each entry is "name:description", and this whole string becomes the first field of a
			// saved custom grid.
			datumNames[i] = datums[i].name + ":" + datums[i].description;
		}

		final ArrayAdapter<String> datumAdapter = new ArrayAdapter<String>(this,
				R.layout.myspinnertextview, datumNames);
		datumAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		final Spinner datumSpinner = (Spinner) findViewById(R.id.sp_datum);
		datumSpinner.setAdapter(datumAdapter);
		datumSpinner.setSelection(0);

		final ArrayAdapter<String> projectionAdapter = new ArrayAdapter<String>(this,
				R.layout.myspinnertextview, PROJECTION_NAMES);
		projectionAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		final Spinner projSpinner = (Spinner) findViewById(R.id.sp_proj);
		projSpinner.setAdapter(projectionAdapter);
		projSpinner.setSelection(0);

		final CheckBox checkboxEPSG = (CheckBox) findViewById(R.id.cb_epsg);
		final CheckBox checkboxProj4 = (CheckBox) findViewById(R.id.cb_proj4);
		final CheckBox checkboxCustom = (CheckBox) findViewById(R.id.cb_custom);
		
		
		// The three checkboxes share this listener. It shows the panel and label of each checked
		// mode, updates the flags, then unchecks the other boxes when one is checked, which gives
		// radio-button behaviour. Each such uncheck re-enters the listener with isChecked false.
		final CompoundButton.OnCheckedChangeListener listener = (button, isChecked) -> {
			// only one can be checked
			button.setChecked(isChecked);
			
			if (checkboxEPSG.isChecked()) {
				findViewById(R.id.ll_epsg).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.ll_epsg).setVisibility(View.GONE);
			}
			if (checkboxCustom.isChecked()) {
				findViewById(R.id.ll_custom).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.ll_custom).setVisibility(View.GONE);
			}
			if (checkboxProj4.isChecked()) {
				findViewById(R.id.ll_proj4).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.ll_proj4).setVisibility(View.GONE);
			}
			findViewById(R.id.tv_epsg).setVisibility(checkboxEPSG.isChecked() ? View.VISIBLE : View.GONE);
			findViewById(R.id.tv_proj4).setVisibility(checkboxProj4.isChecked() ? View.VISIBLE : View.GONE);

			// The clicked box's flag takes its new state. Another box's flag becomes false when a
			// different box was checked, and keeps its value when a different box was unchecked.
			epsgSelected = button == checkboxEPSG ? isChecked : !isChecked ? epsgSelected : false;
			proj4Selected = button == checkboxProj4 ? isChecked : !isChecked ? proj4Selected : false;
			customSelected = button == checkboxCustom ? isChecked : !isChecked ? customSelected : false;

			if (isChecked && button != checkboxEPSG && checkboxEPSG.isChecked()) {
				checkboxEPSG.setChecked(false);
			}
			if (isChecked && button != checkboxProj4 && checkboxProj4.isChecked()) {
				checkboxProj4.setChecked(false);
			}
			if (isChecked && button != checkboxCustom && checkboxCustom.isChecked()) {
				checkboxCustom.setChecked(false);
			}
		};
		
		checkboxEPSG.setOnCheckedChangeListener(listener);
		checkboxProj4.setOnCheckedChangeListener(listener);
		checkboxCustom.setOnCheckedChangeListener(listener);

		SharedPreferences prefs = PreferenceProfiles
				.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
		
		String defGrid = prefs.getString("cust_grid", null);
		
		// With nothing stored, EPSG is the active mode even though no box is checked.
		epsgSelected = true; // default
		if (defGrid != null && defGrid.length() > 0) {
			// The stored format is chosen by prefix: "EPSG:", then "PROJ4,", and anything else is
			// read as a semicolon-separated custom definition.
			if (defGrid.startsWith("EPSG:")) {
				checkboxEPSG.setChecked(true);
				epsgText = defGrid;
				TextView tv = (TextView) findViewById(R.id.tv_epsg);
				tv.setText(epsgText);				
			} else if (defGrid.startsWith("PROJ4,")) {
				proj4Selected = true;
				checkboxProj4.setChecked(true);
				proj4Text = defGrid;
				TextView tv = (TextView) findViewById(R.id.tv_proj4);
				tv.setText(proj4Text);
			} else {
				customSelected = true;
				checkboxCustom.setChecked(true);
				// Nine fields are expected: datum, projection, origin lat, origin lon, std par 1,
				// std par 2, k factor, false x and false y, in the order onOptionsItemSelected
				// writes them. If the datum doesn't parse or there are fewer fields, the form
				// keeps its defaults while custom stays checked.
				String[] parts = defGrid.split(";");
				Datum datum = DatumRegistry.parseDatum(parts[0]);
				if (datum == null)
					return;
				if (parts.length < 9)
					return;
				int c = 0;
				// The match uses the full "name:description" string. If nothing matches, the
				// spinner stays at index 0; c always equals i.
				for (int i = 0; i < datumNames.length; i++) {
					if (datumNames[i].equals(parts[0])) {
						Spinner spinner = (Spinner) findViewById(R.id.sp_datum);
						spinner.setSelection(c);
						break;
					}
					c++;
				}
				c = 0;
				// If no name matches, the projection spinner stays at index 0.
				for (String item : PROJECTION_NAMES) {
					if (item.equals(parts[1])) {
						Spinner spinner = (Spinner) findViewById(R.id.sp_proj);
						spinner.setSelection(c);
						break;
					}
					c++;
				}

				EditText editText = (EditText) findViewById(R.id.et_origin_lat);
				editText.setText(parts[2]);
				editText = (EditText) findViewById(R.id.et_origin_lon);
				editText.setText(parts[3]);
				editText = (EditText) findViewById(R.id.et_std_par1);
				editText.setText(parts[4]);
				editText = (EditText) findViewById(R.id.et_std_par2);
				editText.setText(parts[5]);
				editText = (EditText) findViewById(R.id.et_k_factor);
				editText.setText(parts[6]);
				editText = (EditText) findViewById(R.id.et_false_x);
				editText.setText(parts[7]);
				editText = (EditText) findViewById(R.id.et_false_y);
				editText.setText(parts[8]);

			}

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds Cancel (id 1) and OK (id 0) as always-visible icons; altIcons picks the alternate
		// icon set.
		MenuItem mi = menu.addSubMenu(1, 1, 0, "").getItem();
        mi.setIcon(Aplicacion.instance.settings.altIcons ? R.drawable.botones_kox : R.drawable.botones_ko);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        mi = menu.addSubMenu(0, 0, 0, "").getItem();
        mi.setIcon(Aplicacion.instance.settings.altIcons ? R.drawable.botones_okx : R.drawable.botones_ok);
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			setResult(0);
			finish();
			return true;
		// Builds the string in the format onCreate parses. Custom mode takes precedence when its
		// flag is set; PROJ4 and EPSG are written only if their text was accepted. Otherwise an
		// empty string is stored, which onCreate treats as no grid.
		case 0:
			StringBuilder sb = new StringBuilder();
			if (customSelected) {
				
				Spinner spinner = (Spinner) findViewById(R.id.sp_datum);
				String idd = (String) spinner.getSelectedItem();

				spinner = (Spinner) findViewById(R.id.sp_proj);
				String idp = (String) spinner.getSelectedItem();
				// Blank fields fall back to defaults (k factor 1, the rest 0), so a custom string
				// always has nine fields, e.g. "name:desc;Mercator;0;0;0;0;1;0;0" when all are
				// blank.
				String sorglat = getTextOrDefault(R.id.et_origin_lat, "0");
				String sorglon = getTextOrDefault(R.id.et_origin_lon, "0");
				String spar1 = getTextOrDefault(R.id.et_std_par1, "0");					
				String spar2 = getTextOrDefault(R.id.et_std_par2, "0");					
				String sKfact = getTextOrDefault(R.id.et_k_factor, "1");					
				String sFalsx = getTextOrDefault(R.id.et_false_x, "0");					
				String sFalsy = getTextOrDefault(R.id.et_false_y, "0");

				sb.append(idd);
				sb.append(";");
				sb.append(idp);
				sb.append(";");
				sb.append(sorglat);
				sb.append(";");
				sb.append(sorglon);
				sb.append(";");
				sb.append(spar1);
				sb.append(";");
				sb.append(spar2);
				sb.append(";");
				sb.append(sKfact);
				sb.append(";");
				sb.append(sFalsx);
				sb.append(";");
				sb.append(sFalsy);
			} else if (proj4Selected && proj4Text != null) {
				sb.append(proj4Text);
			} else if (epsgSelected && epsgText != null) {
				sb.append(epsgText);
			}

			SharedPreferences prefs = PreferenceProfiles
					.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
			// apply() writes asynchronously; this branch finishes without setting a result.
			prefs.edit().putString("cust_grid", sb.toString()).apply();
			finish();
			return true;
		// Cancel and unknown ids fall through to result 0 and finish.
		case 1:
		default:
			break;
		}
		setResult(0);
		finish();
		return true;
	}

	/**
	 * Returns def only for empty text; whitespace counts as entered.
	 */
	public final String getTextOrDefault(int res, String def) {
		String text = ((EditText) findViewById(res)).getText().toString();
		return text.length() > 0 ? text : def;
	}
	
	/**
	 * Shows a dialog for an EPSG code; OK passes the dialog's form view to applyEpsg, and Cancel
	 * changes nothing.
	 */
	public void epsgCode(View view) {
		View v_form = View.inflate(this, R.layout.epsg_proj4, null);

		AlertDialog.Builder builder_add = new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme);
		builder_add.setView(v_form)
				.setPositiveButton(R.string.ok, (dialog, id) -> 
				applyEpsg(v_form, dialog, id))
				.setNegativeButton(R.string.cancel, null)
				.create().show();
	}

	/**
	 * Same flow as epsgCode, with the PROJ4 form layout and applyProj4.
	 */
	public void proj4Code(View view) {
		View v_form = View.inflate(this, R.layout.epsg_proj42, null);

		AlertDialog.Builder builder_add = new AlertDialog.Builder(this, Aplicacion.instance.settings.dialogTheme);
		builder_add.setView(v_form)
				.setPositiveButton(R.string.ok, (dialog, id) -> 
					applyProj4(v_form, dialog, id))
				.setNegativeButton(R.string.cancel, null)
				.create().show();
	}
	
	/**
	 * Builds a CRS from the typed text and stores proj4j's own parameter string, so the saved text
	 * can differ from the input. A null result or any exception clears proj4Text and shows a
	 * toast. The label then shows the result, or nothing.
	 */
	private void applyProj4(View v_form, DialogInterface d, int i) {
		EditText editText = (EditText) v_form.findViewById(R.id.et_code);
		try {
			final CoordinateReferenceSystem crsProj4 = new CRSFactory().createFromParameters("noname",
					editText.getText().toString());
			if (crsProj4 != null) {
				proj4Text = "PROJ4," + crsProj4.getParameterString();
			} else {
				proj4Text = null;
				showToastResIdAsync(R.string.wrong_proj4);
			}

		} catch (Exception e) {
			proj4Text = null;
			showToastResIdAsync(R.string.wrong_proj4);
		}
		TextView tv = (TextView) findViewById(R.id.tv_proj4);
		tv.setText(proj4Text == null ? "" : proj4Text);
	}

	/**
	 * The input must parse as an int: "4326" becomes "EPSG:4326" and is kept only if proj4j
	 * resolves that name. Non-numeric input throws NumberFormatException, which is handled like an
	 * unknown code.
	 */
	private void applyEpsg(View v_form, DialogInterface d, int i) {
		EditText editText = (EditText) v_form.findViewById(R.id.et_code);
		final CoordinateReferenceSystem crsEPSG;
		try {
			int epsgcode = Integer
					.parseInt(editText.getText().toString());
			String crsEPSGText = "EPSG:" + epsgcode;
			crsEPSG = new CRSFactory().createFromName(crsEPSGText);
			if (crsEPSG != null) {
				epsgText = crsEPSGText;
			} else {
				epsgText = null;
				showToastResIdAsync(R.string.wrong_epsg);
			}

		} catch (Exception e) {
			epsgText = null;
			showToastResIdAsync(R.string.wrong_epsg);
		}
		TextView tv = (TextView) findViewById(R.id.tv_epsg);
		tv.setText(epsgText == null ? "" : epsgText);
	}


}
