/*
 * Lets the signed-in user edit two multitracking friend lists, people they share their position
 * with and people they want to follow, and upload both to the server. onCreate loads the stored
 * lists, falling back to a second store and marking it for upload, then binds each list to a
 * UserListAdapter and wires the add buttons to dialogs that check the input and can be filled from
 * a picked contact. Each edit sets dirty, and leaving while dirty asks whether to sync.
 * syncFriends sends both lists through MultitrackingClient, and its reply comes back as a Message
 * to onHandleMessage, which parses it, reports errors and, for an update, saves the lists locally.
 * syncState records which request is pending so the reply handler knows what to do with it.
 */
package com.obdera.oruxmaps.actividades;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.ConfirmDialog;
import unnamed.ContactUtils;
import unnamed.ContextHelper;
import unnamed.ImageUtils;
import unnamed.LayoutDialogFragment;
import unnamed.LoginResponseParser;
import unnamed.MultitrackUser;
import unnamed.MultitrackUserEntry;
import unnamed.MultitrackUserEntry.ListType;
import unnamed.MultitrackingClient;
import unnamed.PermissionHelper;
import unnamed.Toast2;
import unnamed.Waypoint3;

public class ActivityMultitrack extends MiSherlockFragmentActivity {

	/**
	 * The kind of request pending; onHandleMessage saves the lists on a successful reply only when
	 * this is ACTUALIZANDO, which syncFriends sets.
	 */
	enum SyncState {NONE, REGISTRANDO, BORRANDO, ACTUALIZANDO, REMEMBERPASS, CHANGEPASS, RESENDCONFIRM, LOGIN};

	/** The lists of the older multitracking protocol, and one of its users with the last position. */
	public enum TIPO {COMPARTIDOS, DESEADOS}

	public static class User {
		public String id;
		public String nick;
		public long time;
		public double lat;
		public double lon;
		public double alt;
		public boolean enable;
		public TIPO tipo;
	}

	

	private String userName;

	private String password;

	private String title;

	/**
	 * Set by every add, delete or checkbox change and by a pending upload; while true, back and
	 * home ask to sync instead of closing. Only a successful update reply clears it.
	 */
	private boolean dirty;

	/**
	 * True when the lists came from the fallback store; after the first successful update both
	 * fallback lists are overwritten with empty lists, so a later onCreate finds nothing there to
	 * load.
	 */
	private boolean pendingUpload;

	/**
	 * Entry whose delete icon was tapped last; deleteSelectedUser reads it once the confirmation
	 * is accepted.
	 */
	private MultitrackUserEntry selectedUser;

	

	private MultitrackingClient syncClient;

	private LoginResponseParser responseParser;

	/**
	 * Passed to MultitrackingClient in onCreate, so server replies reach onHandleMessage.
	 */
	private final Handler handler = new MiSherlockFragmentActivity.ActivityHandler(this);

	private UserListAdapter wantedAdapter;

	private UserListAdapter sharedAdapter;

	/**
	 * Default locale as text, for example en_US, sent with each update.
	 */
	private final String locale = Locale.getDefault().toString();

	/**
	 * The adapters hold these same list objects, so after onCreate builds them the lists must be
	 * changed in place, never reassigned, or the views stop tracking them.
	 */
	private ArrayList<MultitrackUserEntry> sharedUsers;

	private ArrayList<MultitrackUserEntry> wantedUsers;

	private SyncState syncState;

	/**
	 * Add dialog waiting for a contact-pick result; onActivityResult fills its fields and then
	 * clears this.
	 */
	private LayoutDialogFragment pendingDialog;

	private boolean containsUser(final MultitrackUserEntry compartido, final ArrayList<MultitrackUserEntry> list) {

		for (MultitrackUserEntry uc : list) {

			if (uc.email.equals(compartido.email)) {

				return true;

			}

		}

		return false;

	}

