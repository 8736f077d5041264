/*
 * Builds a composite map from up to four locally stored maps and saves it to the map database.
 * Each layer has an opacity, a flag and a zoom range. initMapController filters the map list,
 * fills the spinners and wires the buttons. The add button hands its widgets to
 * OfflineCreationClickListener, and the static onAddLayer lets outside code reach addLayer. Five
 * public lists hold one entry per layer at the same index. getCurrentMap turns those lists into a
 * CompositeMultiMap, which onOkSelected names and inserts before finishing the activity.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.CompositeMultiMap;
import unnamed.MapDatabase;
import unnamed.MapLayer;
import unnamed.MapSource;
import unnamed.OfflineCreationClickListener;
import unnamed.Toast2;

public class ActivityCompositeOfflineCreation extends ActivityCompositeCreation {

	/**
	 * These five lists run in parallel: index n in each describes the same layer. addLayer appends
	 * to all of them, and removeLastLayer and clearComposite trim all of them, so updateLayerText
	 * and getCurrentMap can read them by a shared index.
	 */
	public final ArrayList<String> layerNames = new ArrayList<>();
	public final ArrayList<String> zoomRanges = new ArrayList<>();
	public final ArrayList<Float> transparencies = new ArrayList<>();
	public final ArrayList<Boolean> multiFlags = new ArrayList<>();
	public final ArrayList<MapSource> layers = new ArrayList<>();

	/**
	 * Touch listener for the map spinner. It hides the keyboard opened by the name field and
	 * returns false so the touch is not consumed and the spinner still opens.
	 */
	private boolean hideKeyboard(View v, MotionEvent event) {
		InputMethodManager imm =
			(InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(this.findViewById(R.id.Et_mapname).getWindowToken(), 0);
		}
		return false;
	}

	private void addLayer(Spinner s_ns, MapSource[] arrayMapa, TextView et_transp, CheckBox cb_Multi,
						  Spinner s_z0, Spinner s_z1, SeekBar seekBar, View v) {
		// The four-layer cap is checked before any widget is read.
		if (layers.size() == 4) {
			showToastResIdAsync(R.string.err_max_layers);
			return;
		}
		String item =(String) s_ns.getSelectedItem();
		int pos = s_ns.getSelectedItemPosition();
		// Covers an empty spinner or one with no current selection.
		if (item == null || pos < 0) {
			return;
		}
		// A map already in the composite is ignored without a message.
		if (!layerNames.contains(item)) {
			// The code treats a common tile size of 0 as meaning the new map cannot be combined
			// with the layers already chosen.
			int commonTileSize = MapSource.commonTileSize(layers, arrayMapa[pos]);
			if (commonTileSize != 0) {
				float transp;
				// Empty text gives opacity 1 and unparseable text also falls back to 1. Parsed
				// values are clamped to [0,1], so "1.5" becomes 1 and "-0.2" becomes 0.
				if (et_transp.getText().toString().length() > 0) {
					try {
						transp = Float.parseFloat(et_transp.getText().toString());
					} catch (NumberFormatException e) {
						transp = 1;
					}
					if (transp < 0) transp = 0;
					if (transp > 1) transp = 1;
					transparencies.add(transp);
				} else {
					transparencies.add(1f);
				}
				multiFlags.add(cb_Multi.isChecked());
				layerNames.add(item);
				layers.add(arrayMapa[pos]);
				// The zoom range is stored as text, for example start 10 and end 15 give "10-15".
				zoomRanges.add(s_z0.getSelectedItem() + "-" + s_z1.getSelectedItem());
				// Resets the widgets for the next layer; progress 100 matches the "1.0" text.
				cb_Multi.setChecked(false);
				et_transp.setText("1.0");
				seekBar.setProgress(100);
				showSelectedMap();
				updateLayerText();
			} else {
				Aplicacion.instance.showResourceMessage(R.string.incomp_size, Toast.LENGTH_LONG);
			}
		}
	}

	@Override
	public void initMapController() {
		final Spinner mapSpinner = this.findViewById(R.id.Sp_ns);
		final Button add_map_button = this.findViewById(R.id.button1);
		final Button remove_map_button = this.findViewById(R.id.button3);
		final TextView et_transp = this.findViewById(R.id.Et_transp);
		final CheckBox cb_Multi = this.findViewById(R.id.cb_multi);
		final Spinner s_z0 = this.findViewById(R.id.Sp_z0);
		final Spinner s_z1 = this.findViewById(R.id.Sp_z1);

		// Maps of type MAPSFORGE, IMG, RELIEF, SHADOW, SLOPE and MBTILES pass the filter directly.
		// Any other type passes only if it is OTRK and its first layer's width and height are
		// multiples of 256. For example, 512x768 passes and 500x512 is skipped.
		ArrayList<MapSource> listaMapasFiltrados = Aplicacion.instance.mapManager.getMaps();
		ArrayList<String> arrayNameMapa = new ArrayList<>();
		ArrayList<String> arrayFilenameMapa = new ArrayList<>();
		ArrayList<MapSource> arrayMapa = new ArrayList<>();
		for (MapSource map: listaMapasFiltrados) {
			if (!map.getType().equals(MapSource.MapType.MAPSFORGE) && !map.getType().equals(MapSource.MapType.IMG)
					&& !map.getType().equals(MapSource.MapType.RELIEF) && !map.getType().equals(MapSource.MapType.SHADOW)
					&& !map.getType().equals(MapSource.MapType.SLOPE) && !map.getType().equals(MapSource.MapType.MBTILES)) {
				// el resto de tipos solo se admite si es OTRK con dimensiones múltiplo de 256
				if (!map.getType().equals(MapSource.MapType.OTRK)) continue;
				MapLayer layer = map.layers[0];
				if (layer.height % 256 != 0 || layer.width % 256 != 0) continue;
			}
			arrayNameMapa.add(map.getName());
			arrayFilenameMapa.add(map.getPath());
			arrayMapa.add(map);
		}
		if (arrayNameMapa.size() == 0) {
			Aplicacion.instance.showResourceMessage(R.string.no_maps_aval, Toast.LENGTH_LONG);
			this.setResult(RESULT_CANCELED);
			this.finish();
		}
		// The three arrays are filled from lists that grew together, so spinner position pos
		// indexes arrayMapas for the same map.
		String[] poArray = new String[arrayNameMapa.size()];
		String[] filenameArray = new String[arrayNameMapa.size()];
		final MapSource[] arrayMapas = new MapSource[arrayFilenameMapa.size()];
		arrayNameMapa.toArray(poArray);
		arrayFilenameMapa.toArray(filenameArray);
		arrayMapa.toArray(arrayMapas);
		final ArrayAdapter<String> folderAdapter = new ArrayAdapter<String>(this, R.layout.myspinnertextview,
			poArray);
		folderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mapSpinner.setAdapter(folderAdapter);
		mapSpinner.setOnItemSelectedListener(
			new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				String item =(String) mapSpinner.getSelectedItem();
				int pos = mapSpinner.getSelectedItemPosition();
				// If the chosen map's tile size is incompatible, a message is shown and the zoom
				// spinners keep their old contents. Otherwise, including a map already added, both
				// spinners are refilled with that map's zoom levels.
				if (item != null && pos >= 0 && !layerNames.contains(item)) {
					int commonTileSize = MapSource.commonTileSize(layers, arrayMapas[pos]);
					if (commonTileSize == 0) {
						Aplicacion.instance.showResourceMessage(R.string.incomp_size, Toast.LENGTH_LONG);
						return;
					}
				}
				int zoomLenght = arrayMapas[pos].layers.length;
				String[] sArray = new String[zoomLenght];
				for (int n = 0; n < zoomLenght; n++) {
					sArray[n] = String.valueOf(arrayMapas[pos].layers[n].zoom);
				}
				final ArrayAdapter<String> zoomAdapter = new ArrayAdapter<String>(ActivityCompositeOfflineCreation.
					this, R.layout.myspinnertextview, sArray);
				zoomAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// Both zoom spinners share one adapter. The end spinner is moved to the last
				// entry, so for levels 8, 10, 12 the default range ends at 12.
				s_z0.setAdapter(zoomAdapter);
				s_z1.setAdapter(zoomAdapter);
				s_z1.setSelection(zoomLenght-1);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mapSpinner.setOnTouchListener((v, event) -> ActivityCompositeOfflineCreation.this.hideKeyboard(v, event));
		s_z0.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v2, int position, long id) {
				int startZoom = Integer.parseInt(s_z0.getSelectedItem().toString());
				int endZoom = Integer.parseInt(s_z1.getSelectedItem().toString());
				// When the end zoom is below the start, the end jumps to the last entry. For
				// example, start 14 and end 10 with a list ending at 16 gives end 16.
				if (endZoom < startZoom) {
					s_z1.setSelection(s_z1.getAdapter().getCount() - 1);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		s_z1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v2, int position, long id) {
				int startZoom = Integer.parseInt(s_z0.getSelectedItem().toString());
				int endZoom = Integer.parseInt(s_z1.getSelectedItem().toString());
				// Same guard as the start spinner, so the range is corrected whichever spinner
				// changed.
				if (endZoom < startZoom) {
					s_z1.setSelection(s_z1.getAdapter().getCount() - 1);
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		final SeekBar seekBar = this.findViewById(R.id.seekBar);
		seekBar.setProgress(100);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Maps progress 0..100 to one decimal, so 73 becomes "0.7". Locale.US keeps the
				// dot that Float.parseFloat in addLayer expects.
				et_transp.setText(String.format(Locale.US, "%.1f", (double) progress / 100d));
			}

			public void onStartTrackingTouch(SeekBar seekBar) { }

			public void onStopTrackingTouch(SeekBar seekBar) { }
		});
		remove_map_button.setOnClickListener(v -> onRemoveLastClick(v));
		add_map_button.setOnClickListener(new OfflineCreationClickListener(this, mapSpinner, arrayMapas, et_transp,
				cb_Multi, s_z0, s_z1, seekBar));
	}

	@Override
	public MapSource getCurrentMap() {
		// Unboxes the lists into arrays. It returns null when there are no layers, or when the
		// built map ends up with no layers, in which case a null_map toast is shown.
		if (layers.size() > 0) {
			float[] t = new float[transparencies.size()];
			boolean[] bs = new boolean[multiFlags.size()];
			for (int n = 0; n < t.length; n++) {
				t[n] = transparencies.get(n);
			}
			for (int n = 0; n < bs.length; n++) {
				bs[n] = multiFlags.get(n);
			}

			String[] zooms;
			if (zoomRanges.size() > 0) {
				zooms = new String[zoomRanges.size()];
				zoomRanges.toArray(zooms);
			} else {
				zooms = null;
			}
			CompositeMultiMap ol = new CompositeMultiMap("->offline", layers, t, bs, zooms);
			if (ol.layers != null && ol.layers.length > 0) {
				return ol;
			} else {
				showToastResIdAsync(R.string.null_map);
			}
		}
		return null;
	}

	@Override
	public void onOkSelected() {
		// The name is checked against existing maps with the "MxM: " prefix before the empty-name
		// check runs.
		String name = ((EditText) this.findViewById(R.id.Et_mapname)).getText().toString();
		if (Aplicacion.instance.mapManager.findMapByName("MxM: " + name) != null) {
			Aplicacion.instance.showMessage(Aplicacion.instance.getString(R.string.err_map_exist), Toast.LENGTH_LONG);
			return;
		}
		if (name.length() > 0) {
			CompositeMultiMap ol = (CompositeMultiMap) getCurrentMap();
			if(ol != null) {
				ol.setMapId(name);
				// The path is a dot followed by the map's name.
				ol.setPath("." + ol.getName());
				MapDatabase dbInstance = MapDatabase.getInstance();
				try {
					// A failed insert sets RESULT_CANCELED, and finally closes the database on
					// either outcome.
					dbInstance.open();
					dbInstance.insertMulti(ol);
					this.setResult(RESULT_OK);
					this.finish();
				} catch (Exception ex) {
					this.setResult(RESULT_CANCELED);
					this.finish();
				} finally {
					dbInstance.close();
				}
			} else {
				Toast2.makeText(this, R.string.err_masunmapa, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast2.makeText(this, R.string.err_noname, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Besides emptying the lists, this resets the seek bar and redraws the preview and layer list.
	 */
	@Override
	public void clearComposite() {
		layerNames.clear();
		transparencies.clear();
		multiFlags.clear();
		zoomRanges.clear();
		layers.clear();
		((SeekBar)findViewById(R.id.seekBar)).setProgress(100);
		showSelectedMap();
		updateLayerText();
	}

	/**
	 * Removes the newest entry from every list together so they stay aligned.
	 */
	public final void removeLastLayer() {
		if (layers.size() > 0) {
			layers.remove(layers.size()-1);
			transparencies.remove(transparencies.size()-1);
			layerNames.remove(layerNames.size()-1);
			multiFlags.remove(multiFlags.size()-1);
			zoomRanges.remove(zoomRanges.size()-1);
			showSelectedMap();
			updateLayerText();
		}
	}

	/**
	 * Builds the list newest-first by inserting each line at the front, with "*" when the flag is
	 * set. For example, A at 1.0 then B at 0.5 with the flag give "B (0.5*)\nA (1.0)". The leading
	 * newline of the last insert is then removed.
	 */
	public final void updateLayerText() {
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (MapSource layer: layers) {
			sb.insert(0, "\n" + layer.getName() + " (" + transparencies.get(n) + (multiFlags.get(n++) ? "*" : "")+ ")");
		}
		if (sb.length() > 0) sb.deleteCharAt(0);
		((TextView)findViewById(R.id.Tv_mapas)).setText(sb.toString());
	}

	/**
	 * Static bridges for outside callers. The getters return the live list fields themselves, so
	 * changes made through them affect this activity's state.
	 */
	public static void onAddLayer(ActivityCompositeOfflineCreation creation, Spinner s_ns, MapSource[] arrayMapa,
								  TextView et_transp, CheckBox cb_Multi, Spinner s_z0, Spinner s_z1,
								  SeekBar seekBar, View v) {
		creation.addLayer(s_ns, arrayMapa, et_transp, cb_Multi, s_z0, s_z1, seekBar, v);
	}

	public static ArrayList getLayerNames(ActivityCompositeOfflineCreation creation) {
		return creation.layerNames;
	}

	public static ArrayList getLayers(ActivityCompositeOfflineCreation creation) {
		return creation.layers;
	}

	private void onRemoveLastClick(View v) {
		removeLastLayer();
	}
}
