/*
 * Lets the user build the left and right side button bars from a grid of available buttons.
 * Tapping a grid button selects it and shows its image and description. The left or right button
 * then appends the selection to that bar, and tapping a button already on a bar removes it from
 * both bars. Edits replace the shared settings arrays directly, while the arrays present at start
 * are kept so cancelling can restore them. Saving writes each bar under the current profile as a
 * comma-separated list of positions in DashboardSettings.buttonIds.
 */
package com.obdera.oruxmaps.actividades;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import unnamed.AppSettings;
import unnamed.ConfirmDialog;
import unnamed.PreferenceProfiles;
import unnamed.DashboardSettings;

public class ActivityBotonator extends MiSherlockFragmentActivity {

	public FrameLayout leftLayout;
	public FrameLayout rightLayout;
	/**
	 * Position of the last picked grid button, used to index both DashboardSettings.buttonIds and
	 * buttonTexts; selectButtonById sets it to -1 when no grid cell matches the tapped id.
	 */
	public int selectedIndex;
	public TextView defaultText;
	public Animation buttonAnimation;
	public ImageView previewImage;
	public String[] buttonTexts;
	public LinearLayout buttonsContainer;
	/**
	 * Set by every change to a bar; back, accept and home ask whether to save only when this is
	 * true.
	 */
	public boolean modified;
	/**
	 * References to the arrays held at start, which discardAndExit puts back. Every edit assigns a
	 * new array to the settings instead of writing into the old one, so these keep their starting
	 * contents.
	 */
	private int[] initialLeftButtons;
	private int[] initialRightButtons;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (finishIfNotStarted())
			return;
		setContentView(R.layout.botonator);
		setActionBarAppName();

		buttonAnimation = AnimationUtils.loadAnimation(this, R.anim.boton_anim);
		defaultText = findViewById(R.id.tv_def);
		leftLayout = findViewById(R.id.Ll_izq);
		rightLayout = findViewById(R.id.Ll_der);
		previewImage = findViewById(R.id.Iv_boton);
		buttonTexts = getResources().getStringArray(R.array.textos_botones);
		FrameLayout centerLayout = findViewById(R.id.Ll_cen);
		getLayoutInflater().inflate(R.layout.botones_empty , centerLayout);
		buttonsContainer = centerLayout.findViewById(R.id.buttons_gps);
		AppSettings settings = Aplicacion.instance.settings;
		initialLeftButtons = settings.leftButtons;
		initialRightButtons = settings.rightButtons;
		// In mode 2, the "os" pattern is used when the alternative style is on and the background
		// colour is 0xffe7e2e2. The "cl" pattern is used when the colour differs and the theme is
		// not the light one. Otherwise the views keep their default backgrounds.
		if (settings.buttonsMode == 2) {
			if (!settings.alternativeStyle || settings.backgroundColor != 0xffe7e2e2) {
				if (settings.activityTheme != R.style.ThemeAndroidDevelopersLight	&& settings.backgroundColor != 0xffe7e2e2) {
					leftLayout.setBackgroundResource(R.drawable.fondo_trama_cl);
					rightLayout.setBackgroundResource(R.drawable.fondo_trama_cl);
					buttonsContainer.setBackgroundResource(R.drawable.fondo_trama_cl);
					previewImage.setBackgroundResource(R.drawable.fondo_trama_cl);
				}
			} else {
				leftLayout.setBackgroundResource(R.drawable.fondo_trama_os);
				rightLayout.setBackgroundResource(R.drawable.fondo_trama_os);
				buttonsContainer.setBackgroundResource(R.drawable.fondo_trama_os);
				previewImage.setBackgroundResource(R.drawable.fondo_trama_os);
			}
		}

		// Grid buttons get pickListener, so tapping them only selects; buttons on the bars get
		// assignListener through refreshButtons.
		DashboardSettings.populateButtonGrid(this, buttonsContainer, 4, false, pickListener, null);
		refreshButtons();
		findViewById(R.id.Bt_clear).setOnClickListener(this::onResetClick);

