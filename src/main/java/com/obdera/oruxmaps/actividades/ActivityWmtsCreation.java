/*
 * Lets the user define or edit a WMTS map source and save it to the map database. The OK button
 * builds a URL from the protocol label, host text and extra parameters, then runs WmtsLoadTask,
 * which fills config and layerNames. Picking a layer in the dialog sets selectedIndex, fills the
 * style and set spinners and sets layersLoaded. The accept menu item then writes config into the
 * database on a worker thread. messageHandler receives code 1 or 2 from that thread to report the
 * result. When started with an idWms extra, the form is prefilled and OK is clicked automatically.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import unnamed.ActionBarHelper;
import unnamed.DialogHelper;
import unnamed.HttpRequestUtil;
import unnamed.MapDatabase;
import unnamed.MapSource;
import unnamed.OnlineMapSource;
import unnamed.WmtsConfig;

public class ActivityWmtsCreation extends MiSherlockFragmentActivity {
	public EditText urlEdit;
	public EditText nameEdit;
	public EditText userEdit;
	public EditText passEdit;
	public EditText paramsEdit;
	public EditText headerEdit;
	public TextView protocolLabel;
	public CheckBox cacheCheck;
	public CheckBox downloadCheck;
	public CheckBox sslCheck;
	public Button layersButton;
	public Spinner styleSpinner;
	public Spinner setSpinner;
	/**
	 * Index into config.groups of the layer picked in the dialog; it is stored with the saved
	 * entry.
	 */
	public int selectedIndex;
	/**
	 * When true, saving first deletes the entry under wmsId, so the insert replaces it instead of
	 * adding a copy.
	 */
	public boolean editMode;
	/**
	 * Save does nothing until a layer has been picked; WmtsLoadTask resets this to false when
	 * loading fails or finds no layers.
	 */
	public boolean layersLoaded;
    public WmtsConfig config;
	public String[] layerNames;
	public long wmsId;
	/**
	 * Receives 1 (saved) or 2 (failed) from the save thread and handles it on the UI thread
	 * through onHandleMessage.
	 */
	public final Handler messageHandler = new ActivityHandler(this);

	/**
	 * Keeps the prefix that startUrlLoad puts in front of the URL text in step with the SSL
	 * checkbox.
	 */
	private void updateProtocolLabel(final CompoundButton button,
                                     final boolean checked) {
		if (checked) {
			protocolLabel.setText("https://");
		} else {
			protocolLabel.setText("http://");
		}
	}

	private void startUrlLoad(final View view) {
		String url = urlEdit.getText().toString();
		if (url.startsWith("http://")) {
			url = url.substring(7);
			urlEdit.setText(url);
			sslCheck.setChecked(false);
		} else if (url.startsWith("https://")) {
			url = url.substring(8);
			sslCheck.setChecked(true);
			urlEdit.setText(url);
		}
		url = protocolLabel.getText().toString() + urlEdit.getText().toString();
		String params = paramsEdit.getText().toString().trim();
		if (params.length() > 0) {
			// Commas and semicolons are both accepted as separators, so "a=1,b=2;c=3" becomes
			// "a=1&b=2&c=3".
			params = params.replace(",", "&").replace(";", "&");
			url = HttpRequestUtil.appendQuery(url, params);
		}
		// The array order (url, user, password, header line) must match params[0..3] in
		// WmtsLoadTask.doInBackground.
		final AsyncTask task = new WmtsLoadTask(this).execute(new String[] {
				url,
				userEdit.getText().toString().trim(),
				passEdit.getText().toString().trim(),
				headerEdit.getText().toString().trim() });
		final ActivityWmtsCreation boss = this;
		// Cancelling the progress dialog cancels the load task.
		boss.showProgressDialog(getString(R.string.proceso_largo),
				(final DialogInterface dialog) -> cancelTask(task, dialog), false);
	}

	private void onLayersButtonClicked(final View view) {
		if (layerNames != null && layerNames.length > 0) {
			showLayerDialog(1);
		}
	}

	/**
	 * Fills the style spinner with style names and the set spinner with layerSetId values for the
	 * chosen group. Their selected positions are read on save as the style and set indices.
	 */
	private void onLayerSelected(final DialogInterface dialog, final int param) {
		selectedIndex = param;
		layersButton.setText(layerNames[param]);
		layersLoaded = true;
		// estilos
		int amount = config.groups[param].styles.length;
		final String[] groupNames = new String[amount];
		for (int i = 0; i < amount; i++) {
			groupNames[i] = config.groups[param].styles[i].name;
		}
		final ArrayAdapter adapter = new ArrayAdapter(this,
				R.layout.myspinnertextview, groupNames);
		adapter.setDropDownViewResource(17367049);
		styleSpinner.setAdapter(adapter);
		styleSpinner.setVisibility(View.VISIBLE);
		// set
		amount = config.groups[param].layerSets.length;
		final String[] setNames = new String[amount];
		for (int i = 0; i < amount; i++) {
			setNames[i] = config.groups[param].layerSets[i].layerSetId;
		}
		final ArrayAdapter adapter2 = new ArrayAdapter(this,
				R.layout.myspinnertextview, setNames);
		adapter2.setDropDownViewResource(17367049);
		setSpinner.setAdapter(adapter2);
		setSpinner.setVisibility(View.VISIBLE);
	}

	/**
	 * Only id 1 shows a dialog, listing layerNames; any other id does nothing.
	 */
	public final void showLayerDialog(final int id) {
		if (id == 1) {
			final ActivityWmtsCreation a = this;
			final DialogHelper builtDialog = new DialogHelper();
			builtDialog.createItemsDialog(this, (dialog, param) -> a.onLayerSelected(dialog, param), layerNames).show();
		}
	}
	
	@Override
	public void onHandleMessage(Message msg, MiSherlockFragmentActivity mapsActivity) {
		ActivityWmtsCreation a = (ActivityWmtsCreation)mapsActivity;
		switch (msg.what) {
		case 1:
			showToastResIdAsync(R.string.wmts_ok);
			setResult(RESULT_OK);
			a.finish();
			break;
		case 2:
			showToastResIdAsync(R.string.wmts_ko);
			break;
		}
		// Runs for every message, so the progress dialog shown by save is closed on success and on
		// failure.
		a.dismissDialogSafely();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(finishIfNotStarted()) return;
		setContentView(R.layout.wmts_creation);
		setActionBarAppName();
		urlEdit = (EditText) findViewById(R.id.Et_url);
		nameEdit = (EditText) findViewById(R.id.Et_name);
		userEdit = (EditText) findViewById(R.id.Et_user);
		passEdit = (EditText) findViewById(R.id.Et_pass);
		paramsEdit = (EditText) findViewById(R.id.Et_params);
		headerEdit = (EditText) findViewById(R.id.Et_header);
		protocolLabel = (TextView) findViewById(R.id.Tv_http);
		downloadCheck = (CheckBox) findViewById(R.id.cb_down);
		cacheCheck = (CheckBox) findViewById(R.id.cb_cache);
		sslCheck = (CheckBox) findViewById(R.id.cb_ssl);
		userEdit.setVisibility(View.VISIBLE);
		passEdit.setVisibility(View.VISIBLE);
		styleSpinner = (Spinner) findViewById(R.id.Sp_select_style);
		setSpinner = (Spinner) findViewById(R.id.SP_select_set);
		final ActivityWmtsCreation a = this;
		sslCheck.setOnCheckedChangeListener((button, checked) -> a.updateProtocolLabel(button, checked));
		final Button okButton = (Button) findViewById(R.id.Bt_ok_url);
		okButton.setOnClickListener((view) -> a.startUrlLoad(view));
		layersButton = (Button) findViewById(R.id.Bt_selelect_layers);
		layersButton.setOnClickListener((view) -> a.onLayersButtonClicked(view));
		ActionBarHelper.lockOrientation(this);
		final Intent inIntent = getIntent();
		// A value of -1 means a new source; any other value starts prefilling for an edit.
		wmsId = inIntent.getLongExtra("idWms", -1L);
		if (wmsId > -1L) {
			final MapDatabase db = MapDatabase.getInstance();
			WmtsConfig loaded = null;
			try {
				db.open();
				// The stored id is offset by a fixed 32000 from wmsId. An exception here is
				// ignored and leaves loaded null, which sends the code to the fallback below.
				loaded = db.getWmts(wmsId - 32000L);
			} catch (Exception ignored) {
			} finally {
				db.close();
			}
			editMode = inIntent.getBooleanExtra("modo", false);
			if (loaded == null) {
				MapSource source = null;
				// If the database has no entry, looks for an already loaded source whose timestamp
				// equals wmsId. If none is found, the form stays empty.
				for (final MapSource candidate : app.storageManager.getSources()) {
					if (candidate.getTimestamp() == wmsId) {
						source = candidate;
						break;
					}
				}
				if (source == null) {
					return;
				}
				String baseUrl = source.getPath();
				// Cuts the path just after the first character with code 63, keeping that
				// character; a match at index 0 or no match keeps the whole path.
				final int queryIndex = baseUrl.indexOf(63);
				if (queryIndex > 0) {
					baseUrl = baseUrl.substring(0, queryIndex + 1);
				}
				urlEdit.setText(baseUrl);
				final OnlineMapSource onlineSource = (OnlineMapSource) source;
				final String[] creds = onlineSource.getCredentials();
				if (creds != null && creds[0] != null && creds[1] != null) {
					userEdit.setText(creds[0]);
					passEdit.setText(creds[1]);
				}
				cacheCheck.setChecked(source.isOnline());
				downloadCheck.setChecked(onlineSource.isDownloadEnabled());
				nameEdit.setText(source.getMapId().replace("WMTS:", "").trim());
				headerEdit.setText(HttpRequestUtil.joinParams(onlineSource.getHeaders()));
				// Forced to false on this path, so save inserts a new entry without deleting
				// anything.
				editMode = false;
				// Runs startUrlLoad with the prefilled fields so capabilities are fetched right
				// away.
				okButton.performClick();
			} else {
				urlEdit.setText(loaded.url);
				userEdit.setText(loaded.user);
				passEdit.setText(loaded.pass);
				cacheCheck.setChecked(loaded.cache);
				downloadCheck.setChecked(loaded.down);
				nameEdit.setText(loaded.name);
				headerEdit.setText(HttpRequestUtil.joinParams(loaded.heads));
				okButton.performClick();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		if(Aplicacion.instance.settings.altIcons) {
			// Item id 1 is cancel and item id 2 is accept; onOptionsItemSelected switches on these
			// ids.
			menu.add(0, 1, 0, R.string.cancel)
					.setIcon(R.drawable.botones_kox).setShowAsAction(2);
			menu.add(0, 2, 0, R.string.aceptar)
					.setIcon(R.drawable.botones_okx).setShowAsAction(2);
		} else {
			menu.add(0, 1, 0, R.string.cancel)
					.setIcon(R.drawable.botones_ko).setShowAsAction(2);
			menu.add(0, 2, 0, R.string.aceptar)
					.setIcon(R.drawable.botones_ok).setShowAsAction(2);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case 1:
			setResult(0);
			finish();
			break;
		case android.R.id.home:
			setResult(0);
			finish();
			// continues into the save below when layers are loaded
		case 2:
			// Saving needs a layer picked from the dialog; without one the item does nothing.
			if (!layersLoaded) {
				break;
			}
			final String name = nameEdit.getText().toString();
			if (name.length() == 0) {
				showToastResIdAsync(R.string.error_nombre2);
				return true;
			}
			config.name = name;
			final boolean isCache = cacheCheck.isChecked();
			final boolean isDown = downloadCheck.isChecked();
			config.cache = isCache;
			config.down = isDown;
			final String u = userEdit.getText().toString();
			// Empty user or password fields leave whatever config already holds.
			if (u.length() > 0) {
				config.user = u;
			}
			final String p = passEdit.getText().toString();
			if (p.length() > 0) {
				config.pass = p;
			}
			final int id = setSpinner.getSelectedItemPosition();
			final int is = styleSpinner.getSelectedItemPosition();
			String params = paramsEdit.getText().toString();
			params = params.replace(",", "&").replace(";", "&").trim();
			if (params.length() > 0) {
				// The contains checks stop the same parameters from being appended again on a
				// later save. Groups with null params are left alone.
				if (config.url != null && !config.url.contains(params)) {
					config.url = HttpRequestUtil.appendQuery(config.url, params);
				}
				WmtsConfig.WmtsLayerGroup group;
				for (WmtsConfig.WmtsLayerGroup wmtsLayerGroup : config.groups) {
					group = wmtsLayerGroup;
					if (group.params != null && !group.params.contains(params)) {
						group.params = HttpRequestUtil.appendQuery(group.params,
								params);
					}
				}
			}
			// Headers are parsed again from the field and the user-agent header is added, just as
			// the load task does.
			config.heads = HttpRequestUtil.parseParams(headerEdit.getText()
					.toString().trim());
			HttpRequestUtil.addUserAgentHeader(config.heads);
			showProgressDialog(getString(R.string.proceso_largo), null, false);
			// The database work runs off the UI thread. Every outcome, including exceptions, posts
			// 1 or 2 to messageHandler, whose handling closes the progress dialog. The set and
			// style positions id and is were captured before the thread starts.
			new Thread() {
				@Override
				public void run() {
					final MapDatabase db = MapDatabase.getInstance();
					try {
						db.open();
						if (isEditMode(ActivityWmtsCreation.this)) {
							db.deleteWmts(getWmsId(ActivityWmtsCreation.this));
						}
						final long idInsert = db.insertWmtsDefault(
								getWmsLayer(ActivityWmtsCreation.this), getSelectedIndex(ActivityWmtsCreation.this), id, is);
						if (idInsert > -1L) {
							app.storageManager.reload();
							getMessageHandler(ActivityWmtsCreation.this).sendEmptyMessage(1);
						} else {
							getMessageHandler(ActivityWmtsCreation.this).sendEmptyMessage(2);
						}
					} catch (final Exception ex) {
						getMessageHandler(ActivityWmtsCreation.this).sendEmptyMessage(2);
					} finally {
						db.close();
					}
				}
			}.start();
			break;
		default:
			return false;
		}
		return false;
	}

    /**
     * The static accessors below let WmtsLoadTask and the save thread read and write this
     * activity's state.
     */
    public static long getWmsId(final ActivityWmtsCreation input) {
		return input.wmsId;
	}

	public static WmtsConfig getWmsLayer(final ActivityWmtsCreation params) {
		return params.config;
	}

	public static WmtsConfig setWmsLayer(final ActivityWmtsCreation params, final WmtsConfig value) {
		return params.config = value;
	}

	public static int getSelectedIndex(final ActivityWmtsCreation params) {
		return params.selectedIndex;
	}

	public static android.os.Handler getMessageHandler(
            final ActivityWmtsCreation params) {
		return params.messageHandler;
	}

	public static String[] getLayerNames(final ActivityWmtsCreation params) {
		return params.layerNames;
	}

	public static String[] setLayerNames(final ActivityWmtsCreation params, final String[] value) {
		return params.layerNames = value;
	}

	public static Button getLayersButton(final ActivityWmtsCreation params) {
		return params.layersButton;
	}

	public static void triggerLayerDialog(final ActivityWmtsCreation params, final int id) {
		params.showLayerDialog(id);
	}

	public static boolean setLayersLoaded(final ActivityWmtsCreation params, final boolean value) {
		return params.layersLoaded = value;
	}

	/**
	 * Passing true also interrupts the background load if it is already running.
	 */
	public static void cancelTask(final AsyncTask task, DialogInterface unused) {
		task.cancel(true);
	}

	public static boolean isEditMode(ActivityWmtsCreation input) {
		return input.editMode;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
