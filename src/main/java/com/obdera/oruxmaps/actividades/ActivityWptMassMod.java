/*
 * Lets the user change many waypoints at once. onCreate wires the buttons, fills the folder
 * spinner and hands the "ids" extra to a background loader. The loader builds a Track from those
 * ids and records the names of all stored tracks. onTracksLoaded then keeps that track's waypoints
 * in wayPoints on the UI thread. The user builds wptTemplate with a type, a description and
 * attachments, and picks tracks and a folder. Accepting asks for confirmation, and
 * applyChangesToWaypoints then copies each checked field onto every loaded waypoint on a new
 * thread before saving them to the database.
 */
package com.obdera.oruxmaps.actividades;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import unnamed.Attachment;
import unnamed.ChoiceDialogFragment;
import unnamed.ConfirmDialog;
import unnamed.FileUtils2;
import unnamed.MediaItem;
import unnamed.PoiTypeMenu;
import unnamed.TrackDatabase;
import unnamed.Track;
import unnamed.WptFolders;
import unnamed.Waypoint3;

public class ActivityWptMassMod extends MiSherlockFragmentActivity {
	public Button bt_selectwpttype;
	/**
	 * Maps a track database id to its name, cut to 25 characters. It supplies the choices in the
	 * track dialog and maps the chosen names back to ids; for names that are equal after cutting,
	 * the first entry found in iteration wins.
	 */
	public HashMap<Long,String> trackNames = new HashMap<Long, String>();
	public Button bt_selectlayer;
	public Spinner folderSpinner;
	public ArrayList<Waypoint3> wayPoints;
	public EditText et_description;
	/**
	 * Not tied to any stored waypoint; it only gathers the type index, description and attachments
	 * that get copied onto the selected waypoints.
	 */
	public final Waypoint3 wptTemplate = new Waypoint3(null, 0, 0, 0.0, 0.0, 0.0F, null, 0, null, null);
	public LinearLayout layoutExtensions;
	/**
	 * Set by a long press on an attachment row and read by the delete confirmation (dialog id 99),
	 * which resets it to null.
	 */
	public Attachment extToRemove;
	/**
	 * Newline-joined names from the track dialog; stays null until that dialog is accepted.
	 */
	public String trackNamesSelected;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup stops here whenever finishIfNotStarted returns true.
		if (finishIfNotStarted()) return;
		setContentView(R.layout.mod_wpt);
		setActionBarAppName();
		et_description = (EditText)findViewById(R.id.Et_descr);
		bt_selectwpttype = (Button)findViewById(R.id.Sp_TipoWpt);
		bt_selectwpttype.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showWptTypeDialog(v);				
			}} );
		Button bt_photo = (Button)findViewById(R.id.Bt_photo) ,
				bt_audio = (Button)findViewById(R.id.Bt_audio) ,
				bt_text = (Button)findViewById(R.id.Bt_text),
				bt_video = (Button)findViewById(R.id.Bt_video); 
		bt_photo.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				pickImage(v);				
			}} );
		bt_video.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				pickVideo(v);				
			}} );
		bt_audio.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showSoundSourceDialog(v);				
			}} );
		bt_text.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				openTextInput(v);				
			}} );
		layoutExtensions = (LinearLayout)findViewById(R.id.Lv_extensions);
		bt_selectlayer = (Button)findViewById(R.id.Bt_selelect_layers);
		bt_selectlayer.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				showTrackSelector(v);				
			}} );			
		folderSpinner = (Spinner)findViewById(R.id.Sp_folder);
		final String[] foldersNames = WptFolders.loadFolders(false);		
		ArrayAdapter<String> adapter =  new ArrayAdapter<String>(this,R.layout.myspinnertextview, foldersNames);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);			
		folderSpinner.setAdapter(adapter);
		// A missing or empty "ids" extra closes the activity before any loading starts.
		long ids[] = getIntent().getLongArrayExtra("ids");
		if (ids == null || ids.length == 0){
			finish();
			return;
		}
		startLoadingTracks(ids);		
	}

	/**
	 * The row's tag is the Attachment it shows; rows without a tag do nothing.
	 */
	private void openExtension(final View v) {
		final Attachment ie = (Attachment)v.getTag();
		if (ie!=null) ie.open(this);
	}

	private boolean selectForRemoval(final View v) {		
		extToRemove = (Attachment)v.getTag();			
		// Returning true consumes the long press, so it does not also count as a click.
		showDialogById(99);
		return true;
	}	

	/**
	 * Runs on the UI thread after loading; a track with no waypoints closes the activity, since
	 * there is nothing to modify.
	 */
	private void onTracksLoaded(Track track){
		if (isFinishing()) return;
		if (track.getWaypoints().size() == 0) {
			finish();
			return;
		}
		wayPoints = track.getWaypoints();
	}
	
	/**
	 * Runs on the app executor, not the UI thread. The progress dialog is dismissed here, and only
	 * the hand-off of the result is posted back to the UI thread.
	 */
	private void loadTracks(long ids[]){
		Track track = new Track();
		track.assignCategories(ids, false);
		ArrayList<Track> tracks = TrackDatabase.getInstance().loadAllTracks(true, false, false);
		for (Track t : tracks){
			if (t.name != null) {
				// For example, a 30-character name keeps its first 25 characters; unnamed tracks
				// are left out of trackNames entirely.
				if (t.name.length() > 25) t.name = t.name.substring(0, 25);
				trackNames.put(t.dbId,t.name);
			}
		}
		dismissDialogSafely();
		runOnUiThread(()->onTracksLoaded(track));
	}	

	public final void startLoadingTracks(long ids[]){
		showProgressDialog(getString(R.string.proceso_largo), null, false);
		Runnable loader = ()->loadTracks(ids);
		app.getExecutor().submit(loader);
	}

	/**
	 * Request code 999 tells onActivityResult that the result is an image.
	 */
	private void pickImage(View v){
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		try { startActivityForResult(intent, 999); }
		catch(Exception e){Aplicacion.instance.showResourceMessage(R.string.no_activity, Toast.LENGTH_LONG);} 		
	}

	/**
	 * Request code 9999 marks a video result; it is unrelated to dialog id 9999 in showDialogById.
	 */
	private void pickVideo(View v){
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("video/*");
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		try { startActivityForResult(intent, 9999); }
		catch(Exception e){Aplicacion.instance.showResourceMessage(R.string.no_activity, Toast.LENGTH_LONG);} 		
	}
	
	/**
	 * Asks for a recorder app first, and falls back to a local audio picker when none can handle
	 * it; both use request code 99.
	 */
	private void recordAudio(DialogInterface dialogo, int which){
		Intent recordIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		try { startActivityForResult(recordIntent, 99); }
		catch(Exception e){
			Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);// por si acaso miro en otro lado
			pickIntent.setType("audio/*");
			pickIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			try { startActivityForResult(pickIntent, 99); }
			catch(Exception e2){Aplicacion.instance.showResourceMessage(R.string.no_activity, Toast.LENGTH_LONG);} 						
		} 		

	}
	private void pickAudio(DialogInterface dialogo, int which){
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("audio/*");
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		try { startActivityForResult(intent, 99); }
		catch(Exception e){Aplicacion.instance.showResourceMessage(R.string.no_activity, Toast.LENGTH_LONG);} 		
	}
	
	/**
	 * The positive button records new audio and the negative button browses existing files.
	 */
	private void showSoundSourceDialog(View v){
		android.support.v7.app.AlertDialog.Builder audiodialog = new android.support.v7.app.AlertDialog.Builder(this,app.settings.dialogTheme);
		audiodialog.setMessage(R.string.sound_source);
		audiodialog.setPositiveButton(getString(R.string.recorder), (dialog, which)->recordAudio(dialog,which) )
		.setNegativeButton(getString(R.string.browser), (dialog, which)->pickAudio(dialog,which) )		
		.create().show();
	}		

	/**
	 * Blank text is ignored; otherwise the text itself becomes the attachment content.
	 */
	private void addTextExtension(EditText et, DialogInterface dialogo, int which){
		CharSequence desc = et.getText();
		if (desc != null && desc.length() > 0){
			Attachment ie = new Attachment(Attachment.ImageType.TEXTO,desc.toString(),0);
			wptTemplate.addPoint(ie);		
			addExtensionView(ie);
		}
	}

	/**
	 * Removes the attachment from the template and then the row whose tag is that same object,
	 * matched by reference.
	 */
	private void removeSelectedExtension(){
		if (extToRemove != null){
			wptTemplate.getPoints().remove(extToRemove);
			wptTemplate.updateAsync();
			for (int i=0;i < layoutExtensions.getChildCount();i++){
				if (layoutExtensions.getChildAt(i).getTag() == extToRemove) layoutExtensions.removeViewAt(i);
			}
			extToRemove = null;
		}
	}

	/**
	 * The progress dialog is shown on the UI thread; the worker thread started by
	 * applyChangesToWaypoints dismisses it.
	 */
	private void runModifications(){
		showProgressDialog(getString(R.string.proceso_largo), null, false);
		applyChangesToWaypoints();
	}
	
	/**
	 * Only the button text changes here; applyChangesToWaypoints later looks the type up again by
	 * that text.
	 */
	private void selectWptType(Dialog dialogo, View v){
		MediaItem item = (MediaItem)v.getTag();
		if (item != null) bt_selectwpttype.setText(item.name);
		try{dialogo.dismiss();}catch(Exception e){}		
	}

	/**
	 * Dialog ids: 2 text attachment, 99 delete confirmation, 9898 waypoint type menu, 9999 apply
	 * confirmation, 12321 track chooser; any other id does nothing.
	 */
	public final void  showDialogById(int id) {
		if (id==2){//descripcion texto		
			final EditText editText = new EditText(this);			
			editText.setLines(5);
			// The width is 240 density units turned into pixels; at density 2.0 this gives 480
			// pixels.
			editText.setWidth((int)(app.settings.screenDensity*240f));
			editText.setGravity(Gravity.TOP);
			ViewGroup vg = (ViewGroup)View.inflate(this,R.layout.dialog_container, null);
			vg.addView(editText);
			new AlertDialog.Builder(this)
			.setTitle(R.string.descr)
			.setView(vg)							
			.setPositiveButton(getString(R.string.ok),  (dialog, which)->addTextExtension(editText,dialog,which))
			.setNegativeButton(getString(R.string.cancel),null)
			.create().show();			

		} else if (id==99){
			ConfirmDialog conf = ConfirmDialog.newInstance(getString(R.string.confirma_borrado), true);
			conf.setOkListener( ()->removeSelectedExtension() );
			conf.requestWithFlag(getSupportFragmentManager().beginTransaction(),
					"creator", true); 

		} else if (id==9999){
			ConfirmDialog conf = ConfirmDialog.newInstance(getString(R.string.confirma_modificacion), true);
			conf.setOkListener( ()->runModifications() );
			conf.requestWithFlag(getSupportFragmentManager().beginTransaction(),
					"creator", true); 

		} else if (id==12321){			
			// All flags start false, so no track is preselected; the caption order follows HashMap
			// iteration.
			boolean flags[] = new boolean[trackNames.size()];
			String caps[] = new String[0];
			caps = trackNames.values().toArray(caps);
			ChoiceDialogFragment mb = ChoiceDialogFragment
					.newInstance("dm",
							getString(R.string.selec_tracks), 
							caps, 
							flags,
							true,
							true,
							true);
			mb.setCallback(new ChoiceDialogFragment.Callback() {				
				@Override
				public void onDismiss(String tag) {}

				@Override
				public void onCancel(String tag) {}

				@Override
				public void onAccept(String tag, String[] names, boolean[] flags) {						
					// Checked names are joined by newlines and the trailing one is dropped;
					// choosing A and C gives "A\nC".
					StringBuilder sb = new StringBuilder();
					for (int i=0;i<flags.length;i++) {
						if (flags[i]) {sb.append(names[i]);	sb.append("\n");}						
					}
					if (sb.length() > 0) sb.deleteCharAt(sb.length()-1);					
					trackNamesSelected = sb.toString();
					bt_selectlayer.setText(trackNamesSelected);

				}
			});
			mb.requestWithFlag(getSupportFragmentManager().beginTransaction(),"dm", true);

		} else if (id==9898){
			final Dialog dialogo = new Dialog(this,Aplicacion.instance.settings.dialogTheme);
			dialogo.requestWindowFeature(Window.FEATURE_NO_TITLE);
			PoiTypeMenu poitype = new PoiTypeMenu(this,(v)-> selectWptType(dialogo,v) );			
			dialogo.setContentView(poitype.build());
			dialogo.show();
		}
	}

	private void showWptTypeDialog(View v){
		showDialogById(9898);
	}

	private void openTextInput(View v){
		showDialogById(2);
	}

	private void showTrackSelector(View v){
		showDialogById(12321);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	      	
		// altIcons only switches the drawables; item 1 is cancel and item 2 is accept in both
		// branches.
		if (Aplicacion.instance.settings.altIcons){
			menu.add(0,1,0, R.string.cancel) .setIcon(R.drawable.botones_kox)	.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0,2,0, R.string.aceptar).setIcon(R.drawable.botones_okx)	.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			menu.add(0,1,0, R.string.cancel) .setIcon(R.drawable.botones_ko)	.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0,2,0, R.string.aceptar).setIcon(R.drawable.botones_ok)	.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cancel and the home button just close; accept opens the confirmation dialog rather than
		// applying changes directly.
		switch (item.getItemId()){
		case 1:
			finish();
			break;
		case android.R.id.home:			
			finish();
			break;
		case 2:			
			showDialogById(9999);
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results carrying data under request codes 99, 999 or 9999 go on; resultCode is not
		// checked.
		if (data == null || (requestCode != 99 && requestCode!=999 && requestCode!=9999)) return;				
		// The content Uri is resolved to a file path; a null path or a file that does not exist is
		// ignored without any message.
		final String s = FileUtils2.getPath(ActivityWptMassMod.this, data.getData());
		if (s == null) return;
		
		try {
			File f = new File(s);			
			if (!f.exists()) return; // archivo no valido			
			Attachment ie = null;				
			switch(requestCode){
			case 999:ie = new Attachment(Attachment.ImageType.IMAGEN,s,0); break;
			case 99:ie = new Attachment(Attachment.ImageType.AUDIO,s,0); break;
			case 9999:ie = new Attachment(Attachment.ImageType.VIDEO,s,0); break;
			}
			if (ie!=null) {
				wptTemplate.addPoint(ie);					
				addExtensionView(ie);
			}															
		} catch (Exception e) {}
	}

	/**
	 * Each attachment gets one row labelled with the text after the last path separator.
	 */
	public final void addExtensionView(Attachment ie ) {
		final TextView tv = (TextView)View.inflate(this,R.layout.lista_wpt_ext, null);										 
		final String desc = ie.getContent();
		// For "/sdcard/a/b.jpg" the label is "b.jpg"; text with no separator gives -1 here, so the
		// whole text is shown.
		int pi = desc.lastIndexOf(File.separatorChar);
		tv.setText(desc.substring(pi+1));
		switch (ie.type){
		case AUDIO:
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.audio_file, 0, 0, 0);
			break;
		case VIDEO:
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.video_file, 0, 0, 0);
			break;
		case IMAGEN:
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.photo_file, 0, 0, 0);
			break;
		case TEXTO:
			tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.text_file, 0, 0, 0);
			break;
		}

		tv.setTag(ie);
		layoutExtensions.addView(tv);
		tv.setOnClickListener((v)->openExtension(v));
		tv.setOnLongClickListener((v)->selectForRemoval(v));
	}

	/**
	 * Reads the views and writes to the database from a plain new thread, then closes the
	 * activity.
	 */
	public final void applyChangesToWaypoints(){
		new Thread(){
			public void run(){
				wptTemplate.setDescription(et_description.getText().toString());			
				String selTiPoi = bt_selectwpttype.getText().toString();
				// The type index comes from looking up the button's text by name in the waypoint
				// cache.
				Integer index =Waypoint3.getCache().findByName(selTiPoi).id;
				wptTemplate.index= index;

				ArrayList<Waypoint3> wptsToUpdate = new ArrayList<Waypoint3>();
				ArrayList<Long> ids = new ArrayList<Long>();

				boolean tipoWp = ((CheckBox)findViewById(R.id.Cb_tipo)).isChecked();
				boolean descr = ((CheckBox)findViewById(R.id.Cb_descr)).isChecked();
				boolean ext = ((CheckBox)findViewById(R.id.Cb_ext)).isChecked();
				boolean layer = ((CheckBox)findViewById(R.id.Cb_tracks)).isChecked();
				boolean folder = ((CheckBox)findViewById(R.id.Cb_folder)).isChecked();


				// When no box is checked, nothing is written, but the dialog is still dismissed
				// and the activity still closes.
				if (tipoWp || descr || ext || layer || folder){
					final String targetFolder = folderSpinner.getSelectedItem().toString();
					for (final Waypoint3 wpt:wayPoints){
						if (tipoWp) {
							wpt.bitmap = null;
							wpt.index= wptTemplate.index;							
						}
						// The description is only copied when it is not empty. Attachments only
						// replace a waypoint's own when the template has at least one.
						if (descr && wptTemplate.getDescription().length()>0) wpt.setDescription(wptTemplate.getDescription());
						if (ext && wptTemplate.getPoints().size()>0) {wpt.clearPoints(); wpt.addPoints(wptTemplate.getPoints());}
						// The chosen folder name is stored in the waypoint's color field.
						if (folder) wpt.color = targetFolder;
						wptsToUpdate.add(wpt);
					}
					// With a track selection, each name maps to the id of its first equal entry.
					// With no selection, every waypoint's trackId is set to -1 and saved.
					if (layer){
						if (trackNamesSelected!=null && trackNamesSelected.length()>0){
							final String trackSelection[] = trackNamesSelected.split("\\\n");
							Set<Map.Entry<Long, String>> mapEntries = trackNames.entrySet();
							for (String segment : trackSelection){
								for (Map.Entry<Long, String> entry: mapEntries){
									if (entry.getValue().equals(segment)){
										ids.add(entry.getKey());
										break;
									}
								}
							}
						} else {
							for (Waypoint3 wpt:wptsToUpdate) wpt.trackId= -1;
							TrackDatabase.getInstance().updatePois(wptsToUpdate); // quito trackid de base datos
						}
					}
					// Every loaded waypoint is saved whether or not a field changed, and track
					// links are added only after that save.
					TrackDatabase.getInstance().updatePois(wptsToUpdate);
					if (ids.size()>0) TrackDatabase.getInstance().linkWaypointsToTracks(wptsToUpdate, ids);
				}
				dismissDialogSafely();
				finish();
			}
		}.start();
	}	
}