	/**
	 * Maps a dialog id to a dialog: 0 reports a connection error, 99 confirms a delete, 101 shows
	 * the conditions, 1019 asks to sync unsaved changes (OK syncs, cancel closes), and 202 and 203
	 * open the add dialogs for the shared and wanted lists.
	 */
	private void showMultitrackDialog(final int id) {

		if (id == 0) {

			ConfirmDialog newDialog = ConfirmDialog.newInstance(getString(R.string.error_conecting), false);
			newDialog.requestWithFlag(getSupportFragmentManager().beginTransaction(), "creator", true);

		}
		else if (id == 99) {

			ConfirmDialog newDialog = ConfirmDialog.newInstance(getString(R.string.confirma_borrado), true);
			newDialog.setOkListener(() -> deleteSelectedUser());
			newDialog.requestWithFlag(getSupportFragmentManager().beginTransaction(), "creator", true);

		}
		else if (id == 101) {

			ConfirmDialog newDialog = ConfirmDialog.newInstance(getString(R.string.multi_cond), true);
			newDialog.setOkListener(() -> showConditionsPrompt());
			newDialog.requestWithFlag(getSupportFragmentManager().beginTransaction(), "creator", true);

		}
		else if (id == 1019) {

			ConfirmDialog newDialog = ConfirmDialog.newInstance(getString(R.string.no_sync2), true);
			newDialog.setOkListener(() -> syncFriends());
			newDialog.setOnCancel(() -> finish());
			newDialog.requestWithFlag(getSupportFragmentManager().beginTransaction(), "creator", true);

		}
		else if (id == 202) {

			// Both add dialogs use the same layout and differ only in which save method and which
			// contact picker they bind.
			LayoutDialogFragment newDialog = LayoutDialogFragment.newInstance(R.layout.dialog_multitrack_add2, false,
				true, true);

			newDialog.setOkListener(() -> saveSharedFriend(newDialog));
			// The contact button can only be found once the content view has been inflated, so
			// binding waits for this callback.
			newDialog.setContentInflatedListener((View v) -> bindSharedContactButton(newDialog, v));
			newDialog.requestWithFlag(getSupportFragmentManager().beginTransaction(), "", true);

		}
		else if (id == 203) {

			LayoutDialogFragment newDialog = LayoutDialogFragment.newInstance(R.layout.dialog_multitrack_add2, false,
				true, true);

			newDialog.setOkListener(() -> saveWantedFriend(newDialog));
			newDialog.setContentInflatedListener((View v) -> bindWantedContactButton(newDialog, v));
			newDialog.requestWithFlag(getSupportFragmentManager().beginTransaction(), "", true);

		}

	}

	private void onAddSharedClick(View v) {

		showMultitrackDialog(202);

	}

	private void onAddWantedClick(View v) {

		showMultitrackDialog(203);

	}

	private void showConditionsPrompt() {

		showMultitrackDialog(1101);

	}

	/**
	 * title is shown in onCreate only when userName is not null.
	 */
	private void loadUserCredentials() {

		MultitrackUser mu = Aplicacion.instance.getProfile();
		userName = mu.user;
		password = mu.password;
		title = mu.nick;

	}

	/**
	 * Works through the activity passed in rather than this. The reply text under "RESPONSE" is
	 * parsed first; a parse exception or a null result cancels the client and shows the
	 * connection-error dialog.
	 */
	@Override
	public void onHandleMessage(Message msg, MiSherlockFragmentActivity activity) {

		ActivityMultitrack at = (ActivityMultitrack) activity;
		LoginResponseParser.ParsedLoginResponse log = null;
		boolean error = false;
		String response = msg.getData().getString("RESPONSE");
		try {

			log = at.responseParser.parse(response);

		}
		catch (Exception e) {

			error = true;

		}

		// Dismissed before any outcome branch, so no path leaves the progress dialog open.
		at.dismissDialogSafely();

		if (error || log == null) {

			at.syncClient.cancel();
			at.showMultitrackDialog(0);

			return;

		}
		else if ((log.errorCode > 0) && ((log.errorCode < 31) || (log.errorCode > 33))) {

			at.syncState = SyncState.NONE;
			String[] merrors = at.getResources().getStringArray(R.array.mt_errors);
			if (log.errorCode < merrors.length) {

				Aplicacion.instance.showMessage(merrors[log.errorCode], Toast.LENGTH_LONG);

			}

			return;

		}
		// saveX(list, false) writes the main store; these calls run only after the server accepted
		// the update.
		if (at.syncState == SyncState.ACTUALIZANDO) {

			MultitrackUser.saveSharedList(at.sharedUsers, false);
			MultitrackUser.saveDesiredList(at.wantedUsers, false);
			at.dirty = false;
			Aplicacion.instance.showResourceMessage(R.string.updated_friends, Toast.LENGTH_LONG);
			at.syncState = SyncState.NONE;
			// Clearing the fallback lists here, after the main store is written, means the
			// migrated entries stay in at least one store until an upload succeeds.
			if (at.pendingUpload) {

				at.pendingUpload = false;
				MultitrackUser.saveSharedList(new ArrayList<MultitrackUserEntry>(), true);
				MultitrackUser.saveDesiredList(new ArrayList<MultitrackUserEntry>(), true);

			}

		}

	}