		View.OnClickListener sideClick = this::onSideClick;
		Button btn = findViewById(R.id.Bt_left);
		btn.setOnClickListener(sideClick);
		// Tags 2 and 3 tell onSideClick which bar receives the selected button.
		btn.setTag(2);

		btn = findViewById(R.id.Bt_right);
		btn.setOnClickListener(sideClick);
		btn.setTag(3);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		if (Aplicacion.instance.settings.alternativeStyle) {
			// Item ids 1 and 2 are matched in onOptionsItemSelected; the value 2 is
			// MenuItem.SHOW_AS_ACTION_ALWAYS.
			menu.add(0, 1, 0, R.string.cancel).setIcon(R.drawable.botones_kox).setShowAsAction(
				2);
			menu.add(0, 2, 0, R.string.aceptar).setIcon(R.drawable.botones_okx)
				.setShowAsAction(2);
		} else {
			menu.add(0, 1, 0, R.string.cancel).setIcon(R.drawable.botones_ko).setShowAsAction(
				2);
			menu.add(0, 2, 0, R.string.aceptar).setIcon(R.drawable.botones_ok).setShowAsAction(
				2);
		}
		return true;
	}

	public void onDestroy() {
		super.onDestroy();
		buttonTexts = null;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed: it asks to save when modified, otherwise it closes and leaves
		// the settings as they are.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (modified)
				showConfirmDialog(0);
			else
				finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Cancel restores the starting bars without asking.
		case 1:
			discardAndExit();
			break;
		case 2:
		case android.R.id.home:
			if (modified)
				showConfirmDialog(0);
			else
				finish();
			break;
		}
		return false;
	}


	public final View.OnClickListener assignListener = new View.OnClickListener() {
		public void onClick(View view) {
			// The tag of a bar button holds its button id, which is removed from whichever bar has
			// it.
			removeButtonFromSides((Integer)view.getTag());
			refreshButtons();
			modified = true;
		}
	};

	public final View.OnClickListener pickListener = new View.OnClickListener() {
		public void onClick(View view) {
			view.startAnimation(buttonAnimation);
			selectButtonById(view.getId());
			previewImage.setImageDrawable(((ImageView)view).getDrawable());
			// The description is taken from buttonTexts at the same position, or left blank when
			// the index is past the end of the texts.
			if (selectedIndex < buttonTexts.length)
				defaultText.setText(buttonTexts[selectedIndex]);
			else
				defaultText.setText("");
		}
	};

	private void onResetClick(View view) {
		showConfirmDialog(444);
	}

	private void onSideClick(View view) {
		int i = selectedIndex;
		// Does nothing while no button is selected. A button may sit on only one bar, so if its id
		// is already in either bar a toast is shown and nothing changes; for example, an id
		// already on the left stays there when the right button is tapped.
		if (i <= -1) {
			return;
		}
		int[] leftButtons = app.settings.leftButtons;
		int[] buttonIds = DashboardSettings.buttonIds;
		if ((containsValue(leftButtons, buttonIds[i])) || (containsValue(app.settings.rightButtons, buttonIds[i])))
		{
			showToastResIdAsync(R.string.yasta);
			return;
		}
		if (((Integer)view.getTag()).intValue() == 2) {
			app.settings.leftButtons = appendButton(app.settings.leftButtons);
		} else if (((Integer)view.getTag()).intValue() == 3) {
			app.settings.rightButtons = appendButton(app.settings.rightButtons);
		}
		modified = true;
		refreshButtons();
	}

	public final boolean containsValue(int[] values, int value) {
		for (int i : values) {
			if (i == value)
				return true;
		}
		return false;
	}

	/**
	 * Returns a new array one longer with the selected button's id last, leaving the input
	 * untouched; for example, {7, 9} becomes {7, 9, id}.
	 */
	public final int[] appendButton(int[] bar) {
		int[] newBar = new int[bar.length + 1];
		System.arraycopy(bar, 0, newBar, 0, bar.length);
		newBar[bar.length] = DashboardSettings.buttonIds[selectedIndex];
		return newBar;
	}

	public final void refreshButtons() {
		DashboardSettings.populateSideBars(this, rightLayout, leftLayout, false, assignListener, null);
	}

	public final int selectButtonById(int id) {
		selectedIndex = -1;
		int childCount = buttonsContainer.getChildCount();
		for (int index = 0; index < childCount; index++) {
			// Grid children are CardViews wrapping the clickable view, so the tapped id is
			// compared with each card's first child, and the card's position becomes the index.
			if (id == ((CardView)buttonsContainer.getChildAt(index)).getChildAt(0).getId()) {
				selectedIndex = index;
				break;
			}
		}
		return selectedIndex;
	}

	/**
	 * Type 0 asks to save, where OK saves and cancel discards. Type 444 asks to reset both bars,
	 * and any other value shows nothing.
	 */
	public final void showConfirmDialog(int type) {
		ConfirmDialog confirmDialog;
		if (type == 0) {
			confirmDialog = ConfirmDialog.newInstance(null, getString(R.string.save_bar), true, true);
			confirmDialog.setOkListener(this::saveAndExit);
			confirmDialog.setOnCancel(this::discardAndExit);
			confirmDialog.show(this.getSupportFragmentManager().beginTransaction(), "", true);
		} else if (type == 444) {
			confirmDialog = ConfirmDialog.newInstance(null, getString(R.string.reset_buttons), true, true);
			confirmDialog.setOkListener(this::resetButtons);
			confirmDialog.show(this.getSupportFragmentManager().beginTransaction(), "", true);
		}
	}

	private void saveAndExit() {
		savePreferences(app.settings.currentProfile);
		finish();
	}

	private void discardAndExit() {
		app.settings.leftButtons = initialLeftButtons;
		app.settings.rightButtons = initialRightButtons;
		finish();
	}

	private void resetButtons() {
		// Empties both bars without closing; this counts as a change, so leaving asks whether to
		// save.
		app.settings.leftButtons = new int[0];
		app.settings.rightButtons = new int[0];
		refreshButtons();
		modified = true;
	}

	public final void removeButtonFromSides(int button) {
		app.settings.leftButtons = removeValue(app.settings.leftButtons, button);
		app.settings.rightButtons = removeValue(app.settings.rightButtons, button);
	}

	public final int[] removeValue(int[] bar, int value) {
		// unchanged when the value is not present
		if (!containsValue(bar, value))
			return bar;
		// The result is sized one shorter, which matches because onSideClick lets an id appear at
		// most once in a bar.
		int[] newBar = new int[bar.length - 1];
		int index = 0;
		for (int b : bar ) {
			if (b != value)
				newBar[index++] = b;
		}
		return newBar;
	}

	/**
	 * Stores positions in buttonIds rather than ids, so a bar holding buttonIds[3] then
	 * buttonIds[0] is saved as "3,0". Ids not found in buttonIds are skipped, and an empty bar is
	 * saved as an empty string.
	 */
	public final void savePreferences(String profile) {
		Aplicacion aplicacion = Aplicacion.instance;
		final SharedPreferences.Editor prefs = PreferenceProfiles.getProfileEditor(profile);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < aplicacion.settings.leftButtons.length; i++) {
			for (int j = 0; j < DashboardSettings.buttonIds.length; j++) {
				if (DashboardSettings.buttonIds[j] == aplicacion.settings.leftButtons[i])
					sb.append(j).append(',');
			}
		}
		// Drops the trailing comma left by the last append.
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		prefs.putString("botonesIzquierda", sb.toString());
		// The builder is cleared and reused for the right bar.
		sb.setLength(0);
		for (int i = 0; i < aplicacion.settings.rightButtons.length; i++) {
			for (int j = 0; j < DashboardSettings.buttonIds.length; j++) {
				if (DashboardSettings.buttonIds[j] == aplicacion.settings.rightButtons[i])
					sb.append(j).append(',');
			}
		}
		if (sb.length() > 0)
			sb.deleteCharAt(sb.length() - 1);
		prefs.putString("botonesDerecha", sb.toString());
		// apply() writes the edits asynchronously and doesn't block the finish that follows in
		// saveAndExit.
		prefs.apply();
	}
}
