/*
 * Uploads a stored track to a track-sharing server as an activity. onCreate reads the saved
 * credentials, loads the track named by the "track_id" extra, builds a MapMyTracksMessageHandler
 * to parse replies and fills the activity-type spinner. uploadGPX turns the track into GPX text in
 * UTF-8 with newlines removed, sends it with privacy, type and description through
 * ServidorMapMyTracks.uploadActivity and takes a partial wake lock. Replies arrive in handler as
 * "RESPONSE" strings parsed by trataMensaje; types 4 and 5 end the upload, while a parse failure
 * or null result shows DIALOG_ERR1.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.mapmytracks.MapMyTracksMessageHandler;
import com.obdera.oruxmaps.mapmytracks.MapMyTracksResponse;
import com.obdera.oruxmaps.mapmytracks.ServidorMapMyTracks;
import com.obdera.oruxmaps.utilidades.Utilities;

import java.io.UnsupportedEncodingException;

public class ActivityMapMyTracks extends Activity {
	/**
	 * Id of the unrecoverable-error dialog built in onCreateDialog.
	 */
	private static final int DIALOG_ERR1 = 0;

	private ProgressDialog progressDialog;
	private ServidorMapMyTracks servidor;
	private MapMyTracksMessageHandler messageHandler;
	private Button bt_uploadGPX;

	private EditText et_titulo;
	private EditText et_descripcion;
	private EditText et_etiquetas;
	private Spinner sp_pri_pub;
	private Spinner sp_tipo;

	private String usuario;
	private String password;

	private Track tl;

	private WakeLock wakeLockLogging;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppStatus.getInstance().setLocale();
		if (AppStatus.getInstance().versionAndroid != 11)
			requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main_everytrail);

		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

		// Taken in uploadGPX and released when a final reply arrives, on cancel, or in onDestroy.
		wakeLockLogging = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.toString());

		// recupera datos usuario
		restorePreferences(PreferenceManager.getDefaultSharedPreferences(this));

		// Comprueba si existen usuario/pass
		if (usuario.equals("") || password.equals("")) {
			Toast.makeText(getApplicationContext(), R.string.no_everytrail_user3, Toast.LENGTH_LONG).show();
			Toast.makeText(getApplicationContext(), R.string.no_everytrail_user3, Toast.LENGTH_LONG).show();
			// restorePreferences defaults missing keys to "", so an unset user or password also
			// ends here.
			finish();
		} else {

			long id = getIntent().getLongExtra("track_id", -1);

			tl = Track.cargaTrack(id, false);
			if (tl == null) {
				Toast.makeText(getApplicationContext(), R.string.msg_trck_ko, Toast.LENGTH_LONG).show();
				finish();
				// finish() does not stop onCreate, so returning keeps the rest from using a null
				// tl.
				return;
			}

			try {
				// The reply parser is built before any view is wired; if it throws, the activity
				// closes at once.
				messageHandler = new MapMyTracksMessageHandler();
			} catch (Exception e) {
				finish();
				return;
			}
			
			
			((ImageView) findViewById(R.id.mapa_world_view)).setBackgroundResource(R.drawable.logomapmytracks);
			
			bt_uploadGPX = (Button) findViewById(R.id.Bt_uploadGPX);
			findViewById(R.id.Bt_uploadIMG).setVisibility(View.GONE);

			bt_uploadGPX.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					uploadGPX();
				}
			});
			sp_pri_pub = (Spinner) findViewById(R.id.Sp_privadoPublico);
			sp_tipo = (Spinner) findViewById(R.id.Sp_tipoGPX);
			// The spinner shows these strings and the selected text itself is sent as the activity
			// type.
			String[] datos = getResources().getStringArray(R.array.entries_list_mapmytracks_activities);

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, datos);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			sp_tipo.setAdapter(adapter);

			et_titulo = (EditText) findViewById(R.id.Et_nombreGPX);
			et_titulo.setText(tl.nombre);
			et_descripcion = (EditText) findViewById(R.id.Et_historia);
			et_descripcion.setText(tl.descripcion);
			et_etiquetas = (EditText) findViewById(R.id.Et_tags);
			et_etiquetas.setVisibility(View.GONE);
			findViewById(R.id.Tv_03).setVisibility(View.GONE);
			// Replies from the server reach handler on the UI thread.
			servidor = new ServidorMapMyTracks(handler);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String resp = msg.getData().getString("RESPONSE");
			MapMyTracksResponse evt;
			try {
				evt = messageHandler.trataMensaje(resp);
			} catch (Exception e) {
				// The dialog is shown only while the activity is not finishing, since its window
				// may be going away.
				if (!isFinishing())
					showDialog(DIALOG_ERR1);
				safeDismissDialog();
				releaseLock();
				return;
			}
			if (evt == null) {
				if (!isFinishing())
					showDialog(DIALOG_ERR1);
				safeDismissDialog();
				releaseLock();
				return;
			}
			// Only types 4 and 5 end the upload; any other type does nothing, leaving the progress
			// dialog and lock as they are.
			switch (evt.getTipo()) {
			case 4:
				// error devuelto por el servidor
				Toast.makeText(ActivityMapMyTracks.this, "MapMyTracks error: " + evt.toString(), Toast.LENGTH_LONG).show();
				safeDismissDialog();
				releaseLock();
				break;
			case 5:
				// actividad subida
				Toast.makeText(getApplicationContext(), R.string.trip_cargado_ok, Toast.LENGTH_LONG).show();
				safeDismissDialog();
				releaseLock();
				break;
			}
		}
	};

	private void restorePreferences(SharedPreferences settings) {
		usuario = settings.getString("mapmytracks_user", "");
		password = settings.getString("mapmytracks_pass", "");
	}

	private void uploadGPX() {
		if (et_titulo.getText().toString().equals("")) {
			Toast.makeText(getApplicationContext(), R.string.error_falta_titulo, Toast.LENGTH_LONG).show();
		} else {
			progressDialog = ProgressDialog.show(ActivityMapMyTracks.this, getText(R.string.conectando),
					getText(R.string.conectandoMT), true, true);
			progressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Toast.makeText(getApplicationContext(), R.string.noconectandoMT, Toast.LENGTH_LONG).show();
					servidor.cancelaTodo();
					releaseLock();
				}
			});

			// necesito el GPX como texto UTF-8
			String st;
			try {
				// Encoding failure shows DIALOG_ERR1 and returns before the upload, so no lock is
				// taken.
				st = Utilities.trackToGPX(tl).toString("UTF-8");
			} catch (UnsupportedEncodingException e) {
				showDialog(DIALOG_ERR1);
				return;
			}
			// Spinner position 1 sends "public"; every other position sends "private".
			String p = "private";
			if (sp_pri_pub.getSelectedItemPosition() == 1)
				p = "public";

			// quita los saltos de linea
			st = st.replaceAll("\\n", "");

			// st has had every "\n" removed, so "<a>\n<b>" is sent as "<a><b>"; the description is
			// sent, but the title field is not passed.
			servidor.uploadActivity(usuario, password, st, p, sp_tipo.getSelectedItem().toString(), et_descripcion.getText()
					.toString());

			// The lock is taken after the upload call returns and is held until handler ends the
			// upload.
			takeLock();
		}
	}

	private void takeLock() {
		// The isHeld checks keep acquire and release to at most one each, so repeated calls do not
		// stack.
		if (!wakeLockLogging.isHeld())
			wakeLockLogging.acquire();
	}

	private void releaseLock() {
		if (wakeLockLogging.isHeld())
			wakeLockLogging.release();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_ERR1:
			// Built once by the Activity and reused on later showDialog(DIALOG_ERR1) calls.
			dialog = new AlertDialog.Builder(this).setMessage(R.string.error_irrecuperableMT)
					.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(getString(R.string.ok), null).create();
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		// Releasing here stops a closed screen from keeping the CPU awake mid-upload.
		releaseLock();
		super.onDestroy();
	}

	private void safeDismissDialog() {
		// Exceptions are swallowed, including a null progressDialog when a reply or error arrives
		// before any upload started.
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
		}
	}

}
