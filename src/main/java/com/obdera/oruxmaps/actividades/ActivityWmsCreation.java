/*
 * Lets the user define a WMS map source. A typed URL goes to WmsLayerTask, which fills wmsParams
 * and the layer name lists. The layers the user picks are joined and passed to prepareWmsParams,
 * which builds tileSource and a TileProvider. The test button asks that provider for the one tile
 * under the typed point, and the accept menu item writes wmsParams to MapDatabase on a worker
 * thread. Tile and save results come back as messages on uiHandler and are handled in
 * onHandleMessage, which then dismisses the progress dialog and closes the downloader. When
 * started with an idWms extra, the form is prefilled from a stored WMS row or a matching map
 * source, and the layers are fetched at once.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.Locale;

import unnamed.ActionBarHelper;
import unnamed.BitmapDecoder;
import unnamed.ChoiceDialogFragment;
import unnamed.GpsLocationTracker;
import unnamed.MapDatabase;
import unnamed.MapParams;
import unnamed.MapSource;
import unnamed.Projection2;
import unnamed.TileLayerFactory;
import unnamed.TileProvider;
import unnamed.Toast2;
import unnamed.WmsLayer;

public class ActivityWmsCreation extends MiSherlockFragmentActivity {
	/**
	 * Target for the downloader callback and the save thread; the what values 0 (tile), 1 (saved)
	 * and 2 (save failed) sent here are the cases onHandleMessage handles.
	 */
	public final Handler uiHandler = new MiSherlockFragmentActivity.ActivityHandler(this);
	public EditText urlInput, zoomInput, latInput, lonInput, minZoomInput, maxZoomInput,
		nameInput, styleInput, userInput, passInput;
	
	public CheckBox downloadCheck, cacheCheck, sslCheck;
	public TextView httpLabel;
	public Spinner sizeSpinner;
	public long wmsId;
	public boolean editMode;
	public Button layersButton, testButton;
	public ImageView testImage;
	/**
	 * Null until prepareWmsParams runs, and that happens only after at least one layer is
	 * accepted; onTestClick checks for null, and every release path closes it and clears its
	 * callback.
	 */
	public TileProvider downloader;
	public String[] layerNames, layerTitles;
	public String selectedLayers;
	/**
	 * Built from wmsParams by prepareWmsParams; onTestClick indexes its layers array by the test
	 * zoom.
	 */
	public MapParams tileSource;
	/**
	 * Filled by WmsLayerTask on its background thread, then changed in place before a test or a
	 * save.
	 */
	public WmsLayer wmsParams;
	/**
	 * True only while a non-empty layer selection exists; the accept menu item does nothing
	 * otherwise.
	 */
	public boolean canSave;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (finishIfNotStarted()) return;
        setContentView(R.layout.wms_creation);
        setActionBarAppName();
        
        urlInput = (EditText) findViewById(R.id.Et_url);
        zoomInput = (EditText) findViewById(R.id.Et_z);
        latInput = (EditText) findViewById(R.id.Et_lat);
        minZoomInput = (EditText) findViewById(R.id.Et_minz);
        maxZoomInput = (EditText) findViewById(R.id.Et_maxz);
        lonInput = (EditText) findViewById(R.id.Et_lon);
        nameInput = (EditText) findViewById(R.id.Et_name);
        styleInput = (EditText) findViewById(R.id.Et_style);
        userInput = (EditText) findViewById(R.id.Et_user);
        passInput = (EditText) findViewById(R.id.Et_pass);
        httpLabel = (TextView) findViewById(R.id.Tv_http);
        downloadCheck = (CheckBox) findViewById(R.id.cb_down);
        cacheCheck = (CheckBox) findViewById(R.id.cb_cache);
        sslCheck = (CheckBox) findViewById(R.id.cb_ssl);
        sizeSpinner = (Spinner) findViewById(R.id.sp_size);
        
        userInput.setVisibility(View.VISIBLE);
        passInput.setVisibility(View.VISIBLE);
       
        // Keeps the scheme label in step with the check box; onFetchLayersClick builds the full
        // URL from this label.
        sslCheck.setOnCheckedChangeListener((button, checked) -> updateProtocolLabel(button, checked));
        
        testImage = (ImageView) findViewById(R.id.Iv_test);
        
        Button okUrl = (Button) findViewById(R.id.Bt_ok_url);
        okUrl.setOnClickListener((v) -> onFetchLayersClick(v));
        
        testButton = (Button) findViewById(R.id.Bt_test);
        testButton.setOnClickListener((v) -> onTestClick(v));
        
        layersButton = (Button) findViewById(R.id.Bt_selelect_layers);
        layersButton.setOnClickListener((v) -> onSelectLayersClick(v));
        
        LocationManager locationMgr = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		// Coger la geolocalización
		Location location = GpsLocationTracker.getInstance().getLastKnownLocation(true);
		if (location != null){
			double lat = location.getLatitude(), lon= location.getLongitude();
			// Locale.US forces a dot as the decimal separator, so Double.parseDouble in
			// onTestClick can read the value back; for example 40.41678 shows as 40.4168.
			latInput.setText(String.format(Locale.US,"%.4f",lat));
			lonInput.setText(String.format(Locale.US,"%.4f",lon));
		}
		
		ActionBarHelper.lockOrientation(this);
		
		// Si viene con datos
        Intent intent = getIntent();
		// Without the extra, wmsId stays -1 and the form starts empty.
		wmsId = intent.getLongExtra("idWms", -1l);
		if (wmsId > -1l) {
			MapDatabase db = MapDatabase.getInstance();
			WmsLayer wms = null;
			// Any open or lookup error is swallowed, which leaves wms null so that the map-source
			// fallback below is tried.
			try {
				db.open();				
				wms = db.getWms(wmsId - 18000L);
			} catch (Exception e) {
			} finally {
				db.close();
		    }
			editMode = intent.getBooleanExtra("modo", false);
			if (wms != null) {
				urlInput.setText(wms.url);
				minZoomInput.setText(String.valueOf(wms.minZoom));
				maxZoomInput.setText(String.valueOf(wms.maxZoom));
				styleInput.setText(wms.styles);
				userInput.setText(wms.user);
				passInput.setText(wms.password);
				cacheCheck.setChecked(wms.cache);
				downloadCheck.setChecked(wms.down);
				nameInput.setText(wms.name);
				// Tile sizes are multiples of 256 mapped to spinner positions, so 512 gives
				// position 1.
				sizeSpinner.setSelection((wms.tileSize / 256) - 1);
				// Fetches the capabilities again; canSave stays false until the user accepts a
				// layer selection in the dialog that follows.
				okUrl.performClick();
			} else {
				// Falls back to a loaded map source whose timestamp equals the id; editMode is
				// cleared, so saving inserts a new row and does not replace one.
				for (MapSource map : app.storageManager.getSources()) {
					if (map.getTimestamp() == wmsId) {
						String url = map.getPath();
						int pos = url.indexOf('?');
						// Keeps everything up to and including the '?' and drops the old query:
						// "host/wms?LAYERS=a" becomes "host/wms?".
						if (pos > 0) url = url.substring(0, pos+1);
						urlInput.setText(url);
						MapParams params = (MapParams)map;
						String[] creds = params.getCredentials();
						// Credentials are copied only when both parts are present.
						if (creds != null && creds[0] != null && creds[1] != null) {
							userInput.setText(creds[0]);
							passInput.setText(creds[1]);
						}
						// The zoom range is read from the first and last entries of the layers
						// array.
						minZoomInput.setText(String.valueOf(map.layers[0].zoom));
						maxZoomInput.setText(String.valueOf(map.layers[map.layers.length-1].zoom));
						cacheCheck.setChecked(map.isOnline());
						downloadCheck.setChecked(params.isDownloadEnabled());
						// For example, the map id "WMS: Roads" becomes "Roads".
						nameInput.setText(map.getMapId().replace("WMS:", "").trim());
						sizeSpinner.setSelection((map.layers[0].tileSize / 256) - 1);
						editMode = false;
						okUrl.performClick();
					}
				}
			}
		}	
    }
    
    private void updateProtocolLabel(CompoundButton button, boolean checked) {
		if (checked) {
			httpLabel.setText("https://");
		} else {
			httpLabel.setText("http://");
		}
	}
    
    private void onFetchLayersClick(View v) {
		String query = urlInput.getText().toString();
		if (query.startsWith("http://")) {
			query = query.substring(7);
			urlInput.setText(query);
			sslCheck.setChecked(false);
		} else if (query.startsWith("https://")) {
			query = query.substring(8);
			sslCheck.setChecked(true);
			urlInput.setText(query);
		}
		WmsLayerTask task = new WmsLayerTask(this);
		task.execute(httpLabel.getText().toString() + urlInput.getText().toString(), userInput.getText().toString(),
				passInput.getText().toString());
		// Cancelling the progress dialog cancels the task; otherwise WmsLayerTask dismisses the
		// dialog when it finishes.
		this.showProgressDialog(getString(R.string.proceso_largo), si -> task.cancel(true), false);
	}

	/**
	 * Cancel handler for the test progress dialog; closes the provider and detaches uiHandler from
	 * it.
	 */
	private void releaseDownloader(DialogInterface i) {
		if (downloader != null) {
			downloader.close();
			downloader.setCallback(null);
		}
	}
    
    /**
     * Checks that zoom is 0 to 20 and that lat and lon parse as numbers, showing a toast and
     * returning on any failure. It then asks the provider for the one tile under the point; the
     * image arrives later as message 0.
     */
    private void onTestClick(View v) {
    	int zoom;
		String zoomstr = zoomInput.getText().toString();
		try {
			zoom = Integer.parseInt(zoomstr);
			if (zoom < 0 || zoom > 20)
				throw new Exception();
		} catch (Exception e) {
			Toast2.makeText(app, R.string.err_zoomtest, Toast.LENGTH_LONG).show();
			return;
		}
		
		double lat, lon;
		String str = latInput.getText().toString();
		try {
			lat = Double.parseDouble(str);
		} catch (Exception e) {
			Toast2.makeText(app, R.string.err_latlon, Toast.LENGTH_LONG).show();
			return;
		}
		str = lonInput.getText().toString();
		try {
			lon = Double.parseDouble(str);			
		} catch (Exception e) {
			Toast2.makeText(app, R.string.err_latlon, Toast.LENGTH_LONG).show();
			return;
		}

		if (downloader != null) {
			showProgressDialog(getString(R.string.proceso_largo), 
					di -> releaseDownloader(di), false);

			downloader.setZoom(1);
			downloader.setCallback(uiHandler);
			downloader.open();

			Projection2 proj = tileSource.layers[zoom].getProjection();
			int[] pixels = new int[2];
			int col, row;
			// The point's pixel position at that zoom, divided by 256, gives the tile column and
			// row: pixels (1000, 600) give tile (3, 2).
			proj.metersToPixels(lat, lon, pixels);
			col = pixels[0] / 256;
			row = pixels[1] / 256;

			// Requests one column and one row in a single call; the result goes to the callback
			// set above.
			downloader.requestTiles(tileSource.layers[zoom].zoom, new int[][]{{col}, {row}}, new BitmapDecoder[1], 1, null, -1);
		} else {
			// Reached while no layers have been accepted yet, because the provider is only created
			// then.
			Toast2.makeText(app, R.string.error_open_map, Toast.LENGTH_LONG).show();
		}
	}

    /**
     * Opens the dialog only after a fetch has produced layer names.
     */
    private void onSelectLayersClick(View v) {
		if (layerNames != null && layerNames.length > 0)
			showLayerDialog(1);
	}
    
    /**
     * Only id 1 shows a dialog: a multi-choice list of layer titles, all unchecked each time,
     * whose accepted choices map back to layer names by index.
     */
    public final void showLayerDialog(int id) {
		if (id == 1) {
			ChoiceDialogFragment dlg = ChoiceDialogFragment.newInstance("dm", 
					getString(R.string.select_layers),
					layerTitles, new boolean[layerNames.length], true, true, true);			
			dlg.setCallback(new ChoiceDialogFragment.Callback() {
				@Override
				public void onDismiss(String tag) {
				}
				
				@Override
				public void onCancel(String tag) {
				}
				
				@Override
				public void onAccept(String tag, String[] itemNames, boolean[] checkedItems) {
					// Joins the checked names with commas and drops the trailing comma: with names
					// a, b, c and only a and c checked, the result is "a,c".
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < checkedItems.length; i++){
						if (checkedItems[i]) {
							sb.append(layerNames[i]).append(",");
						}
					}
					if (sb.length() > 0)
						sb.deleteCharAt(sb.length() - 1);
					selectedLayers = sb.toString();
					layersButton.setText(selectedLayers);
					// An empty selection disables testing and saving; a non-empty one rebuilds the
					// tile provider for it.
					if (selectedLayers.length() > 0) {
						testButton.setEnabled(true);
						canSave = true;
						prepareWmsParams();
					} else {
						testButton.setEnabled(false);
						canSave = false;
					}
				}
			});
			dlg.requestWithFlag(getSupportFragmentManager().beginTransaction(), "dm", true);
			}
	}
    
    /**
     * Needs wmsParams already set by WmsLayerTask. Closes any previous provider, fills wmsParams
     * with a 0 to 20 zoom range, the selected layers, the spinner tile size and the style text,
     * and derives tileSource and a new provider from it.
     */
    public final void prepareWmsParams() {
    	if (downloader != null) {
    		downloader.close();
    		downloader.setCallback(null);
    	}
		wmsParams.id = -1;
		wmsParams.minZoom = 0;
		wmsParams.maxZoom = 20;
		wmsParams.layers = selectedLayers;
		// Spinner position 0 gives 256 and position 1 gives 512.
		wmsParams.tileSize = (sizeSpinner.getSelectedItemPosition()+1)*256;
		wmsParams.styles = styleInput.getText().toString();
		// The check ignores case: empty styles become "&styles=", while "styles=x" only gains a
		// leading & and becomes "&styles=x".
		if (!wmsParams.styles.toLowerCase().contains("styles")) {
			wmsParams.styles += "&styles=";
		} else if (!wmsParams.styles.startsWith("&")) {
			wmsParams.styles = "&" + wmsParams.styles;
		}
		String authData = userInput.getText().toString();
		// A blank user or password field leaves the existing wmsParams value untouched.
		if (authData.length() > 0) wmsParams.user = authData;
		authData = passInput.getText().toString();
		if (authData.length() > 0) wmsParams.password = authData;
		
		tileSource = wmsParams.toMapParams();

		downloader = TileLayerFactory.create(tileSource);
	}
    
    @Override
	public void onHandleMessage(Message msg, MiSherlockFragmentActivity ac) {
		ActivityWmsCreation activity = (ActivityWmsCreation) ac;
		switch (msg.what) {
			case 0: // el tile descargado
				BitmapDecoder bmd = (BitmapDecoder) msg.obj;
				// Ignored when the activity is finishing or when the decoder or its bitmap is
				// null.
				if (bmd != null && !activity.isFinishing()) {
					Bitmap bm = bmd.getBitmap();
					if (bm != null) {
						activity.testImage.setImageBitmap(bm);
					}
				}
				
				break;
			case 1:
				Toast2.makeText(activity, R.string.wms_ok, Toast.LENGTH_LONG).show();
				setResult(RESULT_OK);
				activity.finish();
				break;
			case 2:
				Toast2.makeText(activity, R.string.wms_ko, Toast.LENGTH_LONG).show();
				break;
	    }
		// Every message, whether a tile or a save result, ends the progress dialog and releases
		// the provider; onTestClick reopens the provider for each new test.
		activity.dismissDialogSafely();
		if (activity.downloader != null) {
			activity.downloader.close();
			activity.downloader.setCallback(null);
		}
		
	}
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both branches add the same two actions, ids 1 (cancel) and 2 (accept), and differ only
        // in the icons used for the dark theme.
        if (Aplicacion.instance.settings.darkTheme) {
            menu.add(0, 1, 0, R.string.cancel)
	            .setIcon(R.drawable.botones_kox)
	            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.add(0, 2, 0, R.string.aceptar)
	            .setIcon(R.drawable.botones_okx)
	            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);   
        } else {
        	menu.add(0, 1, 0, R.string.cancel)
                .setIcon(R.drawable.botones_ko)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        menu.add(0, 2, 0, R.string.aceptar)
	            .setIcon(R.drawable.botones_ok)
	            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }
    @Override
    public void onDestroy() {
    	// Releases the provider and detaches its callback before the activity is torn down.
    	if (downloader != null) {
    		downloader.close();
    		downloader.setCallback(null);
    	}
    	super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int opcion = item.getItemId();
        switch (opcion) {
            case 1 :
            	setResult(RESULT_CANCELED);
                finish();
                break;            
            case android.R.id.home :
            	setResult(RESULT_CANCELED);
            	finish();
            	// sigue en el caso 2
            case 2 :  
            	// Accept does nothing unless a layer selection exists.
            	if (canSave) {
	                String name = nameInput.getText().toString();
	                if (name.length() == 0) {
						Toast2.makeText(app, R.string.error_nombre, Toast.LENGTH_LONG).show();
						return true;
					}
	                wmsParams.name = name;

	                String maxZoomStr = maxZoomInput.getText().toString();
	                String minZoomStr = minZoomInput.getText().toString();
	    			try {
	    				wmsParams.maxZoom = Integer.parseInt(maxZoomStr);
	    				wmsParams.minZoom = Integer.parseInt(minZoomStr);
	    				// Out-of-range values are clamped, not rejected: min "-2" and max "25"
	    				// become 0 and 20, while text that is not a number aborts with a toast.
	    				if (wmsParams.minZoom < 0) wmsParams.minZoom = 0;
	    				if (wmsParams.maxZoom > 20) wmsParams.maxZoom = 20;
	    			} catch (Exception e) {
	    				Toast2.makeText(app, R.string.err_zoomtest, Toast.LENGTH_LONG).show();
	    				return true;
	    			}
	    			
	    			boolean useCache = cacheCheck.isChecked();
					boolean useDownload = downloadCheck.isChecked();
					String styles = styleInput.getText().toString();
					wmsParams.cache = useCache;
					wmsParams.down = useDownload;
					// Unlike prepareWmsParams, empty style text gets no leading &, so it ends up
					// as just "&styles=".
					if (styles.length() > 0 && !styles.startsWith("&")) {
						styles = "&" + styles;
					}
					wmsParams.styles = styles;
					if (!wmsParams.styles.toLowerCase().contains("styles")) {
						wmsParams.styles += "&styles=";
					}
					String authData = userInput.getText().toString();
					if (authData.length() > 0) wmsParams.user = authData;
					authData = passInput.getText().toString();
					if (authData.length() > 0) wmsParams.password = authData;
					wmsParams.tileSize = (sizeSpinner.getSelectedItemPosition()+1)*256;
					// No cancel listener is given, so the dialog stays until message 1 or 2
					// arrives from the thread.
					showProgressDialog(getString(R.string.proceso_largo), null, false);
					
					Thread t = new Thread() {
						@Override
						public void run() {
							MapDatabase db = MapDatabase.getInstance();
							try {
								db.open();
								// In edit mode the old row is deleted before the insert, so the
								// edit replaces it.
								if (editMode) {
									db.deleteWms(wmsId);
								}
								long id = db.insertWmsDefault(wmsParams);
								// A negative id or any exception reports failure as message 2; on
								// success the storage sources are reloaded before message 1 closes
								// the activity.
								if (id > -1l) {
									app.storageManager.reload();
									uiHandler.sendEmptyMessage(1);
								} else {
									uiHandler.sendEmptyMessage(2);
								}
							} catch (Exception e) {
									uiHandler.sendEmptyMessage(2);
							} finally {
								db.close();
							}
						}
					};
					t.start();
					
				}
	            break;          
            default:
            	return false;
        }
        return false;
    }

}
