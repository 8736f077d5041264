/*
 * Builds a composite map from up to four online sources of type WMTS, WMS, ONLINE or
 * MAPSFORGE_ONLINE and saves it to the map database. Each layer has an opacity and a flag but no
 * zoom range. Three parallel lists hold one entry per layer. addLayer checks each new source's
 * projection and tile size against the first layer. getCurrentMap wraps the lists in an
 * OnlineMapSource, and onOkSelected builds one from each layer's timestamp and inserts it.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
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

import unnamed.MapDatabase;
import unnamed.MapSource;
import unnamed.OnlineMapSource;
import unnamed.Toast2;

public class ActivityCompositeOnlineCreation extends ActivityCompositeCreation {

	/**
	 * These three lists run in parallel: index n in each describes the same layer. Every add,
	 * remove and clear touches all three.
	 */
	public final ArrayList<MapSource> layers = new ArrayList<>();
	public final ArrayList<Float> transparencies = new ArrayList<>();
	public final ArrayList<Boolean> booleans = new ArrayList<>();

	/**
	 * Touch listener for the source spinner. It hides the keyboard and returns false so the
	 * spinner still opens.
	 */
	private boolean hideKeyboard(View v, MotionEvent event) {
		InputMethodManager imm =
			(InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(this.findViewById(R.id.Et_mapname).getWindowToken(), 0);
		}
		return false;
	}

	private void addLayer(Spinner s_ns, TextView et_transp, CheckBox cb_Multi, SeekBar seekBar, View v) {
		if (layers.size() == 4) {
			showToastResIdAsync(R.string.err_max_layers);
			return;
		}
		String item = (String) s_ns.getSelectedItem();
		if (item == null) {
			return;
		}
		// Duplicates are detected by comparing names with the chosen layers.
		for (MapSource layer: layers) {
			if (item.equals(layer.getName())) {
				return;
			}
		}
		// Both sources are looked up by name. The check is skipped if either lookup returns null.
		// A projection mismatch reports both projections; otherwise the tile sizes of the first
		// zoom layers must match.
		MapSource mapa = Aplicacion.instance.storageManager.findSource(item);
		if (layers.size() > 0) {
			MapSource m0 = Aplicacion.instance.storageManager.findSource(layers.get(0).getName());
			if(m0 != null && mapa != null) {
				if (!m0.getProjection().equals(mapa.getProjection())) {
					Aplicacion.instance.showMessage(Aplicacion.instance.getString(R.string.err_overlap, m0.getProjection(), mapa.getProjection()), Toast.LENGTH_LONG);
					return;
				} else if (m0.layers[0].tileSize != mapa.layers[0].tileSize) {
					Aplicacion.instance.showMessage(Aplicacion.instance.getString(R.string.err_tilesize), Toast.LENGTH_LONG);
					return;
				}
			}
		}

		float transp;
		// Unlike the offline screen, unparseable text abandons the add without a message. The
		// return comes before any list is appended, so the lists stay aligned.
		if (et_transp.getText().toString().length() > 0) {
			try {
				transp = Float.parseFloat(et_transp.getText().toString());
			} catch (NumberFormatException e) {
				return;
			}
			if (transp < 0) transp = 0;
			if (transp > 1) transp = 1;
			transparencies.add(transp);
		} else {
			transparencies.add(1f);
		}
		booleans.add(cb_Multi.isChecked());

		layers.add(mapa);
		cb_Multi.setChecked(false);
		et_transp.setText("1.0");
		seekBar.setProgress(100);
		showSelectedMap();
		updateLayerText();
	}

	@Override
	public void initMapController() {
		final Spinner s_ns = this.findViewById(R.id.Sp_ns);
		final Button add_map_button = this.findViewById(R.id.button1);
		final Button remove_map_button = this.findViewById(R.id.button3);
		final TextView et_transp = this.findViewById(R.id.Et_transp);
		final CheckBox cb_Multi = this.findViewById(R.id.cb_multi);
		// Online composites carry no zoom range, so the zoom row is hidden.
		this.findViewById(R.id.ll_zooms).setVisibility(View.GONE);
		((TextView) this.findViewById(R.id.tv_4)).setText("4º:");

		ArrayList<MapSource> listaMapasFiltrados = Aplicacion.instance.storageManager.getSources();
		ArrayList<String> arrayNameMapa = new ArrayList<>();
		for (MapSource m: listaMapasFiltrados) {
			if (m.getType().equals(MapSource.MapType.WMTS) || m.getType().equals(MapSource.MapType.WMS)
				|| m.getType().equals(MapSource.MapType.ONLINE) || m.getType().equals(MapSource.MapType.MAPSFORGE_ONLINE)) {
				arrayNameMapa.add(m.getName());
			}
		}
		final SeekBar seekBar = this.findViewById(R.id.seekBar);
		seekBar.setProgress(100);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				et_transp.setText(String.format(Locale.US, "%.1f", (double) progress / 100d));
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		String[] poArray = new String[arrayNameMapa.size()];
		arrayNameMapa.toArray(poArray);

		final ArrayAdapter<String> folderAdapter = new ArrayAdapter<String>(this, R.layout.myspinnertextview,
			poArray);
		folderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		s_ns.setAdapter(folderAdapter);
		s_ns.setOnTouchListener((v, event) -> ActivityCompositeOnlineCreation.this.hideKeyboard(v, event));

		// Adding is wired directly to addLayer, with no separate listener class.
		add_map_button.setOnClickListener(v -> addLayer(s_ns, et_transp, cb_Multi, seekBar, v));
		remove_map_button.setOnClickListener(v -> onRemoveLastClick(v));
	}

	@Override
	public MapSource getCurrentMap() {
		if (layers.size() > 0) {
			// Each layer's timestamp is passed alongside opacity and flags to build the preview
			// source.
			long[] ls = new long[layers.size()];
			float[] t = new float[transparencies.size()];
			boolean[] bs = new boolean[booleans.size()];
			for (int n = 0; n < t.length; n++) {
				t[n] = transparencies.get(n);
			}
			for (int n = 0; n < bs.length; n++) {
				bs[n] = booleans.get(n);
			}
			for (int n = 0; n < ls.length; n++) {
				ls[n] = layers.get(n).getTimestamp();
			}
			return new OnlineMapSource(layers, "->online", ls, t, bs);
		}
		return null;
	}

	@Override
	public void onOkSelected() {
		// Checks run in order: existing "MxM: " name, empty name, then no layers. Each failure
		// shows a message and stops.
		String name = ((EditText) this.findViewById(R.id.Et_mapname)).getText().toString();
		if (Aplicacion.instance.storageManager.findSource("MxM: " + name) != null) {
			Aplicacion.instance.showMessage(Aplicacion.instance.getString(R.string.err_map_exist), Toast.LENGTH_LONG);
			return;
		}
		if (name.length() == 0) {
			Toast2.makeText(this, R.string.err_noname, Toast.LENGTH_LONG).show();
			return;
		}
		if (layers.size() == 0) {
			Toast2.makeText(this, R.string.err_masunmapa, Toast.LENGTH_LONG).show();
			return;
		}
		long[] ls = new long[layers.size()];
		float[] t = new float[transparencies.size()];
		boolean[] bs = new boolean[booleans.size()];
		for (int n = 0; n < ls.length; n++) {
			ls[n] = layers.get(n).getTimestamp();
		}
		for (int n = 0; n < t.length; n++) {
			t[n] = transparencies.get(n);
		}
		for (int n = 0; n < bs.length; n++) {
			bs[n] = booleans.get(n);
		}
		// Passes the full list of known sources, not just the chosen layers, together with each
		// chosen layer's timestamp. The insert happens only if the result reports at least one
		// source.
		OnlineMapSource ol = new OnlineMapSource(Aplicacion.instance.storageManager.getSources(), name, ls, t, bs);
		if (ol.getSources().size() > 0) {
			MapDatabase dbInstance = MapDatabase.getInstance();
			try {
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
	}

	@Override
	public void clearComposite() {
		layers.clear();
		transparencies.clear();
		booleans.clear();
		showSelectedMap();
		updateLayerText();
	}

	public final void removeLastLayer() {
		if (layers.size() > 0) {
			layers.remove(layers.size()-1);
			transparencies.remove(transparencies.size()-1);
			booleans.remove(booleans.size()-1);
			showSelectedMap();
			updateLayerText();
		}
	}

	/**
	 * Builds the list newest-first, with "*" for flagged layers, and drops the leading newline.
	 */
	public final void updateLayerText() {
		StringBuilder sb = new StringBuilder();
		int n = 0;
		for (MapSource layer: layers) {
			sb.insert(0, "\n" + layer.getName() + " (" + transparencies.get(n) + (booleans.get(n++) ? "*" : "")+ ")");
		}
		if (sb.length() > 0) sb.deleteCharAt(0);
		((TextView)findViewById(R.id.Tv_mapas)).setText(sb.toString());
	}

	private void onRemoveLastClick(View v) {
		removeLastLayer();
	}

}
