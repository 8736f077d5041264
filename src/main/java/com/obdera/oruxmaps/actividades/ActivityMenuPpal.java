/*
 * Main menu screen of the app. On creation it may refresh a backup of the tracks database, may
 * forward straight to the map screen, and seeds default preferences on first run; it then lays out
 * buttons that open a map selector, the offline or online map view, or settings. On resume (except
 * right after first-run setup) it compares the maps catalogue held by MapasManager with the maps
 * directory, rebuilding it on a worker thread when they differ and otherwise offering to compact
 * the tile cache when it grows too large. Worker threads share hiloTrabajador and progressDialog,
 * and reach the UI only through dismissDialog and safeToast. Dialogs are built by numeric id in
 * onCreateDialog.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.mapas.MapaRaiz;
import com.obdera.oruxmaps.mapas.MapaUrlManager2;
import com.obdera.oruxmaps.actividades.preferences.ActivityPreferencesXML2;
import com.obdera.oruxmaps.mapas.MapasManager;
import com.obdera.oruxmaps.misviews.Botonator;
import com.obdera.oruxmaps.misviews.TourDialog;
import com.obdera.oruxmaps.utilidades.MapasImagenCacheDBAdapter;
import com.obdera.oruxmaps.utilidades.TrackDBAdapter;
import unnamed.TreeNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ActivityMenuPpal extends Activity{
	private FrameLayout fl;
	private Animation animationButtons;
	/**
	 * Most recent worker thread; reassigned by checkMapDB, resetCacheImagenes and
	 * restauraBaseDatosMapas, interrupted when their cancelable progress dialog is cancelled, and
	 * inspected by checkDBSIze.
	 */
	private Thread hiloTrabajador;
	/**
	 * Set on first run so the onResume that follows skips the map database check; onResume clears
	 * it after that first pass.
	 */
	private boolean skipDB;
	private Dialog mapsDialog;
	private AppStatus status;
	/**
	 * Set by firstTime() and consumed once by the tour dialog's cancel listener, which then
	 * rebuilds the maps catalogue and updates the tracks database.
	 */
	private boolean firstTime;
	static final int REQUEST_SHOW_MAP=2;
	static final int REQUEST_GOOGLE=3;
	static final int WHO_CONFIG_RESULT=4;
	/**
	 * Orientation the layout was last inflated for; onConfigurationChanged re-inflates only when
	 * the new orientation differs.
	 */
	private int rotacion;
	@Override
	public void onCreate(Bundle icicle) {		
		super.onCreate(icicle);
		status=AppStatus.getInstance();
		status.setLocale();
		Intent i=getIntent();
		// The ActivityMap extra selects an error dialog: -5 opens dialog 0 (map open error), -6
		// dialog 1 and -7 dialog 2 (GPS errors); the default 999 means no extra was passed.
		int ret=i.getIntExtra("ActivityMap", 999);
		int nomemates=i.getIntExtra("nomemates", -1);
		
		// Without a nomemates extra, a launch that is not the root of its task closes immediately;
		// passing nomemates also bypasses the checkSkNT redirect below.
		if(!isTaskRoot()&&nomemates==-1){
			finish();
			return;
		}
		
		// checkBk runs before the redirect check, so the tracks backup is refreshed even when the
		// menu forwards straight to the map.
		checkBk(status);
		// checkSkNT may already have started ActivityMap; when it returns true the menu closes
		// without building its views.
		if(nomemates==-1&&checkSkNT()) {			
			finish();
			return;
		}
		restorePreferences();
		// The title bar is dropped for every versionAndroid value except 11; window features must
		// be requested before setContentView runs in setViews.
		if(status.versionAndroid!=11)requestWindowFeature(Window.FEATURE_NO_TITLE);
		setViews();	
		// Only reachable as non-root when nomemates was passed; with no ActivityMap extra such an
		// instance still closes after building its views.
		if(ret==999){
			if(!isTaskRoot()) {
				finish();
				return;
			}
		}
		else if(ret==-5)
			showDialog(0);
		else if(ret==-6)showDialog(1);
		else if(ret==-7)showDialog(2);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation!=rotacion) setViews();
	};
	
	private void setViews(){
		rotacion=getResources().getConfiguration().orientation;
		setContentView(R.layout.main_menuppal2);
		fl=(FrameLayout)findViewById(R.id.maingoogle);
		// Re-inflating replaces every button view, so listeners must be attached again on each
		// call.
		setButtons();
	}
	
	/**
	 * Each button plays boton_anim before acting; the two map-view buttons start ActivityMap with
	 * the offline or online action plus main_screen=true and finish this menu, while settings
	 * waits for a result handled in onActivityResult.
	 */
	private void setButtons(){
		animationButtons=AnimationUtils.loadAnimation(this, R.anim.boton_anim);	
		final Button buttonVerMapa=(Button)findViewById(R.id.ver_mapa);
		View.OnClickListener verMapaListener=new View.OnClickListener(){
			public void onClick(View v) {
				buttonVerMapa.startAnimation(animationButtons);
				nuevoMapa();
			}
		};
		buttonVerMapa.setOnClickListener(verMapaListener);
		final Button buttonAbrirMapa=(Button)findViewById(R.id.abrir_mapa_aqui);
		View.OnClickListener abrirMapaListener=new View.OnClickListener(){
			public void onClick(View v) {
				buttonAbrirMapa.startAnimation(animationButtons);
				Intent i=new Intent(ActivityMenuPpal.this, ActivityMap.class);
				i.setAction("com.oruxmaps.VIEW_MAP_OFFLINE");
				i.putExtra("main_screen", true);
				startActivity(i);
				finish();
			}
		};
		buttonAbrirMapa.setOnClickListener(abrirMapaListener);
		
		final Button buttonAbrirGoogle=(Button)findViewById(R.id.abrir_google);
		View.OnClickListener abrirGoogleListener=new View.OnClickListener(){
			public void onClick(View v) {
				buttonAbrirGoogle.startAnimation(animationButtons);
				Intent i=new Intent(ActivityMenuPpal.this, ActivityMap.class);
				i.setAction("com.oruxmaps.VIEW_MAP_ONLINE");
				i.putExtra("main_screen", true);
				startActivity(i);
				finish();
			}
		};
		buttonAbrirGoogle.setOnClickListener(abrirGoogleListener);
		
		
		final Button buttonConfigurar=(Button)findViewById(R.id.configurar);
		View.OnClickListener configurarListener=new View.OnClickListener(){
			public void onClick(View v) {
				buttonConfigurar.startAnimation(animationButtons);
				Intent i=new Intent(ActivityMenuPpal.this, ActivityPreferencesXML2.class);
				startActivityForResult(i,WHO_CONFIG_RESULT);
			}
		};
		buttonConfigurar.setOnClickListener(configurarListener);
	}
	/**
	 * Keeps oruxmapstracks.db.backup refreshed: nothing happens when diasBk is 0 or the database
	 * is absent; a missing backup is created empty, and an existing one older than diasBk days is
	 * replaced by a fresh copy.
	 */
	private void checkBk(AppStatus st){
		File fo=new File(st.directorioRutas,"oruxmapstracks.db");
		if (st.diasBk==0||!fo.exists()) return;
		
		File f=new File(st.directorioRutas,"oruxmapstracks.db.backup");
		if (f.exists()) {
			// 1000L forces long arithmetic: with diasBk 3 the threshold is 259,200,000 ms, and any
			// count above 24 days would exceed the int range without it.
			if (System.currentTimeMillis()-f.lastModified()>st.diasBk*1000L*60*60*24) {
				byte[] bytes = new byte[4096];
				OutputStream os  = null;
				InputStream content = null;
				// The copy is written to a .tmp file first, so an exception while copying leaves
				// the existing backup untouched.
				File tmp=new File(st.directorioRutas,"oruxmapstracks.db.backup.tmp");
				boolean ok=false;
				
				try {
					os = new FileOutputStream(tmp);
					content  = new FileInputStream(fo);

					int n      = 0;
					int offset = 0;

					while ( (n = content.read(bytes)) >= 0) {
						os.write(bytes, offset, n);
					}

					os.close();
					os=null;
					// ok becomes true only after the whole file was read and the output closed
					// without error.
					ok=true;
				} catch ( Exception e ) {
				} finally {
					try { if (os!=null) os.close(); } catch (IOException e) {}
					try { if (content!=null) content.close(); } catch (IOException e) {}
				}
				if (ok) {
					f.delete(); 
					// If the rename fails, ok turns false and the temporary copy is removed below.
					ok=tmp.renameTo(f);
				}
				if (!ok) {
					tmp.delete();
					Log.e("oruxmaps->", "error copying tracks backup");
				}
			}
		} else {
			try {
				// An empty backup is created so its modification time marks when counting starts;
				// the first real copy happens diasBk days later.
				f.createNewFile();
			} catch (IOException e){}
		}

	}
	/**
	 * When status.sknt is set, starts ActivityMap with the last map kind from tipo_ult_mapa (true,
	 * the default, means online); offline needs a stored ultimoMapaOff path and returns false
	 * without one, so the menu stays. Otherwise returns sknt.
	 */
	private boolean checkSkNT(){
		if (status.sknt){
			SharedPreferences editor = PreferenceManager.getDefaultSharedPreferences(this);
			boolean tipo=editor.getBoolean("tipo_ult_mapa", true);
			if (tipo){
				Intent ii=new Intent (this,ActivityMap.class);
				ii.setAction("com.oruxmaps.VIEW_MAP_ONLINE");
				ii.putExtra("main_screen", true);
				startActivity(ii);
			} else {
				String dir=editor.getString("ultimoMapaOff", null);
				if(dir==null)return false;
				Intent i=new Intent (this,ActivityMap.class);
				i.putExtra("fichero_mapa", dir);
				i.putExtra("main_screen", true);
				startActivity(i);
			}
		}
		return status.sknt;
	}
	
	private void restorePreferences(){	
		if (status.firstTime){
			skipDB=true;
			firstTime();
		} 
	}
	
	/**
	 * Loads preference defaults from R.xml.preferences, then overwrites directory paths under
	 * status.sdcard, button placement and dashboard slots, mirrors the same values into status,
	 * queues the tour (99), welcome (33) and folder-setup (3) dialogs, and warns when external
	 * storage is not mounted.
	 */
	private void firstTime(){

			status.firstTime = false;
	        
	        PreferenceManager.setDefaultValues(this, R.xml.preferences, true);
	        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
	        
			
			editor.putString("dir_routes", status.sdcard+"/oruxmaps/tracklogs/");
			editor.putString("dir_calibration", status.sdcard+"/oruxmaps/mapfiles/");
			editor.putString("dir_cursor", status.sdcard+"/oruxmaps/cursors/");
			editor.putString("dir_caches", status.sdcard+"/oruxmaps/geocaches/");
			
			editor.putBoolean("first_time3_4_2", false);
			
			editor.putString("dashboard_upper_left", "15");
			editor.putString("dashboard_upper_center", "16");
			editor.putString("dashboard_upper_right", "17");
	        
			editor.putString("app_def_map_mode", "0");
			editor.putString("dir_cursor", status.sdcard+"/oruxmaps/cursors/");	        	        
			editor.putString("app_def_cursor_mode", "0");
			
			editor.putString("botonesArriba", "0,1,2,3,4,5,6,7,8,9,10,11,12,13,14"); 
			editor.putString("botonesAbajo", ""); 
			editor.putString("botonesIzquierda", ""); 
			editor.putString("botonesDerecha", ""); 
						
			// status fields are set directly so the running session matches the values just
			// written without rereading preferences.
			status.botonesUp=Botonator.botones.clone();
			status.botonesDown=new int[0];
			status.botonesLeft=new int[0];
			status.botonesRight=new int[0];
			
			status.customCursor=status.sdcard+"/oruxmaps/cursors/";
			status.modoCursor=0;
			
			status.dash_up[0]=15;
			status.dash_up[1]=16;
			status.dash_up[2]=17;
			
			status.modoMapa=0;
			editor.commit();		
			firstTime=true;    
			showDialog(99);
			showDialog(33);
			showDialog(3);
			checkSD();
	}
	
	private void checkSD(){
		String state = Environment.getExternalStorageState();
		if ( !Environment.MEDIA_MOUNTED.equals(state) ) showDialog(999);
	}
	
	
	private void loadMap(String dir) {		
		Intent i=new Intent (this,ActivityMap.class);
		i.putExtra("fichero_mapa", dir);
		i.putExtra("main_screen", true);
		startActivity(i);
		finish();
	}
	
	private void nuevoMapa(){			
		Intent j=new Intent(this,ActivityMapSelector.class);		
		j.putExtra("online", false);
		j.putExtra("onlyOffline", true);
		startActivityForResult(j, 8778778);
	}
	
	/**
	 * Looks the id up linearly in MapasManager.mapas() and loads the first match; an unknown id
	 * does nothing.
	 */
	private void cargaMapaOffline(long id){		
		for(MapaRaiz m:MapasManager.mapas()){
			if (m.id==id){
				loadMap(m.mapName);
				break;
			}
		}		
	}
	
	
	@Override
	protected void onDestroy() {
		// fl is still null when onCreate finished before setViews ran.
		if(fl!=null) fl.removeAllViews();
		super.onDestroy();
	}

	/**
	 * Shared by worker-thread tasks; each new task overwrites it, and dismissDialog closes
	 * whichever dialog it refers to at that moment.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Ids 0, 1 and 2 only set a message and title and fall through to the generic alert at the
	 * end, as does any id not handled here.
	 */
	protected Dialog onCreateDialog(int id) {
		String mensaje=null;
		String titulo=null;
		if(id==0) {
			mensaje=getString(R.string.error_open_map);
			titulo=getString(R.string.error);					
		} else if(id==5555){			
			final String[] mapas=MapaUrlManager2.getMapaUrlManager2().getMapas();
			// clicados parallels mapas by index, starts all false and records each checkbox.
			final boolean[] clicados=new boolean[mapas.length];
			
			return new AlertDialog.Builder(this)			
			.setTitle(R.string.clean_cache)				
			.setMultiChoiceItems(mapas, clicados, new DialogInterface.OnMultiChoiceClickListener() {					
				public void onClick(DialogInterface dialog, int whichButton,
						boolean isChecked) {
					clicados[whichButton]=isChecked;
				}
			})
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setNeutralButton(getString(R.string.all), new DialogInterface.OnClickListener(){					
				public void onClick(DialogInterface dialog, int which) {
					// removeDialog discards the cached dialog, so the next showDialog(5555)
					// rebuilds the list from the current maps.
					removeDialog(5555);
					showDialog(7677766);					
				}					
			})
			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener(){					
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(5555);					
					final MapasImagenCacheDBAdapter db=new MapasImagenCacheDBAdapter(status.directorioMapas);					
				
					ProgressDialog progressDialog=new ProgressDialog(ActivityMenuPpal.this){
						@Override
						public boolean onSearchRequested() {
							return false;
						}
					};
					progressDialog.setMessage(getText(R.string.deleting_cache));
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(false);
					ActivityMenuPpal.this.progressDialog=progressDialog;
					progressDialog.show();
					
					// For each checked map its urlSource is looked up and its cached tiles
					// deleted; dismissDialog sits in finally so the progress dialog closes even if
					// a deletion throws.
					new Thread(){
						public void run(){
							try{
								db.open();
								for(int i=0;i<clicados.length;i++){
									if(clicados[i]) {										
										db.deleteCache(MapaUrlManager2.getMapaUrlManager2().getMapa(mapas[i],status.directorioMapas).urlSource);
									}									
								}
							}catch (Exception e) {}
							finally{
								dismissDialog();
								if (db != null) db.close();
							}
						}
					}.start();
				}					
			})
			.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){					
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(5555);					
					
				}					
			})
			.create();									
		} else if(id==7677766){			
			return new AlertDialog.Builder(this)			
			.setMessage(R.string.all_maps)
			.setTitle(R.string.info)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener(){				
				public void onClick(DialogInterface dialog, int which) {
					// Deletes the whole tile cache database file; the toast reports whether the
					// file existed.
					File f = new File(status.directorioMapas, "OruxMapsCacheImages.db");
					if (f.exists()){
						f.delete(); 
						Toast.makeText(getApplicationContext(), R.string.success_delete, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getApplicationContext(), R.string.unsuccess_delete, Toast.LENGTH_LONG).show();
					}
				}				
			})
			.setNegativeButton(getString(R.string.no), null)
			.create();		
		} else if(id==1){
			mensaje=getString(R.string.error_open_gps);
			titulo=getString(R.string.error);
		} else if(id==2){
			mensaje=getString(R.string.error_gps_no_enabled);
			titulo=getString(R.string.error);
		} else if(id==4){	
			View v=getLayoutInflater().inflate(R.layout.acercade, null);
			return new AlertDialog.Builder(this)
			.setView(v)
			.setTitle(R.string.acercade)
			.setIcon(R.drawable.logoorux48)
			.setPositiveButton(getString(R.string.ok), null)
			.create();
		} else if(id==3){	
			return new AlertDialog.Builder(this)			
			.setMessage(R.string.bienvenido)
			.setTitle(R.string.info)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener(){				
				public void onClick(DialogInterface dialog, int which) {
					// The mapfiles folder and the bundled world map are created only when mapfiles
					// does not exist yet, so existing maps are not overwritten; copy failures are
					// ignored.
					File f = new File(status.sdcard, "/oruxmaps/mapfiles/");
					if (!f.exists()) {
						f.mkdirs();
						f = new File(f, "world");
						if (f.mkdir()) {
							try {
								copyFromAssets("OruxMapsImages.db", f.getAbsolutePath() + File.separator + "OruxMapsImages.db");
								copyFromAssets("world.otrk2.xml", f.getAbsolutePath() + File.separator + "world.otrk2.xml");
							} catch (IOException e) {
							}
						}
					}   
					// The other folders are created independently of the mapfiles result.
					f = new File(status.sdcard, "/oruxmaps/tracklogs/");
					if (!f.exists()) f.mkdirs();
					f = new File(status.sdcard, "/oruxmaps/geocaches/");
					if (!f.exists()) f.mkdirs();
					f = new File(status.sdcard, "/oruxmaps/cursors/");
					if (!f.exists()) f.mkdirs();
					
				}				
			})
			.setNegativeButton(getString(R.string.no), null)			
			.create();
		} else if(id==33){	
			return new AlertDialog.Builder(this)			
			.setMessage(R.string.bienvenido2)
			.setTitle(R.string.info)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setPositiveButton(getString(R.string.ok), null)
			.create();
		} else if(id==44){	
			return new AlertDialog.Builder(this)			
			.setMessage(R.string.reset_cache)
			.setTitle(R.string.info)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setPositiveButton(getString(R.string.compact), new DialogInterface.OnClickListener(){				
				public void onClick(DialogInterface dialog, int which) {
					resetCacheImagenes();
				}				
			})
			.setNegativeButton(getString(R.string.postpone), null)
			.create();
		} else if(id==999){	
			return new AlertDialog.Builder(this)			
			.setMessage(R.string.no_sd)
			.setTitle(R.string.info)
			.setIcon(android.R.drawable.ic_dialog_info)			
			.setNegativeButton(getString(R.string.ok), null)
			.create();
		} else if(id==99){
			// Cancelling the tour after first-run setup rebuilds the maps catalogue from the
			// directory and updates the tracks database; later tours do nothing on cancel.
			return new TourDialog(this, 0, new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					if (firstTime){
						restauraBaseDatosMapas();
						firstTime=false;
						try {
							TrackDBAdapter myDBHelper 	 = new TrackDBAdapter();
							myDBHelper.updateDB();
						} catch (Exception e) {   		  
						}
					}
				}					
			});
		}
		// Generic alert shown for ids 0, 1, 2 and any id without its own branch.
		return new AlertDialog.Builder(this)	
		.setMessage(mensaje)
		.setTitle(titulo)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setPositiveButton(getString(R.string.ok), null)
		.create();
	}
		
	/**
	 * Streams an asset to dest in 1 KB chunks; the nested finally blocks close the input even when
	 * opening the output fails, and close both streams when writing fails.
	 */
	private void copyFromAssets(String asset, String dest) throws IOException {
		InputStream in = getAssets().open(asset);             	
		try {
			OutputStream out =  new FileOutputStream(dest); 
			try {
				byte[] buf = new byte[1024]; 
				int len; 
				while ((len = in.read(buf))>0 ) { 
					out.write(buf, 0, len); 
				} 
			} finally {
				out.close(); 
			}
		} finally {
			in.close();
		}
	}
		
	@Override
	protected void onResume() {
		super.onResume();
		// skipDB is cleared after this check, so only the first resume after setup skips it.
		if (!skipDB) checkMapDB(false);
		skipDB=false;
	}
	
	
	/**
	 * When not forced and MapasManager is initialised, the comparison runs right here on the UI
	 * thread, and a match ends with only the cache size check; otherwise a worker thread loads the
	 * catalogue from its database, repeats the comparison unless it already failed, and either
	 * rebuilds from the directory or checks the cache size.
	 */
	private void checkMapDB(final boolean fuerza){	
		boolean checkDirectorios=false;
		if(!fuerza&&MapasManager.isInit()) {			
			checkDirectorios=checkeaMapasBaseDatosConDirectorio();
			if(!checkDirectorios){
				checkDBSIze();
				return;
			}		
		}					 
		// Captures the synchronous result in a final variable so the worker can skip repeating a
		// comparison that already failed.
		final boolean flag=checkDirectorios;
		hiloTrabajador=new Thread(){
			public void run(){
				if(fuerza||!MapasManager.isInit()) {
					MapasManager.reiniciaMapasDesdeBaseDatos();
				}
				if(flag||checkeaMapasBaseDatosConDirectorio()){
					// Both runnables are posted to the UI thread in order, so the checking dialog
					// closes before restauraBaseDatosMapas replaces progressDialog with its own.
					dismissDialog();
					runOnUiThread(new Runnable(){
						public void run() {
							restauraBaseDatosMapas();
						}
						});
				}
				else {
					dismissDialog();
					checkDBSIze();
				}
			}
		};
		// The dialog is shown before the thread starts; cancelling it interrupts the worker and
		// warns via toast.
		progressDialog = ProgressDialog.show(this,getText(R.string.preparando_dev),
						getText(R.string.checking_maps), true,true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				hiloTrabajador.interrupt();
				Toast.makeText(getApplicationContext(), R.string.mapdbinit, Toast.LENGTH_SHORT).show();
			}
		});
		hiloTrabajador.start();
	}
	
	
	/**
	 * Offers compaction (dialog 44) when the cache database file exceeds status.cache_max bytes;
	 * the dialog is posted to the UI thread because this also runs on the checkMapDB worker.
	 */
	private void checkDBSIze(){
		final MapasImagenCacheDBAdapter db=new MapasImagenCacheDBAdapter(status.directorioMapas);		
		File f=db.getDBFile();
		// The size is compared only when hiloTrabajador is null, has finished, or is the calling thread.
		if(f!=null&&(hiloTrabajador==null||!hiloTrabajador.isAlive()||hiloTrabajador==Thread.currentThread())){
			long size=f.length();
			if(size>status.cache_max){
				runOnUiThread(new Runnable(){
					public void run() {
						showDialog(44);								
					}
				});
			}
		}	
	}
	
	/**
	 * synchronized because it is called from both the UI thread and the checkMapDB worker; a
	 * missing maps directory counts as a mismatch and returns true.
	 */
	private synchronized boolean checkeaMapasBaseDatosConDirectorio(){
		TreeNode<MapaRaiz> mapasTree=MapasManager.mapasTree();
		File f=new File(status.directorioMapas);
		return	f.exists() ? checkBaseDatosYdirectorio(f, mapasTree) : true;
	}
	
	/**
	 * Returns true on a mismatch. An inactive node counts as a match; a node without a value
	 * mismatches when its subdirectories (filtered by MapasManager.filterDir) differ in count from
	 * its children, e.g. three folders against two children gives true; a child whose directory is
	 * missing also gives true.
	 */
	private boolean checkBaseDatosYdirectorio(File root, TreeNode<MapaRaiz> mapasTree){
		boolean res=false;
		if(mapasTree.isInactivo()) return false;
		if(mapasTree.getValue()==null) {
			File f[]=root.listFiles(MapasManager.filterDir);
			if(f!=null&&f.length!=mapasTree.getChildren().size()) return true;
		}
		
		// only the first child is checked
		for(TreeNode<MapaRaiz> temp:mapasTree.getChildren()){		
			File f=new File(root, temp.getName());
			if(!f.exists()) {
				return true;
			}
			res= checkBaseDatosYdirectorio(f,temp);
			break;
		}
		return res;		
	}
	
	
	/**
	 * Any Throwable from setIcon is swallowed, leaving the item without an icon.
	 */
	private void setIcon(MenuItem menu, int icon){
    	try{
    		menu.setIcon(icon);
    	}catch (Throwable e) {
		}
    }

	/**
	 * Item ids are the cases handled in onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		
		MenuItem sb;
		sb=menu.add(0, 66,0,getString(R.string.act_maps));
		setIcon(sb, android.R.drawable.ic_menu_mapmode );
		sb=menu.add(0, 55,0,getString(R.string.acercade));
		setIcon(sb,android.R.drawable.ic_menu_info_details  );
		sb=menu.add(0, 11,0,getString(R.string.help));
		setIcon(sb,android.R.drawable.ic_menu_help );
		sb=menu.add(0, 65669,0,getString(R.string.tour));
		setIcon(sb,android.R.drawable.ic_menu_more );
		sb=menu.add(0, 99,0,getString(R.string.exit));
		setIcon(sb,android.R.drawable.ic_menu_close_clear_cancel );
		sb=menu.add(0, 65699,0,getString(R.string.clean_cache));
		setIcon(sb,android.R.drawable.ic_menu_delete );
		return true;
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.gc();
		switch(requestCode){
		case 8778778:
			if(resultCode==99){
				long l=data.getLongExtra("mapaId", -1);
				if(l>-1)cargaMapaOffline(l);
			}
			break;
		case WHO_CONFIG_RESULT:
			status.restorePreferences();
			break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case 66:
				restauraBaseDatosMapas();
				return true;
			case 11:
				Intent ii=new Intent(this,ActivityHelp.class);
				ii.putExtra("url", ActivityHelp.HELP);
				startActivity(ii);
				return true;
			case 55:
				showDialog(4);
				return true;
			case 65669:
				showDialog(99);
				return true;
			case 99:
				// System.exit ends the whole process at once, so the return value is never seen.
				System.exit(0);
				return false;
			case 65699:
				showDialog(5555);
				return true;
					
		}
		return false;
	}
	
	/**
	 * Compacts the tile cache on a worker thread behind a non-cancelable dialog, passing the
	 * current file size and status.cache_min to resetDB.
	 */
	private void resetCacheImagenes(){
		hiloTrabajador=new Thread(){
			public void run() {
				final MapasImagenCacheDBAdapter db=new MapasImagenCacheDBAdapter(status.directorioMapas);
		
				File f=db.getDBFile();
				if(f.exists()){
					try {
						db.open();
						db.resetDB(f.length(),status.cache_min);
					}
					catch (Exception e) {}
					finally{
						if (db != null) db.close();
					}
					dismissDialog();	
				}											
			}
		};
		progressDialog = ProgressDialog.show(this,getText(R.string.preparando_dev),
				getText(R.string.compact_cache), true,false);
		hiloTrabajador.start();							
	}
	
	/**
	 * Rebuilds the maps catalogue by scanning the maps directory on a worker thread; a failure
	 * toasts err_mapdbinit and an empty result toasts no_mapas_db.
	 */
	private void restauraBaseDatosMapas(){
		hiloTrabajador=new Thread(){
			public void run() {
				try {
					MapasManager.reiniciaMapasDesdeDirectorioMapas();
				} catch (Exception e) {
					dismissDialog();
					safeToast(R.string.err_mapdbinit, Toast.LENGTH_LONG);
					return;
				}
				dismissDialog();	
				if(MapasManager.mapas().size()==0) {									
					safeToast( R.string.no_mapas_db, Toast.LENGTH_LONG);
					safeToast( R.string.no_mapas_db, Toast.LENGTH_LONG);
				}
			}			
		};		
		// The progress dialog is skipped while the activity is finishing, but the thread still
		// starts below.
		if(!isFinishing()){
			progressDialog = ProgressDialog.show(this,getText(R.string.preparando_dev),
				getText(R.string.generando_mapdb), true,true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
				public void onCancel(DialogInterface dialog) {
					hiloTrabajador.interrupt();
					Toast.makeText(getApplicationContext(), R.string.mapdbinit, Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		hiloTrabajador.start();
	}	
	
	@Override
	public Object onRetainNonConfigurationInstance() {		
		if(mapsDialog!=null&&mapsDialog.isShowing())
			try {
				mapsDialog.dismiss();
			} catch (Exception e) {
			}
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Callable from any thread: posts to the UI thread, closes the dialog only if it is showing,
	 * and logs instead of throwing.
	 */
	private void dismissDialog(){
		runOnUiThread(new Runnable(){
			public void run() {
				try {
					if(progressDialog!=null&&progressDialog.isShowing())progressDialog.dismiss();
				} catch (Exception e) {
					Log.e("oruxmaps->", "error dismissing dialog");
				}
			}
		});
	}
	
	/**
	 * Posts the toast to the UI thread so worker threads can report results.
	 */
	private void safeToast(final int msg, final int length){
		runOnUiThread(new Runnable(){
			public void run() {
				Toast.makeText(getApplicationContext(), msg, length).show();				
			}
		});
	}
}
