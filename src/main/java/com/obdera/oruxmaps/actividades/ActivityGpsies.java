/*
 * Uploads a stored track as a GPX file to a track-sharing server. onCreate reads the saved user
 * name and password, loads the track named by the "track_id" extra and reuses a shared upload
 * layout, hiding the parts it does not need. The user picks one or more track types in a
 * multi-choice dialog, which fills tipos. uploadGPX then checks the title and types, writes the
 * GPX to a temp file, passes it to ServidorGpsies and takes a partial wake lock. The server
 * answers through handler, which shows the reply, closes the progress dialog and releases the
 * lock.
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
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.gpsies.ServidorGpsies;
import com.obdera.oruxmaps.mapas.Track;
import com.obdera.oruxmaps.utilidades.Utilities;

import java.io.File;
import java.io.FileOutputStream;

public class ActivityGpsies extends Activity {

	private ProgressDialog progressDialog;
	private ServidorGpsies servidor;
	private Button bt_uploadGPX;

	private EditText et_titulo;
	private EditText et_descripcion;
	private EditText et_etiquetas;
	private Spinner sp_pri_pub;
	private Spinner sp_tipo;
	private TextView tv_tipos;

	private String usuario;
	private String password;

	private Track tl;

	private WakeLock wakeLockLogging;
	private String[] tipos;
	/**
	 * Temp GPX file handed to the server; set back to null when writing it fails.
	 */
	private File temp = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppStatus.getInstance().setLocale();
		// The title bar is hidden on every version except when versionAndroid is 11.
		if (AppStatus.getInstance().versionAndroid != 11)
			requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.main_everytrail);

		PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);

		// Partial wake lock keeps the CPU running while an upload is in flight; it is taken in
		// uploadGPX and released by handler, by cancelling the progress dialog, or in onDestroy.
		wakeLockLogging = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.toString());

		// recupera datos usuario
		restorePreferences(PreferenceManager.getDefaultSharedPreferences(this));

		// Comprueba si existen usuario/pass de gpsies
		if (usuario.equals("") || password.equals("")) {
			Toast.makeText(getApplicationContext(), R.string.no_gpsies_user, Toast.LENGTH_LONG).show();
			Toast.makeText(getApplicationContext(), R.string.no_gpsies_user, Toast.LENGTH_LONG).show();
			// restorePreferences defaults missing keys to "", so an unset user or password also
			// ends here.
			finish();
		} else {
			// The extra defaults to -1 when absent; the loaded result is checked for null just
			// below.
			long id = getIntent().getLongExtra("track_id", -1);

			tl = Track.cargaTrack(id, false);
			if (tl == null) {
				Toast.makeText(getApplicationContext(), R.string.msg_trck_ko, Toast.LENGTH_LONG).show();
				finish();
				// finish() does not stop onCreate, so the return keeps the code below from using a
				// null tl.
				return;
			}
			((ImageView) findViewById(R.id.mapa_world_view)).setBackgroundResource(R.drawable.logogpsies);

			bt_uploadGPX = (Button) findViewById(R.id.Bt_uploadGPX);
			// The layout is shared, so image upload, the type spinner and tags are hidden here;
			// types are chosen through the Bt_tipo dialog instead.
			findViewById(R.id.Bt_uploadIMG).setVisibility(View.GONE);

			bt_uploadGPX.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					uploadGPX();
				}
			});
			sp_pri_pub = (Spinner) findViewById(R.id.Sp_privadoPublico);
			sp_tipo = (Spinner) findViewById(R.id.Sp_tipoGPX);
			sp_tipo.setVisibility(View.GONE);
			tv_tipos = (TextView) findViewById(R.id.Tv_03b);
			tv_tipos.setVisibility(View.VISIBLE);
			Button b = (Button) findViewById(R.id.Bt_tipo);
			b.setVisibility(View.VISIBLE);
			b.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialog(1);
				}
			});

			et_titulo = (EditText) findViewById(R.id.Et_nombreGPX);
			et_titulo.setText(tl.nombre);
			et_descripcion = (EditText) findViewById(R.id.Et_historia);
			et_descripcion.setText(tl.descripcion);
			et_etiquetas = (EditText) findViewById(R.id.Et_tags);
			et_etiquetas.setVisibility(View.GONE);
			findViewById(R.id.Tv_03).setVisibility(View.GONE);
			// The server posts its replies to handler, so they are handled on the UI thread.
			servidor = new ServidorGpsies(handler);
		}
	}

	/**
	 * Every message ends the upload state, whatever the reply says; the Bundle must carry a
	 * "RESPONSE" string.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			String resp = msg.getData().getString("RESPONSE");
			Toast.makeText(ActivityGpsies.this.getApplicationContext(), resp, Toast.LENGTH_LONG).show();
			safeDismissDialog();
			releaseLock();
		}
	};

	private void restorePreferences(SharedPreferences settings) {
		usuario = settings.getString("gpsies_user", "");
		password = settings.getString("gpsies_pass", "");
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alertDialog = null;

		switch (id) {
		case 1:
			// datos holds the values sent to the server and cadenas the labels shown; the two
			// arrays are matched by index.
			final String[] datos = getResources().getStringArray(R.array.entries_list_gpsies_tracks);
			final String[] cadenas = getResources().getStringArray(R.array.entries_list_gpsies_tracks_val);

			// Activity keeps the dialog built here for later showDialog(1) calls, so this array
			// and its ticks persist between openings.
			final boolean[] checked = new boolean[datos.length];

			alertDialog = new AlertDialog.Builder(this).setTitle(R.string.trk_tipo)

			.setMultiChoiceItems(cadenas, checked, new DialogInterface.OnMultiChoiceClickListener() {
				public void onClick(DialogInterface dialog, int whichButton, boolean isChecked) {
					checked[whichButton] = isChecked;
				}
			})

			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Two passes: count the ticks to size tipos, then fill it. Example: checked
					// {true, false, true} gives tipos {datos[0], datos[2]} and the label
					// "cadenas[0], cadenas[2], ".
					int i = 0;
					for (boolean b : checked) {
						if (b)
							i++;
					}
					tipos = new String[i];
					i = 0;
					StringBuilder sb = new StringBuilder();
					for (int j = 0; j < checked.length; j++) {
						if (checked[j]) {
							tipos[i] = datos[j];
							sb.append(cadenas[j]).append(", ");
							i++;
						}
					}
					// The label keeps its trailing ", "; Cancel leaves tipos and the label
					// unchanged.
					tv_tipos.setText(sb.toString());
				}
			}).setNegativeButton(R.string.cancel, null).create();

			break;
		}
		return alertDialog;
	}

	private void uploadGPX() {
		// A title is checked first, then at least one type from the dialog; either failure only
		// shows a toast.
		if (et_titulo.getText().toString().equals("")) {
			Toast.makeText(getApplicationContext(), R.string.error_falta_titulo, Toast.LENGTH_LONG).show();
		} else if (tipos == null || tipos.length == 0) {
			Toast.makeText(getApplicationContext(), R.string.error_falta_tipos, Toast.LENGTH_LONG).show();
		} else {
			// Indeterminate and cancelable; cancelling calls cancelaTodo on the server.
			progressDialog = ProgressDialog.show(ActivityGpsies.this, getText(R.string.conectando),
					getText(R.string.conectandoGP), true, true);
			progressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					Toast.makeText(getApplicationContext(), R.string.noconectandoGP, Toast.LENGTH_LONG).show();
					servidor.cancelaTodo();
					releaseLock();
				}
			});

			try {
				// The stream is closed in finally even when writing the GPX throws.
				temp = File.createTempFile("omtempfile", "tmp");
				FileOutputStream foStream = new FileOutputStream(temp);
				try {
					Utilities.trackToGPX(tl).writeTo(foStream);
				} finally {
					foStream.close();
				}

			} catch (Exception e) {
				// On any failure the partial file is deleted and the method returns before the
				// server call, so no lock is taken.
				Log.e("oruxmaps-->", "error mandando gpx");
				safeDismissDialog();
				Toast.makeText(getApplicationContext(), R.string.msg_trck_ko, Toast.LENGTH_LONG).show();
				if (temp != null && temp.exists())
					temp.delete();
				temp = null;
				return;
			}
			// Privacy spinner position 0 is sent as "3", any other position as "1".
			servidor.mandaGPX(usuario, password, et_titulo.getText().toString(), et_descripcion.getText().toString(),
					(sp_pri_pub.getSelectedItemPosition() == 0 ? "3" : "1"), tipos, temp);

			// The lock is taken after mandaGPX returns; it stays held until handler receives a
			// reply.
			takeLock();
		}
	}

	private void takeLock() {
		// The isHeld checks keep acquire and release to at most one each, so repeated calls do not
		// stack on the lock.
		if (!wakeLockLogging.isHeld())
			wakeLockLogging.acquire();
	}

	private void releaseLock() {
		if (wakeLockLogging.isHeld())
			wakeLockLogging.release();
	}

	@Override
	protected void onDestroy() {
		// Releasing here stops a closed screen from keeping the CPU awake mid-upload.
		releaseLock();
		super.onDestroy();
	}

	private void safeDismissDialog() {
		// Exceptions are swallowed, including a null progressDialog when no upload was started or
		// a window that is already gone.
		try {
			progressDialog.dismiss();
		} catch (Exception e) {
		}
	}

}
