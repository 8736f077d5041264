/*
 * Screen for creating or editing one waypoint. onCreate takes the waypoint from one of three
 * places: an object handed over through the application's extras, a new one built from intent
 * coordinates, or one loaded from TrackDatabase on the application executor. bindViews then fills
 * the form from it and wires the listeners. Pickers, the recorder and the form screen report back
 * through onActivityResult, which turns their results into attachments on the shared wpt field.
 * The accept menu item copies the form back into wpt, may project it by a distance and bearing,
 * and then updates it, hands it over in an app extra or saves it in the background before
 * finishing.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence;
import unnamed.Attachment;
import unnamed.BuildFlags;
import unnamed.BackgroundTask;
import unnamed.ConfirmDialog;
import unnamed.CoordinateFormatter;
import unnamed.DialogHelper;
import unnamed.Ellipsoid3;
import unnamed.GotoPointDialog;
import unnamed.MapSource;
import unnamed.MediaItem;
import unnamed.ActionBarHelper;
import unnamed.PoiTypeMenu;
import unnamed.PreferenceProfiles;
import unnamed.TrackDatabase;
import uk.co.deanwild.materialshowcaseview.shape.RectangleShape;
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig;
import unnamed.FileUtils2;
import unnamed.Waypoint3;
import unnamed.WptFolders;

public class ActivityWptCreation extends MiSherlockFragmentActivity
		implements GotoPointDialog.CoordinatesListener {

	public EditText addressText;
	public EditText nameText;
	public EditText descrText;
	public EditText cacheIdText;
	public CheckBox foundCheckBox;
	public DatePicker foundDatePicker;
	public Spinner maxZoomSpinner;
	public Spinner minZoomSpinner;
	/**
	 * The waypoint being edited. It stays null while a database load is running, and both
	 * bindViews and onActivityResult check for that.
	 */
	public Waypoint3 wpt;
	/**
	 * Type chosen in the type menu; on accept its id is written to wpt.index.
	 */
	public MediaItem selectedType;
	/**
	 * When true, accept wraps URLs in the description as HTML anchors; set by loadHtmlPreference.
	 */
	public boolean htmlLinks;
	/**
	 * Starts from the isCache intent extra and is forced on by bindViews when the waypoint has a
	 * cache code; it decides whether the cache id and found-date controls are used.
	 */
	public boolean cacheMode;
	/**
	 * Written by the geocoding task on an executor thread and read back on the UI thread once the
	 * task finishes.
	 */
	public List<Address> addresses;
	public Button typeButton;
	public Button coordinatesButton;
	public Button formButton;
	public Spinner folderSpinner;
	public EditText bearText;
	public EditText distText;
	/**
	 * Attachment whose view was long-pressed; deleteSelectedExtension removes it and clears this
	 * field.
	 */
	public Attachment selectedExtension;
	public LinearLayout extensionsLayout;
	/**
	 * From the notsave extra: when true, changes are handed back through the app extra "wpt_mod"
	 * instead of being written to the database.
	 */
	public boolean notSave;
	/**
	 * These three fields hold one activity result that arrived before wpt was loaded, so
	 * onWptLoaded can replay it; a request code of -1 means nothing is waiting.
	 */
	public Intent pendingData;
	public int pendingRequestCode = -1;
	public int pendingResultCode = -1;

	private void openTypesManager(View view) {
		startActivity(new Intent(this, ActivityWptTiposManager.class));
	}

	private void openCoordinatesDialog(View view) {
		// The dialog reports the chosen point back through onCoordinatesPicked.
		GotoPointDialog.newInstance(wpt.latitude, wpt.longitude, wpt.elevation, true).requestWithFlag(getSupportFragmentManager().beginTransaction(), "", true);
	}

	private void openFoldersManager(View view) {
		// Request code 77 makes onActivityResult reload the folder spinner when the manager
		// returns.
		startActivityForResult(new Intent(this, ActivityFoldersManager.class), 77);
	}

	private void onFormButtonClick(View view) {
		// The form button is only shown when the type has a form; dialog 17 asks for confirmation
		// before opening the form screen.
		if (selectedType.getForm() != null) {
			showDialogById(17);
		}
	}

	private void onWptLoaded(final Waypoint3 wpt) {
		// Runs on the UI thread after loadWpt; the isFinishing check stops it from touching views
		// of an activity that is closing.
		if (!isFinishing()) {
			this.wpt = wpt;
			// Closes the progress dialog that onCreate opened before starting the load.
			dismissDialogSafely();
			bindViews();
			// Replays a picker or form result that onActivityResult had to buffer because wpt was
			// still null.
			if (this.wpt != null && pendingRequestCode >= 0) {
				onActivityResult(pendingRequestCode, pendingResultCode, pendingData);
				pendingRequestCode = -1;
				pendingData = null;
			}
		}
	}

	private void loadWpt(long id) {
		// Runs on an executor thread, so the database read stays off the UI thread; only the
		// result is posted back.
		final Waypoint3 wpt = TrackDatabase.getInstance().getPoiById(id, false);
		this.runOnUiThread(() -> onWptLoaded(wpt));
	}

	private void addTextExtension(EditText edit, DialogInterface dialogInterface, int i) {
		CharSequence text = edit.getText();
		// Empty input adds nothing. Otherwise the note text itself becomes the attachment's path
		// value.
		if (text != null && text.length() > 0) {
			Attachment attachment = new Attachment(Attachment.ImageType.TEXTO, text.toString(), 0);
			wpt.addPoint(attachment);
			addExtensionView(attachment);
		}
	}

	private void deleteSelectedExtension() {
		if (selectedExtension != null) {
			// The list is changed first so that a later save or update no longer contains the
			// attachment.
			wpt.getPoints().remove(selectedExtension);
			if (!notSave) {
				wpt.updateAsync();
			}
			// Views are matched by reference: each view's tag is the same Attachment instance that
			// addExtensionView stored.
			for (int i = 0; i < extensionsLayout.getChildCount(); i++) {
				if (extensionsLayout.getChildAt(i).getTag() == selectedExtension) {
					extensionsLayout.removeViewAt(i);
				}
			}
			selectedExtension = null;
		}
	}

	private void onTypeSelected(Dialog dialog, View view) {
		MediaItem mediaItem = (MediaItem) view.getTag();
		// A view without a tag leaves the type unchanged, but the menu dialog is still closed.
		if (mediaItem != null) {
			selectedType = mediaItem;
			typeButton.setText(selectedType.name);
			formButton.setVisibility(selectedType.getForm() != null ? View.VISIBLE : View.GONE);
		}
		// Any exception thrown while dismissing is ignored.
		try {
			dialog.dismiss();
		} catch (Exception ignored) {
		}
	}


	private void openFormActivity() {
		Intent intent = new Intent(this, ActivityForm.class);
		// ActivityForm returns under request code 989, with its filled text in the "data" extra.
		intent.putExtra("form", selectedType.getForm());
		intent.putExtra("test", false);
		intent.putExtra("title", selectedType.name);
		startActivityForResult(intent, 989);
	}

	private void onExtensionClick(View view) {
		Attachment attachment = (Attachment) view.getTag();
		if (attachment != null) {
			attachment.open(this);
		}
	}

	private boolean onExtensionLongClick(View view) {
		selectedExtension = (Attachment) view.getTag();
		// Returning true consumes the long press, so the plain click handler that opens the
		// attachment does not fire as well.
		showDialogById(99);
		return true;
	}

	private void toggleFoundDate(CompoundButton compoundButton, boolean b) {
		// Shows the found-date picker only while the found box is checked.
		if (b) {
			foundDatePicker.setVisibility(View.VISIBLE);
		} else {
			foundDatePicker.setVisibility(View.GONE);
		}
	}

	public static void toggleGeocodingLayout(LinearLayout layout, CompoundButton compoundButton, boolean b) {
		// These four helpers show a section layout when its checkbox is checked and hide it when
		// it is unchecked.
		if (b) {
			layout.setVisibility(View.VISIBLE);
		} else {
			layout.setVisibility(View.GONE);
		}
	}

	public static void toggleDataLayout(LinearLayout layout, CompoundButton compoundButton, boolean b) {
		if (b) {
			layout.setVisibility(View.VISIBLE);
		} else {
			layout.setVisibility(View.GONE);
		}
	}

	public static void toggleProjectionLayout(LinearLayout layout, CompoundButton compoundButton, boolean b) {
		if (b) {
			layout.setVisibility(View.VISIBLE);
		} else {
			layout.setVisibility(View.GONE);
		}
	}

	public static void toggleExtensionsLayout(LinearLayout layout, CompoundButton compoundButton, boolean b) {
		if (b) {
			layout.setVisibility(View.VISIBLE);
		} else {
			layout.setVisibility(View.GONE);
		}
	}

	/**
	 * @brief Permite que el usuario escoja una imagen desde el browser para añadirlo
	 * como extensión al waypoint.
	 */
	private void pickImage(View button) {
		final Intent photoP = new Intent(Intent.ACTION_PICK);
		photoP.setType("image/*");
		photoP.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		try {
			// Request code 999 is turned into an IMAGEN attachment in onActivityResult. If no
			// activity can handle the pick, a message is shown instead.
			startActivityForResult(photoP, 999);
		} catch (Exception e) {
			Aplicacion.instance.showResourceMessage(R.string.no_activity, Toast.LENGTH_LONG);
		}
	}

	/**
	 * @brief Permite que el usuario escoja un vídeo desde el browser para añadirlo
	 * como extensión al waypoint.
	 */
	private void pickVideo(View button) {
		final Intent avi = new Intent(Intent.ACTION_PICK);
		avi.setType("video/*");
		avi.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		try {
			// Request code 9999 is turned into a VIDEO attachment in onActivityResult.
			startActivityForResult(avi, 9999);
		} catch (Exception e) {
			Aplicacion.instance.showResourceMessage(R.string.no_activity, Toast.LENGTH_LONG);
		}
	}

	/**
	 * @brief Permite que el usuario grabe un audio y lo añada a las extensiones del
	 * waypoint. Si no hay grabadora, abre el browser de audios.
	 */
	private void recordAudio(DialogInterface dialogInterface, int which) {
		Intent recorderIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		// The recorder and the fallback audio browser both use request code 99, so either result
		// becomes an AUDIO attachment.
		try {
			startActivityForResult(recorderIntent, 99);
		} catch (Exception e) {
			Intent browseAudioIntent = new Intent(Intent.ACTION_GET_CONTENT);
			browseAudioIntent.setType("audio/*");
			browseAudioIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
			try {
				startActivityForResult(browseAudioIntent, 99);
			} catch (Exception e1) {
				Aplicacion.instance.showResourceMessage(R.string.no_activity, Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * @brief Permite que el usuario escoja un audio guardado desde el browser para añadirlo
	 * como extensión al waypoint.
	 */
	private void browseAudio(DialogInterface dialogInterface, int which) {
		Intent browseAudioIntent = new Intent(Intent.ACTION_GET_CONTENT);
		browseAudioIntent.setType("audio/*");
		browseAudioIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		try {
			startActivityForResult(browseAudioIntent, 99);
		} catch (Exception e1) {
			Aplicacion.instance.showResourceMessage(R.string.no_activity, Toast.LENGTH_LONG);
		}
	}

	/**
	 * @brief Muestra un diálogo al usuario que le permite elegir si grabar un audio o cargarlo desde el browser.
	 */
	private void showAudioSourceDialog(View button) {
		new AlertDialog.Builder(this, app.settings.dialogTheme)
				.setMessage(R.string.sound_source)
				.setPositiveButton(getString(R.string.recorder), (dialogInterface, i) -> recordAudio(dialogInterface, i))
				.setNegativeButton(getString(R.string.browser), (dialogInterface, i) -> browseAudio(dialogInterface, i))
				.create().show();
	}

	/**
	 * @brief Muestra un diálogo para escribir un texto que se añadirá como ext al waypoint.
	 */
	private void openTextNoteDialog(View button) {
		showDialogById(2);
	}

	private void appendComment(View button) {
		// Appends the address field under the current description, separated by a newline; an
		// empty address changes nothing. Example: description "Summit" plus address "Main St"
		// gives "Summit\nMain St".
		String comm = addressText.getText().toString();
		if (comm.length() > 0) {
			descrText.setText(
				String.format("%s\n%s", descrText.getText().toString(), comm) );
		}
	}

	/**
	 * @brief Envuelve en etiquetas <a></a> las urls que encuentre en el texto.
	 * Esto hace que sean links navegables. También podemos desactivarlo desde
	 * las preferencias.
	 */
	public final String linkifyUrls(String text) {
		// All URL matches are collected before any replacement, because each replacement changes
		// the text and its offsets.
		final List<String> links = new ArrayList<>();
		final Matcher matcher = Patterns.WEB_URL.matcher(text);
		while (matcher.find()) {
			final String url = matcher.group();
			links.add(url);
		}
		// Position of the last link handled. A link whose first occurrence does not lie beyond it
		// is skipped, so a repeated URL is converted only once: indexOf then finds it inside the
		// anchor already inserted.
		int from = -1;
		// replace url by html links
		for (String link : links) {
			int start = text.indexOf(link);
			if (start > from) {
				// A URL preceded by href=" is already an anchor target and is left alone. The
				// start > 5 test keeps the six-character look-back inside the string.
				if (start <= 5 || !text.substring(start - 6, start).equals("href=\"")) {
					int end = start + link.length();
					boolean emphasis = false;
					// Text of the form >url< is treated as link text that already sits between
					// tags, so it is not wrapped again.
					if (start > 0 && text.substring(start - 1, start).equals(">")) {
						if (text.length() > end && text.substring(end, end + 1).equals("<")) {
							emphasis = true;
						}
					}
					if (!emphasis) {
						if (!link.startsWith("http")) link = "http://" + link;
						String aLink = "<a href=\"" + link + "\">" + link + "</a>";
						text = text.substring(0, start) + aLink + text.substring(end, text.length());
						// Moves past the inserted anchor, so the next link must start after it.
						start += aLink.length();
					}
				}
				from = start;
			}
		}
		return text;
	}

	/**
	 * @brief Muestra los diálogos que necesitamos
	 */
	public final void showDialogById(int id) {
		// Dialog ids: 2 text note, 99 confirm deleting an attachment, 14 choose a geocoded
		// address, 15 type menu, 17 confirm opening the form. Any other id shows nothing.
		if (id == 2) {
            EditText edit = new EditText(this);
            edit.setLines(5);
            // Width is 240 scaled by the screen density from the settings.
            edit.setWidth((int) (240 * app.settings.screenDensity));
            edit.setGravity(Gravity.TOP);
            ViewGroup dialogContainer = (ViewGroup) View.inflate(this, R.layout.dialog_container, null);
            dialogContainer.addView(edit);

            new AlertDialog.Builder(this, app.settings.dialogTheme)
                    .setView(dialogContainer)
                    .setTitle(R.string.descr)
                    .setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> addTextExtension(edit, dialogInterface, i))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .create().show();
        } else if (id == 99) {
            // Confirming deletes whatever selectedExtension holds at that moment.
            ConfirmDialog dialog = ConfirmDialog.newInstance(getString(R.string.confirma_borrado), true);
            dialog.setOkListener(() -> deleteSelectedExtension());
            dialog.requestWithFlag(getSupportFragmentManager().beginTransaction(), "creator", true);
        } else if (id == 14) {
            // A null address list gives an empty choice list. The chosen multi-line string is
            // copied into the address field by onAddressSelected.
            List<Address> l = addresses != null ? addresses : new ArrayList<>(0);
            int numAddress = l.size();
            String addr[] = new String[numAddress];
            for (int i = 0; i < numAddress; i++) {
                addr[i] = formatAddress(l.get(i));
            }
            new DialogHelper().createItemsDialog(this, (dialog, which) -> onAddressSelected(addr, dialog, which), addr).show();
        } else if (id == 15) {
            final Dialog dialog = new Dialog(this, Aplicacion.instance.settings.dialogTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The menu calls onTypeSelected with the tapped view, whose tag carries the type.
            PoiTypeMenu menu = new PoiTypeMenu(this, view -> onTypeSelected(dialog, view));
            dialog.setContentView(menu.build());
            dialog.show();
        } else if (id == 17) {
            // Confirming opens ActivityForm for the selected type.
            ConfirmDialog dialog = ConfirmDialog.newInstance(getString(R.string.create_new_form), true);
            dialog.setOkListener(() -> openFormActivity());
            dialog.requestWithFlag(getSupportFragmentManager().beginTransaction(), "creator", true);
        }
    }

	/**
	 * @brief Nos muestra las diferentes opciones de este activity y cómo las podemos usar
	 */
	public final void showTutorial() {
		ShowcaseConfig options = new ShowcaseConfig();
		// The four steps highlight the section checkboxes in the order data, projection,
		// geocoding, extensions, each with next and exit labels.
		options.setDelay(100L);
		options.setMaskColor(Color.argb(200, 20, 20, 20));
		options.setContentTextColor(getResources().getColor(R.color.gray_r));
		options.setDismissTextColor(Color.WHITE);
		options.setShape(new RectangleShape(10, 10));

		MaterialShowcaseSequence sequence = new MaterialShowcaseSequence(this);
		sequence.setConfig(options);
		String exitString = getString(R.string.exit2);
		String nextString = getString(R.string.next);
		sequence.addSequenceItem(findViewById(R.id.Cb_data), getString(R.string.h_wpt_prop), nextString, exitString);
		sequence.addSequenceItem(findViewById(R.id.Cb_projection), getString(R.string.h_wpt_proj), nextString, exitString);
		sequence.addSequenceItem(findViewById(R.id.Cb_geocoding), getString(R.string.h_wpt_geo), nextString, exitString);
		sequence.addSequenceItem(findViewById(R.id.Cb_extensions), getString(R.string.h_wpt_ext), nextString, exitString);
		sequence.start();
	}

	/**
	 * @brief Carga las carpetas donde guardar o mover el wpt.
	 */
	public final void loadFolderSpinner() {
		// The waypoint's folder name is kept in wpt.color. The entry equal to it is selected; with
		// no match the spinner keeps its default selection.
		String[] values = WptFolders.loadFolders(false);
		ArrayAdapter<String> aa = new ArrayAdapter<>(this, R.layout.myspinnertextview, values);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		folderSpinner.setAdapter(aa);
		if (wpt.color != null) {
			for (int i = 0; i < values.length; i++) {
				if (wpt.color.equals(values[i])) {
					folderSpinner.setSelection(i);
					break;
				}
			}
		}
	}

	/**
	 * @brief método para crear los child del layout de las extensiones
	 */
	public final void addExtensionView(Attachment attachment) {
		TextView tv = (TextView) View.inflate(this, R.layout.lista_wpt_ext, null);
		String file = attachment.getPath();
		// Only the part after the last separator is shown. Example: "/sdcard/a/b.jpg" shows
		// "b.jpg"; a path without a separator, such as a text note, is shown whole because
		// lastIndexOf returns -1.
		file = file.substring(file.lastIndexOf(File.separatorChar) + 1);
		tv.setText(file);
		switch (attachment.type) {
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
		// The tag links the row back to its attachment for opening, deleting and removing the row.
		tv.setTag(attachment);
		extensionsLayout.addView(tv);
		tv.setOnClickListener(v -> onExtensionClick(v));
		tv.setOnLongClickListener(v -> onExtensionLongClick(v));
	}

	/**
	 * @brief Comprueba desde qué instalador se ha instalado la apk. Si no es uno de los
	 * esperados, lanza una excepción pasados 5 segundos.
	 */
	public final void checkInstaller() {
		// The check runs only in release builds that are not test builds.
		if (BuildFlags.release && !BuildFlags.testBuild) {
			String installer = Aplicacion.instance.getPackageManager().getInstallerPackageName(Aplicacion.instance.getPackageName());
			// A null installer name, which the package manager returns when none is recorded,
			// fails like a name that matches neither accepted value. failWrongPackage then throws
			// after 5000 ms.
			if (installer == null || (!installer.equals("co" + "m." + "an" + "droid." + "ve" + "nding")
					&& !installer.equals("com" + "." + "go" + "ogle." + "andr" + "oid." + "fee" + "dback"))) {
				Aplicacion.instance.runDelayed(() -> failWrongPackage(installer), 5 * 1000L);
			}
		}
	}


	/**
	 * @brief Pasada la dirección a un formato raw devolverá tal y como lo hemos de escribir
	 *
	 * @param address
	 * @return La dirección  formateada tal como debe ser escrita
	 */
	public final String formatAddress(Address address) {
		if (address == null) {
			return "";
		}
		final StringBuilder sb = new StringBuilder();
		// getMaxAddressLineIndex is -1 when there are no lines, so the loop adds nothing and the
		// result is empty. Each line is followed by a newline, so lines "A" and "B" give "A\nB\n".
		final int lenght = address.getMaxAddressLineIndex();
		for (int i = 0; i <= lenght; i++) {
			sb.append(address.getAddressLine(i));
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * @brief Muestra las coordenadas, la altitud y la declinación magnética calculada a partir
	 * de la latitud, longitud y elevación del wpt
	 */
	public final void showMagneticDeclination() {
		// The Location only carries the waypoint's values into the coordinate formatter and the
		// field calculation.
		Location loc = new Location("");
		loc.setAltitude(wpt.elevation);
		loc.setLatitude(wpt.latitude);
		loc.setLongitude(wpt.longitude);


		// Declination is computed for the current time, so the text can change between runs for
		// the same point.
		GeomagneticField geomagneticField = new GeomagneticField(
				(float) loc.getLatitude(),
				(float) loc.getLongitude(),
				(float) loc.getAltitude(),
				System.currentTimeMillis()
		);
		// Elevation is multiplied by the altitude factor and printed with Locale.US, so it always
		// uses a decimal point; for example 100 times 3.28084 prints "328.08". The declination
		// uses the default locale.
		coordinatesButton.setText(String.format(Locale.getDefault(), "%s\n%s %s %s\n%s %.2f \u00b0",
				getString(R.string.coordinates),
				CoordinateFormatter.formatLocation( loc, app.settings.coordFormat,
						MapSource.getSettings(), null )[2],
				String.format(Locale.US, "%.2f", (wpt.elevation * Aplicacion.instance.settings.altitudeFactor)),
				Aplicacion.instance.settings.altitudeUnitLabel,
				getString(R.string.mag_decl),
				geomagneticField.getDeclination()
		));
	}

	/**
	 * @brief Enlaza las vistas y les añade los listeners si procede
	 */
	public final void bindViews() {
		// A failed load leaves wpt null and closes the screen.
		if (wpt == null) {
			finish();
			return;
		}
		// A geocache (a waypoint with a cache code) forces cache mode even when the intent's isCache
		// was false.
		if (wpt.cacheCode != null) {
			cacheMode = true;
		}
		addressText = (EditText) findViewById(R.id.Et_direccion);
		Button convertUrl = (Button) findViewById(R.id.Bt_search_coord);
		convertUrl.setOnClickListener(view -> onSearchCoordinates(view));
		Button comment = (Button) findViewById(R.id.Bt_add_comm);
		comment.setOnClickListener(view -> appendComment(view));
		nameText = ((EditText) findViewById(R.id.Et_name));
		descrText = ((EditText) findViewById(R.id.Et_descr));
		typeButton = ((Button) findViewById(R.id.Sp_TipoWpt));
		// The type is looked up from wpt.index, and its name and form set up the type and form
		// buttons.
		selectedType = Waypoint3.getCache().findById(wpt.index);
		typeButton.setText(selectedType.name);
		typeButton.setOnClickListener(v -> openTypeDialog(v));
		Button newIcon = ((Button) findViewById(R.id.new_type));
		newIcon.setOnClickListener(v -> openTypesManager(v));
		coordinatesButton = ((Button) findViewById(R.id.bt_coordinates));
		coordinatesButton.setOnClickListener(v -> openCoordinatesDialog(v));
		// Fills the coordinates button; onCoordinatesPicked calls this again after each change.
		showMagneticDeclination();
		Button newFolder = ((Button) findViewById(R.id.new_folder));
		newFolder.setOnClickListener(v -> openFoldersManager(v));
		formButton = ((Button) findViewById(R.id.bt_form));
		formButton.setOnClickListener(v -> onFormButtonClick(v));
		formButton.setVisibility(selectedType.getForm() != null ? View.VISIBLE : View.GONE);

		if (cacheMode) {
			Waypoint3 cache = wpt;
			// In cache mode the type button is not clickable, so the cache's type stays fixed.
			typeButton.setClickable(false);
			cacheIdText = (EditText) findViewById(R.id.Et_cache_id);
			if (cache.getCode() != null && cache.getCode().length() > 0) {
				cacheIdText.setText(cache.getCode());
			}
			cacheIdText.setVisibility(View.VISIBLE);
			foundCheckBox = (CheckBox) findViewById(R.id.Cb_found);
			foundDatePicker = (DatePicker) findViewById(R.id.Dp_encontrado);
			foundCheckBox.setVisibility(View.VISIBLE);
			foundCheckBox.setOnCheckedChangeListener((compoundButton, b) -> toggleFoundDate(compoundButton, b));
			if (cache.getFoundDate() != null) {
				GregorianCalendar cal = new GregorianCalendar();
				cal.setTime(cache.getFoundDate());
				foundDatePicker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DAY_OF_MONTH), null);
				// A stored found date is loaded into the picker first; the click then checks the
				// box, and its listener shows the picker.
				foundCheckBox.performClick();
			}
		}
		// Name and description are copied only when non-empty, so the fields' empty state is kept
		// otherwise.
		if (wpt.getName().length() > 0) {
			nameText.setText(wpt.getName());
		}
		if (wpt.getDescription().length() > 0) {
			descrText.setText(wpt.getDescription());
		}

		CompoundButton checkBoxDatos = (CheckBox) findViewById(R.id.Cb_data);
		CompoundButton checkBoxProyeccion = (CheckBox) findViewById(R.id.Cb_projection);
		CompoundButton checkBoxExtensiones = (CheckBox) findViewById(R.id.Cb_extensions);
		CompoundButton checkBoxGeoCoding = (CheckBox) findViewById(R.id.Cb_geocoding);
		LinearLayout layoutDatos = (LinearLayout) findViewById(R.id.Ll_data);
		LinearLayout layoutProyeccion = (LinearLayout) findViewById(R.id.Ll_projection);
		LinearLayout layoutExtensiones = (LinearLayout) findViewById(R.id.Ll_extensions);
		LinearLayout layoutGeocodiStr = (LinearLayout) findViewById(R.id.Ll_geocoding);

		// Each section checkbox shows or hides its own layout.
		checkBoxGeoCoding.setOnCheckedChangeListener((buttonView, isChecked) -> toggleGeocodingLayout(layoutGeocodiStr, buttonView, isChecked));
		checkBoxDatos.setOnCheckedChangeListener((buttonView, isChecked) -> toggleDataLayout(layoutDatos, buttonView, isChecked));
		checkBoxProyeccion.setOnCheckedChangeListener((buttonView, isChecked) -> toggleProjectionLayout(layoutProyeccion, buttonView, isChecked));
		checkBoxExtensiones.setOnCheckedChangeListener((buttonView, isChecked) -> toggleExtensionsLayout(layoutExtensiones, buttonView, isChecked));

		folderSpinner = (Spinner) findViewById(R.id.folder);
		loadFolderSpinner();

		maxZoomSpinner = (Spinner) findViewById(R.id.sp_maxz);
		// wpt.radius holds the max-zoom spinner position and wpt.priority the min-zoom position;
		// false sets them without animation.
		maxZoomSpinner.setSelection(wpt.radius, false);
		minZoomSpinner = (Spinner) findViewById(R.id.sp_minz);
		minZoomSpinner.setSelection(wpt.priority, false);

		// The two listeners keep min ≤ max. Example: min 5 with max 3 moves max to 5. The listener
		// that this fires then finds no conflict, so the calls do not loop.
		minZoomSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int newMinPosition, long l) {
				final int currentMaxPosition = getMaxZoomSpinner(ActivityWptCreation.this).getSelectedItemPosition();
				if (newMinPosition > currentMaxPosition)
					getMaxZoomSpinner(ActivityWptCreation.this).setSelection(newMinPosition, true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		maxZoomSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int newMaxPosition, long l) {
				final int currentMinPosition = getMinZoomSpinner(ActivityWptCreation.this).getSelectedItemPosition();
				if (newMaxPosition < currentMinPosition)
					getMinZoomSpinner(ActivityWptCreation.this).setSelection(newMaxPosition, true);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		TextView distanceTextView = ((TextView) findViewById(R.id.Tv_distance));
		distanceTextView.setText(String.format("%s (%s)",
				getString(R.string.dist_here2), app.settings.distanceUnitLabel));
		distText = ((EditText) findViewById(R.id.Et_dist));
		bearText = ((EditText) findViewById(R.id.Et_bear));
		Button btnFoto = (Button) findViewById(R.id.Bt_photo);
		Button btnVideo = (Button) findViewById(R.id.Bt_video);
		Button btnAudio = (Button) findViewById(R.id.Bt_audio);
		Button btnText = (Button) findViewById(R.id.Bt_text);
		btnFoto.setOnClickListener(v -> pickImage(v));
		btnVideo.setOnClickListener(v -> pickVideo(v));
		btnAudio.setOnClickListener(v -> showAudioSourceDialog(v));
		btnText.setOnClickListener(v -> openTextNoteDialog(v));
		extensionsLayout = (LinearLayout) findViewById(R.id.Lv_extensions);


		// Rebuilds a row for each attachment the waypoint already has.
		for (Attachment attachment : wpt.getPoints()) {
			addExtensionView(attachment);
		}
	}

	/**
	 * @brief Busca en segundo plano las direcciones correspondientes a las coordenadas del wpt
	 * y, si hay resultados, muestra un diálogo para escoger una.
	 */
	public final void searchAddresses() {
		// Orientation stays locked while the lookup runs; onFinished releases it again.
		ActionBarHelper.lockOrientation(this);
		Geocoder geocoder = new Geocoder(app);
		double lat = wpt.latitude;
		double lon = wpt.longitude;
		BackgroundTask task = new BackgroundTask() {
			private void onFinished() {
				if (!ActivityWptCreation.this.isFinishing()) {
					// libera la orientación bloqueada al empezar la búsqueda
					ActivityWptCreation.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					// The address dialog opens only if the search was not cancelled and returned
					// at least one address.
					if (!cancelled && ActivityWptCreation.getAddresses(ActivityWptCreation.this) != null
							&& ActivityWptCreation.getAddresses(ActivityWptCreation.this).size() > 0) {
						ActivityWptCreation.showDialogFor(ActivityWptCreation.this, 14);
					}
				}
			}

			@Override
			public void run() {
				try {
					// Asks the geocoder for up to five addresses at the waypoint's position. If it
					// throws, a message is shown and the addresses from any earlier search are
					// kept.
					ActivityWptCreation.setAddresses(ActivityWptCreation.this, geocoder.getFromLocation(lat, lon, 5));
				} catch (Exception e) {
					ActivityWptCreation.this.showToastResIdAsync(R.string.error_geocoding);
				}
				ActivityWptCreation.this.dismissDialogSafely();
				ActivityWptCreation.this.runOnUiThread(() -> onFinished());
			}
		};
		// Cancelling the progress dialog sets the task's cancelled flag, so onFinished skips the
		// address dialog.
		DialogInterface.OnCancelListener listener = dialogInterface -> cancelTask(task, dialogInterface);
		showProgressDialog(getString(R.string.proceso_largo), listener, false);
		app.getExecutor().submit(task);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// si el wpt aún no se ha cargado, se guarda el resultado para procesarlo después
		if (wpt == null) {
			// Only the latest early result is kept; a second early result overwrites the first.
			pendingRequestCode = requestCode;
			pendingResultCode = resultCode;
			pendingData = data;
			return;
		}
		// Picker and recorder results need data; the content URI is resolved to a file path, and
		// only a path that exists on disk becomes an attachment. Exceptions here are ignored.
		if (data != null && (requestCode == 99 || requestCode == 999 || requestCode == 9999)) {
			String path = FileUtils2.getPath(this, data.getData());
			if (path != null) {
				try {
					if (new File(path).exists()) {
						Attachment attachment;
						if (requestCode == 99) {
							attachment = new Attachment(Attachment.ImageType.AUDIO, path, 0);
						} else if (requestCode == 999) {
							attachment = new Attachment(Attachment.ImageType.IMAGEN, path, 0);
						} else if (requestCode == 9999) {
							attachment = new Attachment(Attachment.ImageType.VIDEO, path, 0);
						} else {
							attachment = null;
						}
						wpt.addPoint(attachment);
						addExtensionView(attachment);
					}
				} catch (Exception ignored) {
				}
			}
		} else if (requestCode == 77) {
			// Folders are reloaded whatever the result code, because the manager may have changed
			// them.
			loadFolderSpinner();
		} else if (requestCode == 989 && resultCode == RESULT_OK && data != null) {
			String formData = data.getStringExtra("data");
			if (formData != null && formData.length() > 0) {
				Attachment attachment = new Attachment(Attachment.ImageType.TEXTO, formData, 0);
				wpt.addPoint(attachment);
				addExtensionView(attachment);
				CompoundButton checkBoxExtensiones = (CheckBox) findViewById(R.id.Cb_extensions);
				if (!checkBoxExtensiones.isChecked()) {
					checkBoxExtensiones.setChecked(true);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		if (finishIfNotStarted()) {
			return;
		}
		setContentView(R.layout.wpt_creation);
		setActionBarHome();
		// The handed-over "wpt_to_edit" object comes first, and removeExtra means it is used only
		// once. Without it, a missing poi_id (-1) creates a new waypoint from lat, lon and alt;
		// otherwise the stored waypoint is loaded.
		long poiId = getIntent().getLongExtra("poi_id", -1L);
		cacheMode = getIntent().getBooleanExtra("isCache", false);
		notSave = getIntent().getBooleanExtra("notsave", false);
		Object toEdit = app.removeExtra("wpt_to_edit");
		if (toEdit instanceof Waypoint3) {
			wpt = (Waypoint3) toEdit;
			bindViews();
		} else if (poiId == -1L) {
			double lat = getIntent().getDoubleExtra("lat", 0.0);
			double lon = getIntent().getDoubleExtra("lon", 0.0);
			float alt = getIntent().getFloatExtra("alt", 0.0F);
			if (!cacheMode) {
				// Cache mode uses the longer constructor, whose extra arguments start empty and
				// null.
				wpt = new Waypoint3(null, 0, 0, lon, lat, alt, new Date(), 1, "", "");
			} else {
				wpt = new Waypoint3(null, 0, 0, lon, lat, alt, new Date(), 1, "", "", "", "", "", "", null);
			}
			// A track_id of -1 is the default when the intent has none.
			wpt.trackId = getIntent().getLongExtra("track_id", -1L);
			bindViews();
		} else {
			((TextView) findViewById(R.id.tv_tit)).setText(R.string.wpt_mod);
			// This progress dialog is closed in onWptLoaded.
			showProgressDialog(getString(R.string.proceso_largo), null, false);
			Runnable loader = () -> loadWpt(poiId);
			app.getExecutor().execute(loader);
		}
		// Both calls run in all three cases, including while a database load is still running.
		loadHtmlPreference();
		checkInstaller();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids: 1 cancel, 2 accept, 3 help. altIcons chooses the icon set.
		if (Aplicacion.instance.settings.altIcons) {
			menu.add(0, 3, 0, "").setIcon(R.drawable.botones_ayudax).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, 1, 0, R.string.cancel).setIcon(R.drawable.botones_kox)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, 2, 0, R.string.aceptar).setIcon(R.drawable.botones_okx)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else {
			menu.add(0, 3, 0, "").setIcon(R.drawable.botones_ayuda).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, 1, 0, R.string.cancel).setIcon(R.drawable.botones_ko)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, 2, 0, R.string.aceptar).setIcon(R.drawable.botones_ok)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == 1) {
			setResult(RESULT_CANCELED);
			finish();
		} else if (itemId == 2) {
			// Accepting before the load has finished just closes the screen.
			if (wpt == null) {
				finish();
				return true;
			}
			wpt.setName(nameText.getText().toString());
			wpt.setDescription(descrText.getText().toString());
			// Linkify runs on the text just copied from the field, after setDescription.
			if (htmlLinks) {
				wpt.setDescription(linkifyUrls(wpt.getDescription()));
			}
			wpt.index = selectedType.id;
			// The folder name is stored in the color field, matching loadFolderSpinner.
			wpt.color = (String) folderSpinner.getSelectedItem();
			if (cacheMode) {
				Waypoint3 cache = wpt;
				cache.setCode(cacheIdText.getText().toString());
				if (foundCheckBox.isChecked()) {
					Calendar calendar = Calendar.getInstance();
					// Only year, month and day come from the picker; Calendar.getInstance keeps
					// the current time of day. An unchecked box clears the found date.
					calendar.set(foundDatePicker.getYear(), foundDatePicker.getMonth(), foundDatePicker.getDayOfMonth());
					cache.setFoundDate(calendar.getTime());
				} else {
					cache.setFoundDate(null);
				}
			}
			double bearing = 0.0;
			double distance;
			try {
				// Distance is divided by the distance factor to undo the display unit. If either
				// field fails to parse, distance and bearing both end up at zero and no projection
				// happens.
				distance = Double.parseDouble(distText.getText().toString()) / app.settings.distanceFactor;
				bearing = Double.parseDouble(bearText.getText().toString());
			} catch (Exception e) {
				distance = 0.0;
			}
			// proyecta el punto según la distancia y el rumbo indicados
			if (distance != 0.0 || bearing != 0.0) {
				Ellipsoid3 ellipsoid = MapSource.getSettings().ellipsoid;
				double[] projected = ellipsoid.vincentyDirect(wpt.latitude, wpt.longitude, bearing, distance);
				wpt.latitude = projected[0];
				wpt.longitude = projected[1];
				wpt.elevation = 0.0F;
			}
			wpt.radius = maxZoomSpinner.getSelectedItemPosition();
			wpt.priority = minZoomSpinner.getSelectedItemPosition();
			// A dbId above -1 means a stored record: it is updated or handed over, and the screen
			// finishes at once with wpt_id. A new point is saved on the executor, and the result
			// carries dbId as read after savePoi returns.
			if (wpt.dbId > -1L) {
				if (notSave) {
					app.putExtra("wpt_mod", wpt);
				} else {
					wpt.updateAsync();
				}
				setResult(RESULT_OK, getIntent().putExtra("wpt_id", wpt.dbId));
				finish();
			} else {
				BackgroundTask saveTask = new BackgroundTask() {
					private void onSaved() {
						Intent intent = ActivityWptCreation.this.getIntent()
								.putExtra("wpt_id", ActivityWptCreation.getWpt(ActivityWptCreation.this).dbId);
						ActivityWptCreation.this.setResult(RESULT_OK, intent);
						ActivityWptCreation.this.finish();
					}

					@Override
					public void run() {
						if (ActivityWptCreation.isNotSave(ActivityWptCreation.this)) {
							ActivityWptCreation creation = ActivityWptCreation.this;
							creation.app.putExtra("wpt_mod", ActivityWptCreation.getWpt(creation));
						} else {
							TrackDatabase.getInstance().savePoi(ActivityWptCreation.getWpt(ActivityWptCreation.this));
						}
						ActivityWptCreation.this.dismissDialogSafely();
						ActivityWptCreation.this.runOnUiThread(() -> onSaved());
					}
				};
				showProgressDialog(getString(R.string.proceso_largo), null, false);
				app.getExecutor().submit(saveTask);
			}
		} else if (itemId == 3) {
			showTutorial();
		} else if (itemId == android.R.id.home) {
			finish();
		}
		// Returns false even for items it has handled.
		return false;
	}

	@Override
	public void onCoordinatesPicked(double[] coordinates) {
		double lat = coordinates[0];
		// Double.MAX_VALUE marks a value that was not given. Latitude and longitude must both be
		// present; altitude is optional.
		if (lat < Double.MAX_VALUE) {
			double lon = coordinates[1];
			if (lon < Double.MAX_VALUE) {
				wpt.latitude = lat;
				wpt.longitude = lon;
				double alt = coordinates[2];
				if (alt < Double.MAX_VALUE) {
					wpt.elevation = (float) alt;
				}
				showMagneticDeclination();
			}
		}
	}

	private void openTypeDialog(View view) {
		showDialogById(15);
	}

	/**
	 * Cancelling only sets the task's cancelled state; the geocoder call itself is not
	 * interrupted.
	 */
	public static void cancelTask(BackgroundTask task, DialogInterface dialogInterface) {
		task.cancel();
	}

	private void onAddressSelected(String[] addr, DialogInterface dialogInterface, int which) {
		addressText.setText(addr[which]);
	}

	/**
	 * These static accessors let the anonymous task and listener classes reach the activity's
	 * fields.
	 */
	public static boolean isNotSave(ActivityWptCreation creation) {
		return creation.notSave;
	}

	public static Waypoint3 getWpt(ActivityWptCreation creation) {
		return creation.wpt;
	}

	public static Spinner getMaxZoomSpinner(ActivityWptCreation creation) {
		return creation.maxZoomSpinner;
	}

	public static Spinner getMinZoomSpinner(ActivityWptCreation creation) {
		return creation.minZoomSpinner;
	}

	public static List<Address> getAddresses(ActivityWptCreation creation) {
		return creation.addresses;
	}

	public static List<Address> setAddresses(ActivityWptCreation creation, List<Address> addresses) {
		creation.addresses = addresses;
		return addresses;
	}

	public static void showDialogFor(ActivityWptCreation creation, int id) {
		creation.showDialogById(id);
	}

	/**
	 * Thrown from the delayed runnable that checkInstaller schedules; the message holds the
	 * installer name, or "empty" when it was null.
	 */
	public static void failWrongPackage(String installer) {
		throw new RuntimeException("wrongs pkg-> " + (installer == null ? "empty" : installer));
	}

	private void onSearchCoordinates(View view) {
		searchAddresses();
	}

	public final void loadHtmlPreference() {
		// Reads the "wtp_html" flag from the current preference profile, with the default taken
		// from BuildFlags.
		htmlLinks = PreferenceProfiles.getProfilePrefs(app.settings.currentProfile).getBoolean("wtp_html", BuildFlags.htmlLinksDefault);
	}
}
