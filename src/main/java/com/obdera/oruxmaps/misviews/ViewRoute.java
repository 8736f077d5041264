/*
 * A scrolling panel inflated from route_starter with option radios and alarm and voice check
 * boxes. The route, waypoint and straight radios are kept exclusive by their listeners. Each
 * listener, when its radio turns on, unchecks the other two and enables, disables or clears the
 * boxes that apply. Initial alarm states come from the current profile preferences, and isWpt and
 * isRoute hide options that do not apply. The getters read live widget state for the caller.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.ScrollView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;

import unnamed.PreferenceProfiles;

public class ViewRoute extends ScrollView {
	public CheckBox voiceBox, routeAlarmBox, wptVoiceBox, wptAlarmBox;
	public RadioButton gpsOffRadio, recordRadio, noChangeRadio, noneRadio, routeRadio, wptRadio, straightRadio;

	public ViewRoute(Context context, boolean isWpt, boolean isRoute) {
		super(context);
		setup(context, isWpt, isRoute);
	}

	public ViewRoute(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context, true, true);
	}

	public ViewRoute(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context, true, true);
	}

	public final void setup(final Context context, boolean isWpt, boolean isRoute) {
		View.inflate(context, R.layout.route_starter, this);

		voiceBox = (CheckBox) findViewById(R.id.checkBox1);
		routeAlarmBox = (CheckBox) findViewById(R.id.checkBox2);
		wptVoiceBox = (CheckBox) findViewById(R.id.checkBox3);
		wptAlarmBox = (CheckBox) findViewById(R.id.checkBox5);
		// The waypoint alarm starts disabled and is enabled only by choosing the waypoint radio.
		wptAlarmBox.setEnabled(false);

		SharedPreferences preferences = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
		// Both alarms default to true when the profile has no stored value.
		boolean alarmwpt = preferences.getBoolean("alarm_wptnav", true);
		boolean alarmruta = preferences.getBoolean("alarm_ruta", true);
		wptAlarmBox.setChecked(alarmwpt);
		routeAlarmBox.setChecked(alarmruta);
		// The waypoint voice box copies the waypoint alarm state, i.e. alarm_wptnav, and not a
		// preference of its own.
		wptVoiceBox.setChecked(wptAlarmBox.isChecked());

		gpsOffRadio = (RadioButton) findViewById(R.id.radio2);
		noneRadio = (RadioButton) findViewById(R.id.radio0);
		recordRadio = (RadioButton) findViewById(R.id.radio3);
		noChangeRadio = (RadioButton) findViewById(R.id.radio1);
		straightRadio = (RadioButton) findViewById(R.id.radioButton3);
		routeRadio = (RadioButton) findViewById(R.id.radioButton1);
		wptRadio = (RadioButton) findViewById(R.id.radioButton2);

		// Hidden widgets still hold state, so their getters can return true; for example,
		// wptVoiceBox stays checked from alarm_wptnav while hidden.
		if (!isRoute) {
			routeRadio.setVisibility(GONE);
			voiceBox.setVisibility(GONE);
			routeAlarmBox.setVisibility(GONE);
			wptVoiceBox.setVisibility(GONE);
		}
		if (!isWpt) {
			wptRadio.setVisibility(GONE);
			wptAlarmBox.setVisibility(GONE);
		}
		// Each listener acts only when its radio becomes checked, so the unchecks it causes fire
		// the other listeners with false, which do nothing.
		routeRadio.setOnCheckedChangeListener(this::onRouteChecked);

		wptRadio.setOnCheckedChangeListener(this::onWptChecked);

		straightRadio.setOnCheckedChangeListener(this::onStraightChecked);
	}

	/**
	 * Enables route voice, route alarm and waypoint voice without changing their checks, then
	 * disables and clears the waypoint alarm.
	 */
	private void onRouteChecked(CompoundButton compoundButton, boolean isChecked) {
		if (isChecked) {
			voiceBox.setEnabled(true);
			routeAlarmBox.setEnabled(true);
			wptVoiceBox.setEnabled(true);
			wptAlarmBox.setEnabled(false);
			wptRadio.setChecked(false);
			wptAlarmBox.setChecked(false);
			straightRadio.setChecked(false);
		}
	}

	/**
	 * Only the waypoint alarm is enabled, and its check is left as loaded; the three route-related
	 * boxes are cleared and disabled.
	 */
	private void onWptChecked(CompoundButton compoundButton, boolean isChecked) {
		if (isChecked) {
			voiceBox.setEnabled(false);
			routeAlarmBox.setEnabled(false);
			wptVoiceBox.setEnabled(false);
			wptAlarmBox.setEnabled(true);
			routeRadio.setChecked(false);
			voiceBox.setChecked(false);
			routeAlarmBox.setChecked(false);
			wptVoiceBox.setChecked(false);
			straightRadio.setChecked(false);
		}
	}

	/**
	 * Every box ends up disabled and cleared, so all the box getters return false in straight
	 * mode.
	 */
	private void onStraightChecked(CompoundButton compoundButton, boolean isChecked) {
		if (isChecked) {
			voiceBox.setEnabled(false);
			routeAlarmBox.setEnabled(false);
			wptVoiceBox.setEnabled(false);
			routeRadio.setChecked(false);
			voiceBox.setChecked(false);
			routeAlarmBox.setChecked(false);
			wptVoiceBox.setChecked(false);

			wptAlarmBox.setEnabled(false);
			wptRadio.setChecked(false);
			wptAlarmBox.setChecked(false);
		}
	}


	/**
	 * Each getter reads the widget's current checked state when called.
	 */
	public boolean isRouteRadio() {
		return routeRadio.isChecked();
	}

	public boolean isVoice() {
		return voiceBox.isChecked();
	}

	public boolean isRouteAlarm() {
		return routeAlarmBox.isChecked();
	}

	public boolean isWptVoice() {
		return wptVoiceBox.isChecked();
	}

	public boolean isWptAlarm() {
		return wptAlarmBox.isChecked();
	}

	public boolean isNoneRadio() {
		return noneRadio.isChecked();
	}

	public boolean isNoChangeRadio() {
		return noChangeRadio.isChecked();
	}

	public boolean isGpsOffRadio() {
		return gpsOffRadio.isChecked();
	}

	public boolean isRecordRadio() {
		return recordRadio.isChecked();
	}

	public boolean isWptRadio() {
		return wptRadio.isChecked();
	}
}