	/**
	 * syncState is set before the request is sent so it is already in place when the reply is
	 * handled.
	 */
	protected void syncFriends() {

		showConnectingDialog();

		syncState = SyncState.ACTUALIZANDO;
		syncClient.shareTrack(userName, password, sharedUsers, wantedUsers, locale);

	}

	/**
	 * Writes the new state to the entry tagged on the checkbox. getView detaches this listener
	 * before setChecked, so filling a recycled row does not mark the lists dirty.
	 */
	private final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			dirty = true;
			final MultitrackUserEntry entry = (MultitrackUserEntry) buttonView.getTag();
			entry.enabled = isChecked;

		}

	};

	/**
	 * Records the tapped entry for every click, but only the delete icon opens the confirmation.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {

			selectedUser = (MultitrackUserEntry) v.getTag();
			if (v.getId() == R.id.Im_delete) {

				showMultitrackDialog(99);

			}

		}

	};

	/**
	 * Cancels the pending request and closes the activity, so unsynced edits are dropped.
	 */
	private void onConnectingCancelled(DialogInterface dialog) {

		Toast2.makeText(getApplicationContext(), R.string.noconectando_, Toast.LENGTH_LONG).show();
		syncClient.cancel();
		finish();

	}

	/**
	 * Adding a shared friend also adds them to the wanted list when that list has no entry with
	 * the same email. Empty nick or email, or either containing "|", is rejected with a message
	 * and changes nothing.
	 */
	private void saveSharedFriend(LayoutDialogFragment dialog) {

		EditText et_nick = (EditText) dialog.getContentViewById(R.id.Et_nick);
		EditText et_email = (EditText) dialog.getContentViewById(R.id.Et_email);
		TextView et_contactId = (EditText) dialog.getContentViewById(R.id.Et_contactId);
		ImageView et_foto = (ImageView) dialog.getContentViewById(R.id.Et_foto);
		String nick = et_nick.getText().toString();
		String email = et_email.getText().toString();

		if (nick.length() == 0 || email.length() == 0) {

			Aplicacion.instance.showResourceMessage(R.string.error_noempty, Toast.LENGTH_LONG);

			return;

		}

		if (nick.contains("|") || email.contains("|")) {

			Aplicacion.instance.showResourceMessage(R.string.error_invalid_char, Toast.LENGTH_LONG);

			return;

		}

		dirty = true;
		MultitrackUserEntry uc = new MultitrackUserEntry();
		uc.email = email;
		uc.nick = nick;
		uc.listType = ListType.DESEADOS;

		// comprobar que el usuario a añadir no exista ya
		if (containsUser(uc, sharedUsers)) {

			Aplicacion.instance.showResourceMessage(R.string.error_usuario_existe, Toast.LENGTH_LONG);

			return;
		}
		// The dialog image is copied into the entry; the shared entry below reuses that same copy.
		if (et_foto.getDrawable() != null) {

			uc.photo = ImageUtils.copyBitmap(((BitmapDrawable) et_foto.getDrawable()).getBitmap());

		}
		// enabled is set only when the entry is actually added to the wanted list.
		if (!containsUser(uc, wantedUsers)) {

			wantedUsers.add(uc);
			uc.enabled = true;
			wantedAdapter.notifyDataSetChanged();

		}

		Bitmap photo = uc.photo;

		// A separate object goes into the shared list, so deleting the entry from one list leaves
		// the other list untouched.
		MultitrackUserEntry sharedEntry = new MultitrackUserEntry();
		sharedEntry.email = email;
		sharedEntry.nick = nick;
		sharedEntry.enabled = true;
		sharedEntry.listType = ListType.COMPARTIDOS;
		sharedEntry.photo = photo;
		sharedUsers.add(sharedEntry);
		sharedAdapter.notifyDataSetChanged();

		// Text fields are reset for the next entry; the photo view keeps its image.
		et_nick.setText("");
		et_contactId.setText("");
		et_email.setText("");

	}

	/**
	 * Removes the entry from the list named by its listType and refreshes that list's adapter;
	 * with nothing selected it does nothing and the lists stay clean.
	 */
	private void deleteSelectedUser() {

		if (selectedUser != null) {

			dirty = true;
			final ListType type = selectedUser.listType;
			switch (type) {

				case COMPARTIDOS:
					sharedUsers.remove(selectedUser);
					sharedAdapter.notifyDataSetChanged();
					break;
				case DESEADOS:
					wantedUsers.remove(selectedUser);
					wantedAdapter.notifyDataSetChanged();
					break;
				default:
					break;

			}

		}

	}

	/**
	 * Keeps the dialog so onActivityResult can fill it, then opens the contact picker with request
	 * code 999. If no app can handle the pick, a message is shown and pendingDialog stays set.
	 */
	private void pickContactForShared(LayoutDialogFragment dialog, View view) {

		pendingDialog = dialog;
		final Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

		try {

			startActivityForResult(intent, 999);

		}
		catch (Exception e) {

			Aplicacion.instance.showResourceMessage(R.string.no_activity, Toast.LENGTH_LONG);

		}

	}

	private void bindSharedContactButton(LayoutDialogFragment dialog, View contentView) {

		// Without READ_CONTACTS the button is hidden; the listener is attached anyway.
		final View button = (Button) contentView.findViewById(R.id.button1);
		if (ContextHelper.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

			button.setVisibility(View.GONE);

		}
		button.setOnClickListener((View v) -> pickContactForShared(dialog, v));

	}

	/**
	 * Mirrors saveSharedFriend from the other side: the duplicate check runs against the wanted
	 * list, and a shared copy is added only when the shared list has no entry with that email.
	 */
	private void saveWantedFriend(LayoutDialogFragment dialog) {

		EditText et_nick = (EditText) dialog.getContentViewById(R.id.Et_nick);
		EditText et_email = (EditText) dialog.getContentViewById(R.id.Et_email);
		TextView et_contactId = (EditText) dialog.getContentViewById(R.id.Et_contactId);
		ImageView et_foto = (ImageView) dialog.getContentViewById(R.id.Et_foto);
		String nick = et_nick.getText().toString();
		String email = et_email.getText().toString();

		if ((nick.length() == 0) || (email.length() == 0)) {

			Aplicacion.instance.showResourceMessage(R.string.error_noempty, Toast.LENGTH_LONG);

			return;

		}

		if ((nick.contains("|")) || (email.contains("|"))) {

			Aplicacion.instance.showResourceMessage(R.string.error_invalid_char, Toast.LENGTH_LONG);

			return;

		}

		dirty = true;
		MultitrackUserEntry uc = new MultitrackUserEntry();
		uc.email = email;
		uc.nick = nick;
		uc.listType = ListType.DESEADOS;
		uc.enabled = true;

		if (containsUser(uc, wantedUsers)) {

			Aplicacion.instance.showResourceMessage(R.string.error_usuario_existe, Toast.LENGTH_LONG);

			return;

		}

		if (et_foto.getDrawable() != null) {

			uc.photo = ImageUtils.copyBitmap(((BitmapDrawable) et_foto.getDrawable()).getBitmap());

		}

		wantedUsers.add(uc);
		wantedAdapter.notifyDataSetChanged();

		if (!containsUser(uc, sharedUsers)) {

			Bitmap photo = uc.photo;

			MultitrackUserEntry sharedEntry = new MultitrackUserEntry();
			sharedEntry.email = email;
			sharedEntry.nick = nick;
			sharedEntry.listType = ListType.COMPARTIDOS;
			sharedEntry.photo = photo;
			sharedUsers.add(sharedEntry);
			sharedAdapter.notifyDataSetChanged();

		}

		et_contactId.setText("");
		et_nick.setText("");
		et_email.setText("");

	}

	/**
	 * Same as pickContactForShared but reached from the wanted dialog; both share request code 999
	 * and rely on pendingDialog to tell the dialogs apart.
	 */
	private void pickContactForWanted(LayoutDialogFragment dialog, View view) {

		pendingDialog = dialog;
		final Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

		try {

			startActivityForResult(intent, 999);

		}
		catch (Exception e) {

			Aplicacion.instance.showResourceMessage(R.string.no_activity, Toast.LENGTH_LONG);

		}

	}

	private void bindWantedContactButton(LayoutDialogFragment dialog, View contentView) {

		final View button = (Button) contentView.findViewById(R.id.button1);
		if (ContextHelper.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

			button.setVisibility(View.GONE);

		}
		button.setOnClickListener((View v) -> pickContactForWanted(dialog, v));

	}

	/**
	 * Cancelling the progress dialog goes to onConnectingCancelled.
	 */
	private void showConnectingDialog() {

		ActivityMultitrack am = this;
		showProgressDialog(getString(R.string.conectando_),
			(DialogInterface dialog) -> am.onConnectingCancelled(dialog), false);

	}

	/**
	 * For code 999 with RESULT_OK, only fields the contact actually has are filled, so a contact
	 * without an email keeps whatever was typed. pendingDialog is cleared whatever the result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

			case 999:
				if (resultCode == RESULT_OK) {

					final Uri r = data.getData();
					ContactUtils.ContactInfo ci = ContactUtils.loadContact(r, getContentResolver());
					if (ci != null && pendingDialog != null) {

						EditText et_nick = (EditText) pendingDialog.getContentViewById(R.id.Et_nick);
						EditText et_email = (EditText) pendingDialog.getContentViewById(R.id.Et_email);
						ImageView et_foto = (ImageView) pendingDialog.getContentViewById(R.id.Et_foto);

						if (ci.name != null) {

							et_nick.setText(ci.name);

						}
						if (ci.email != null) {

							et_email.setText(ci.email);

						}
						if (ci.photo != null) {

							et_foto.setVisibility(View.VISIBLE);
							et_foto.setImageDrawable(new BitmapDrawable(getResources(), ci.photo));

						}

					}

				}
				pendingDialog = null;
				break;

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Returns early when finishIfNotStarted reports the activity is finishing, before any
		// layout or list is set up.
		if (finishIfNotStarted()) {

			return;

		}
		setContentView(R.layout.main_multitrack);

		setActionBarHome();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.mutitracking_us));

		loadUserCredentials();

		wantedUsers = MultitrackUser.loadDesired(false);
		sharedUsers = MultitrackUser.loadShared(false);
		// The fallback store is read only when both main lists are empty; if it holds anything,
		// the screen starts dirty so the user is asked to upload it.
		if (wantedUsers.size() == 0 && sharedUsers.size() == 0) {

			wantedUsers = MultitrackUser.loadDesired(true);
			sharedUsers = MultitrackUser.loadShared(true);
			if (wantedUsers.size() > 0 || sharedUsers.size() > 0) {

				pendingUpload = true;
				dirty = true;

			}

		}

		// Adapters are built after the lists are loaded because their constructors capture the
		// list references.
		wantedAdapter = new UserListAdapter(ListType.DESEADOS);
		sharedAdapter = new UserListAdapter(ListType.COMPARTIDOS);

		final ListView sharedList = (ListView) findViewById(R.id.Lv_compartidos);
		final ListView wantedList = (ListView) findViewById(R.id.Lv_deseados);

		sharedList.setAdapter(sharedAdapter);
		wantedList.setAdapter(wantedAdapter);

		final TextView tv = (TextView) findViewById(R.id.Tv_title);
		if (userName != null) {

			tv.setText(title);

		}

		final ImageView addSharedButton = (ImageView) findViewById(R.id.Iv_add_compartido);
		final ImageView addWantedButton = (ImageView) findViewById(R.id.Iv_add_deseado);

		addSharedButton.setOnClickListener(this::onAddSharedClick);
		addWantedButton.setOnClickListener(this::onAddWantedClick);

		syncClient = new MultitrackingClient(handler);
		responseParser = new LoginResponseParser();

		syncState = SyncState.NONE;

		// Request code 17 is matched in onRequestPermissionsResult; the add dialogs check the
		// permission again each time they are built.
		PermissionHelper.requestPermission(this, true, Manifest.permission.READ_CONTACTS, R.string.perm_accounts, 17);

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {

			case 17:
				if (grantResults.length != 0) {

					int grantResult = grantResults[0];

				}
				break;

		}

	}	

	/**
	 * Back with unsaved edits opens the sync prompt and consumes the key; any other key or a clean
	 * state uses the default behaviour.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		if (keyCode != KeyEvent.KEYCODE_BACK || !dirty) {

			return super.onKeyDown(keyCode, event);

		}
		else {

			showMultitrackDialog(1019);

		}

		return true;

	}

	/**
	 * Home behaves like back: it prompts while dirty and otherwise finishes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menu) {

		switch (menu.getItemId()) {

			case android.R.id.home:
				if (dirty) {

					showMultitrackDialog(1019);

				}
				else {

					finish();

				}

				return true;

		}

		return super.onOptionsItemSelected(menu);

	}

	/**
	 * Shows one of the two lists; items is the activity's own list object, so notifyDataSetChanged
	 * on this adapter reflects changes made there.
	 */
	private class UserListAdapter extends BaseAdapter implements SectionIndexer {

		private final ListType _type;

		public ArrayList<MultitrackUserEntry> items;

		public UserListAdapter(ListType type) {

			switch (type) {

				case COMPARTIDOS:
					items = sharedUsers;
					break;
				case DESEADOS:
					items = wantedUsers;
					break;

			}

			_type = type;

		}

		/**
		 * Rows are recycled. When an entry has no photo, its email is looked up in the contacts
		 * and a copy of the found photo is stored on the entry, so later calls skip the lookup;
		 * without a photo, the cached waypoint icon for data.icon is drawn.
		 */
		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {

			View row = convertView;
			if (row == null) {

				final LayoutInflater inflater = getLayoutInflater();
				row = inflater.inflate(R.layout.item_multitrack, null);

			}

			final MultitrackUserEntry data = items.get(position);

			final TextView tv_nombre = (TextView) row.findViewById(R.id.Tv_name);
			final CheckBox cb_enabled = (CheckBox) row.findViewById(R.id.Cb_enabled);
			final ImageView iv_delete = (ImageView) row.findViewById(R.id.Im_delete);
			iv_delete.setTag(data);
			iv_delete.setOnClickListener(clickListener);
			final ImageView iv_icono = (ImageView) row.findViewById(R.id.Im_icono);

			if (data.photo == null) {

				try {

					ContactUtils.ContactInfo ci = ContactUtils.findContactByEmail(data.email,
						Aplicacion.instance.getContentResolver());
					if (ci != null) {

						data.photo = ImageUtils.copyBitmap(ci.photo);

					}

				}
				catch (Exception e) {

					e.printStackTrace();

				}

			}

			if (data.photo != null) {

				iv_icono.setImageBitmap(data.photo);

			}
			else {

				iv_icono.setImageBitmap(Waypoint3.getCache().findById(data.icon).getBitmap());

			}

			tv_nombre.setText(data.nick + "\n\t<" + data.email + ">");

			// The listener is removed before setChecked so restoring a recycled row's state does
			// not fire checkedListener.
			cb_enabled.setOnCheckedChangeListener(null);
			cb_enabled.setChecked(data.enabled);
			cb_enabled.setTag(data);
			cb_enabled.setOnCheckedChangeListener(checkedListener);

			return row;

		}

		@Override
		public int getCount() {

			return items.size();

		}

		/**
		 * Returns the position itself, not the entry; code that needs the entry reads items
		 * directly.
		 */
		@Override
		public Object getItem(int position) {

			return position;

		}

		@Override
		public long getItemId(int position) {

			return position;

		}

		/**
		 * Every position maps to section 0 and getSections returns an empty array, so the list has
		 * no sections.
		 */
		@Override
		public int getPositionForSection(int section) {

			return 0;

		}

		@Override
		public int getSectionForPosition(int position) {

			return 0;

		}

		@Override
		public Object[] getSections() {

			return new String[0];

		}

	}

}
