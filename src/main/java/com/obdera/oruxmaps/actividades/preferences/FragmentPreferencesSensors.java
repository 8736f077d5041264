/*
 * Builds the sensors settings screen from an XML resource and attaches listeners to its entries.
 * Most device and feature entries show a donation dialog when tapped instead of acting, and the
 * three feature checkboxes are unchecked again. onCreate loads the XML before binding listeners,
 * because every lookup reads the inflated screen. Device addresses come back through
 * onActivityResult, where the request code picks the preference key and summary text that
 * saveMacAddress stores and shows; updateSummaries builds the same styled summary from stored
 * values when the screen is set up. Aplicacion.instance.settings supplies the current profile, the
 * unit label and the tire factor shared by the pressure-alarm field.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.Html;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.misviews.DoubleEditTextPreference;

import java.util.Locale;

import unnamed.AltitudeProvider;
import unnamed.BuildFlags;
import unnamed.DonateDialog;
import unnamed.PreferenceFragmentBase;
import unnamed.PreferenceProfiles;
import unnamed.Toast2;

public class FragmentPreferencesSensors extends PreferenceFragmentBase {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_sensors);

        // Binding has to follow addPreferencesFromResource, since every findPreference call needs
        // the inflated hierarchy and would otherwise return null.
        bindPreferenceListeners();
    }

    //------------------------------------------------------------------
    @Override
    @SuppressLint("NewApi")
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results that carry extras are handled, so a cancelled picker leaves
        // every stored address as it was. The "device_address" extra is read once for all codes,
        // though the ANT branch ignores it.
        if (resultCode == Activity.RESULT_OK && null != data.getExtras()) {
            String macAddress = data.getExtras().getString("device_address");
            // Each request code selects one preference key plus the summary prefix shown under it.
            // A code not listed here falls through and has no effect.
            switch (requestCode) {
                case 9119:
                    saveMacAddress(macAddress, "externalGps", R.string.pref_app_extgps_sum);
                    break;
                case 909:
                    saveMacAddress(macAddress, "externalAis", R.string.pref_app_extais_sum);
                    break;
                case 666:
                    // This branch saves no address. It refreshes the ANT id text fields from the
                    // current profile's stored values.
                    loadAntDeviceIds();
                    break;
                case 777:
                    // The LE heart monitor and the classic heart monitor return under separate
                    // codes and keys, so each keeps its own address while sharing one summary
                    // prefix.
                    saveMacAddress(macAddress, "heartMonitorLE", R.string.pref_hb_mac_sum);
                    break;
                case 91919:
                    saveMacAddress(macAddress, "heartMonitor", R.string.pref_hb_mac_sum);
                    break;
                // All the remaining LE sensors, including the four TPMS slots, reuse
                // pref_cscle_mac_sum as their summary prefix.
                case 7667:
                    saveMacAddress(macAddress, "barteLE", R.string.pref_barole_mac_sum);
                    break;
                case 7777:
                    saveMacAddress(macAddress, "cscLE", R.string.pref_cscle_mac_sum);
                    break;
                case 7997:
                    saveMacAddress(macAddress, "cycleLE", R.string.pref_cscle_mac_sum);
                    break;
                case 2221:
                    saveMacAddress(macAddress, "tpms1LE", R.string.pref_cscle_mac_sum);
                    break;
                case 2222:
                    saveMacAddress(macAddress, "tpms2LE", R.string.pref_cscle_mac_sum);
                    break;
                case 2223:
                    saveMacAddress(macAddress, "tpms3LE", R.string.pref_cscle_mac_sum);
                    break;
                case 2224:
                    saveMacAddress(macAddress, "tpms4LE", R.string.pref_cscle_mac_sum);
                    break;
                case 7007:
                    saveMacAddress(macAddress, "tempeLE", R.string.pref_cscle_mac_sum);
                    break;
            }
        }
    }

    //----------------------------------------------------------------------
    public static boolean onBarometerChanged(CheckBoxPreference barometer_test, Preference preference, Object newValue) {
        // Barometer and DEM altitude are exclusive. Enabling this option clears the DEM checkbox,
        // while disabling it leaves the other option alone. Returning true lets the new value be
        // persisted.
        if (((Boolean) newValue).booleanValue()) {
            barometer_test.setChecked(false);
        }
        return true;
    }

    //----------------------------------------------------------------------
    public static boolean onFromDemChanged(CheckBoxPreference dem_test, Preference preference, Object newValue) {
        // Mirror of onBarometerChanged: enabling DEM altitude clears the barometer checkbox.
        if (((Boolean) newValue).booleanValue()) {
            dem_test.setChecked(false);
        }
        return true;
    }

    //----------------------------------------------------------------------
    public static boolean onPressAlarmChanged(Preference alarm, Object newValue) {
        // The typed value is in display units, and dividing by tireFactor converts it to the
        // stored unit. For example, input 30 with a factor of 14.5 stores about 2.07. Unparsable
        // text leaves dparsed at 0, so the alarm is then saved as 0.
        double dparsed = 0;
        try {
            dparsed = Double.parseDouble(newValue.toString()) / Aplicacion.instance.settings.tireFactor;
        } catch (NumberFormatException ignored) {
        }
        // The converted value goes both to the in-memory settings and to the profile prefs under
        // "press_alarm0", which is a different key from the edited field. Returning true also lets
        // the field keep the text as typed.
        Aplicacion.instance.settings.pressureAlarm = dparsed;
        PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile).edit().putFloat("press_alarm0", (float) dparsed).apply();
        return true;
    }

    //------------------------------------------------------------------
    private boolean onVarioClick(Preference preference) {
        // The checkbox has already toggled by the time this click listener runs, so unchecking it
        // keeps the feature off. Returning false reports the click as not handled.
        showDonateDialog();
        ((CheckBoxPreference) preference).setChecked(false);
        return false;
    }

    //------------------------------------------------------------------
    private boolean onAisClick(Preference preference) {
        // Same handling as onVarioClick, applied to the AIS switch.
        showDonateDialog();
        ((CheckBoxPreference) preference).setChecked(false);
        return false;
    }

    //------------------------------------------------------------------
    private boolean onAprsClick(Preference preference) {
        // Same handling as onVarioClick, applied to the APRS switch.
        showDonateDialog();
        ((CheckBoxPreference) preference).setChecked(false);
        return false;
    }

    //------------------------------------------------------------------
    public final void showDonateDialog() {
        // restartPreferencesActivity is passed to DonateDialog as its callback, so whenever the
        // dialog invokes it the settings activity is recreated with fresh screens.
        DonateDialog.show(getActivity(), this::restartPreferencesActivity, false, getString(R.string.only_donate2));
    }
    //------------------------------------------------------------------
    private boolean onHeartMonitorClick(Preference preference) {
        // This handler and every device-entry handler below it do nothing but show the donation
        // dialog. Returning false leaves the click unreported as handled, so the framework
        // continues its normal handling.
        showDonateDialog();
        return false;
    }
    //------------------------------------------------------------------
    private boolean onAprsIconClick(Preference preference) {
        showDonateDialog();
        return false;
    }
    //---------------------------------------------------------------------
    private boolean onCscLeClick(Preference preference) {
        showDonateDialog();
        return false;
    }
    //---------------------------------------------------------------------
    private boolean onBarteLeClick(Preference preference) {
        showDonateDialog();
        return false;
    }
    //---------------------------------------------------------------------
    private boolean onCycleLeClick(Preference preference) {
        showDonateDialog();
        return false;
    }
    //---------------------------------------------------------------------
    private boolean onTempeLeClick(Preference preference) {
        showDonateDialog();
        return false;
    }
    //---------------------------------------------------------------------
    private boolean onAntConfClick(Preference preference) {
        showDonateDialog();
        return false;
    }
    //---------------------------------------------------------------------
    private boolean onHeartMonitorLeClick(Preference preference) {
        showDonateDialog();
        return false;
    }
    //-----------------------------------------------------------------------------------
    private boolean onExternalGpsClick(Preference arg0) {
        showDonateDialog();
        return false;
    }
    //-----------------------------------------------------------------------------------
    private boolean onExternalAisClick(Preference arg0) {
        showDonateDialog();
        return false;
    }
    //----------------------------------------------------------------------------------
    private boolean onAntSearchClick(Preference arg0) {
        showDonateDialog();
        return false;
    }
    //---------------------------------------------------------------------
    private boolean onTpms1Click(Preference preference) {
        showDonateDialog();
        return false;
    }
    //---------------------------------------------------------------------
    private boolean onTpms2Click(Preference preference) {
        showDonateDialog();
        return false;
    }
    //---------------------------------------------------------------------
    private boolean onTpms3Click(Preference preference) {
        showDonateDialog();
        return false;
    }
    //---------------------------------------------------------------------
    private boolean onTpms4Click(Preference preference) {
        showDonateDialog();
        return false;
    }

    //---------------------------------------------------------------------
    private void restartPreferencesActivity() {
        // Finishing first and then launching a new ActivityPreferencesXML2 replaces the settings
        // activity, so every preference is rebuilt from stored values.
        getActivity().finish();
        Intent intent = new Intent(getActivity(), ActivityPreferencesXML2.class);
        getActivity().startActivity(intent);
    }
    //------------------------------------------------------------------
    public final void bindPreferenceListeners() {
        // Most entries here are null-checked because the XML may omit them. externalGps,
        // gps_barometer, gps_fromdem, vario_on, ais_on and aprs_on are used without a check, so
        // the XML must define them.
        PreferenceScreen hearthrateBT = (PreferenceScreen) getPreferenceScreen().findPreference("heartMonitor");
        if (hearthrateBT != null)
            hearthrateBT.setOnPreferenceClickListener(this::onHeartMonitorClick);


        PreferenceScreen hb_aprsicon = (PreferenceScreen) getPreferenceScreen().findPreference("aprs_icon");
        if (hb_aprsicon != null)
            hb_aprsicon.setOnPreferenceClickListener(this::onAprsIconClick);

        // LE entries are enabled only on API 18 (JELLY_BEAN_MR2) or later and only when the
        // package manager reports the BLE feature. The version test comes first, so the feature
        // query runs only on those versions.
        boolean hasle = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));

        PreferenceScreen heartMonitorLE = (PreferenceScreen) getPreferenceScreen().findPreference("heartMonitorLE");
        if (heartMonitorLE != null) {
            // hrle_on is looked up only when heartMonitorLE exists, and it is expected to be
            // present alongside it.
            Preference hrle_on = findPreference("hrle_on");
            hrle_on.setEnabled(hasle);
            heartMonitorLE.setEnabled(hasle);
            heartMonitorLE.setOnPreferenceClickListener(this::onHeartMonitorLeClick);
        }

        PreferenceScreen externalGps = (PreferenceScreen) getPreferenceScreen().findPreference("externalGps");
        externalGps.setOnPreferenceClickListener(this::onExternalGpsClick);

        PreferenceScreen externalAis = (PreferenceScreen) getPreferenceScreen().findPreference("externalAis");
        if (externalAis != null)
            externalAis.setOnPreferenceClickListener(this::onExternalAisClick);

        PreferenceScreen ant_search = (PreferenceScreen) getPreferenceScreen().findPreference("ant_search");
        if (ant_search != null)
            ant_search.setOnPreferenceClickListener(this::onAntSearchClick);

        PreferenceScreen tpms1 = (PreferenceScreen) getPreferenceScreen().findPreference("tpms1LE");
        if (tpms1 != null) {
            tpms1.setEnabled(hasle);
            tpms1.setOnPreferenceClickListener(this::onTpms1Click);
        }

        PreferenceScreen tpms2 = (PreferenceScreen) getPreferenceScreen().findPreference("tpms2LE");
        if (tpms2 != null) {
            tpms2.setEnabled(hasle);
            tpms2.setOnPreferenceClickListener(this::onTpms2Click);
        }

        PreferenceScreen tpms3 = (PreferenceScreen) getPreferenceScreen().findPreference("tpms3LE");
        if (tpms3 != null) {
            tpms3.setEnabled(hasle);
            tpms3.setOnPreferenceClickListener(this::onTpms3Click);
        }

        PreferenceScreen tpms4 = (PreferenceScreen) getPreferenceScreen().findPreference("tpms4LE");
        if (tpms4 != null) {
            tpms4.setEnabled(hasle);
            tpms4.setOnPreferenceClickListener(this::onTpms4Click);
        }

        PreferenceScreen cscLE = (PreferenceScreen) getPreferenceScreen().findPreference("cscLE");
        if (cscLE != null) {
            cscLE.setEnabled(hasle);
            cscLE.setOnPreferenceClickListener(this::onCscLeClick);
        }

        PreferenceScreen barteLE = (PreferenceScreen) getPreferenceScreen().findPreference("barteLE");
        if (barteLE != null) {
            barteLE.setEnabled(hasle);
            barteLE.setOnPreferenceClickListener(this::onBarteLeClick);
        }

        PreferenceScreen cycleLE = (PreferenceScreen) getPreferenceScreen().findPreference("cycleLE");
        if (cycleLE != null) {
            cycleLE.setEnabled(hasle);
            cycleLE.setOnPreferenceClickListener(this::onCycleLeClick);
        }

        PreferenceScreen tempeLE = (PreferenceScreen) getPreferenceScreen().findPreference("tempeLE");
        if (tempeLE != null) {
            tempeLE.setEnabled(hasle);
            tempeLE.setOnPreferenceClickListener(this::onTempeLeClick);
        }

        // Each altitude checkbox receives the other as an argument, so each change listener can
        // clear its counterpart.
        final CheckBoxPreference barometer_test = (CheckBoxPreference) findPreference("gps_barometer");
        final CheckBoxPreference dem_test = (CheckBoxPreference) findPreference("gps_fromdem");
        barometer_test.setOnPreferenceChangeListener((preference, newValue) -> onBarometerChanged(dem_test, preference, newValue));
        dem_test.setOnPreferenceChangeListener((preference, newValue) -> onFromDemChanged(barometer_test, preference, newValue));
        // Without AltitudeProvider support the barometer option is greyed out. The whole vario
        // screen is disabled only when, in addition, none of the five build flags is set.
        if (!AltitudeProvider.isSupported()) {
            getPreferenceScreen().findPreference("gps_barometer").setEnabled(false);
            if (!BuildFlags.hasVario && !BuildFlags.hasAltimeter && !BuildFlags.hasBarometer && !BuildFlags.hasGps && !BuildFlags.hasSensorBoard) {
                getPreferenceScreen().findPreference("vario_screen").setEnabled(false);
            }
        }

        DoubleEditTextPreference press_alarm2 = (DoubleEditTextPreference) getPreferenceScreen().findPreference("press_alarm2");
        if (press_alarm2 != null) {
            // The title has distanceUnitLabel appended, and the field is filled from the stored
            // alarm multiplied back by tireFactor.
            press_alarm2.setTitle(press_alarm2.getTitle() + ", " + Aplicacion.instance.settings.distanceUnitLabel);
            double dactual = Aplicacion.instance.settings.pressureAlarm * Aplicacion.instance.settings.tireFactor;
            // Locale.US always gives a dot separator, which Double.parseDouble in
            // onPressAlarmChanged can read back. For example, 2.0 × 14.5 is shown as "29.00".
            press_alarm2.setText(String.format(Locale.US, "%.2f", dactual));
            press_alarm2.setOnPreferenceChangeListener((p, n) -> onPressAlarmChanged(p, n));
        }


        PreferenceScreen ant_conf = (PreferenceScreen) getPreferenceScreen().findPreference("pref_ant_conf");
        if (ant_conf != null)
            ant_conf.setOnPreferenceClickListener(this::onAntConfClick);

        // These three switches are the ones whose click handlers undo the toggle after showing the
        // dialog.
        CheckBoxPreference vario_on = (CheckBoxPreference) findPreference("vario_on");
        vario_on.setOnPreferenceClickListener(this::onVarioClick);

        CheckBoxPreference ais_on = (CheckBoxPreference) findPreference("ais_on");
        ais_on.setOnPreferenceClickListener(this::onAisClick);

        CheckBoxPreference aprs_on = (CheckBoxPreference) findPreference("aprs_on");
        aprs_on.setOnPreferenceClickListener(this::onAprsClick);

        // Summaries are refreshed last, once every listener is in place, so each entry opens
        // showing its stored address.
        updateSummaries();
    }

    //------------------------------------------------------------------
    public final void loadAntDeviceIds() {
        // Each ANT id is read from the current profile's prefs and written into its text field.
        // Keys missing from the prefs leave the field empty.
        SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        loadTextPreference(prefs, "ant_bikid");
        loadTextPreference(prefs, "ant_bik2id");
        loadTextPreference(prefs, "ant_bik3id");
        loadTextPreference(prefs, "ant_bikpowerid");
        loadTextPreference(prefs, "ant_hrmid");
        loadTextPreference(prefs, "ant_sdmid");
        loadTextPreference(prefs, "ant_tempid");
    }

    //----------------------------------------------------------
    public final void saveMacAddress(String macAddress, String preferenceKey, int summaryResId) {
        // Accepts exactly 17 characters, the length of six two-digit hex pairs joined by five
        // colons (6×2+5=17). An empty string is also accepted and stores an empty address. Null or
        // any other length only shows the wrong_mac toast.
        if (macAddress != null && (macAddress.length() == 17 || macAddress.length() == 0)) {
            // The entry is cast without a null check, so the key must exist in the XML. The
            // address is written to that entry's own SharedPreferences under its key.
            Preference preference = (PreferenceScreen) getPreferenceScreen().findPreference(preferenceKey);
            preference.getSharedPreferences().edit().putString(preference.getKey(), macAddress).apply();
            // The summary uses the same styled format as updateSummary: the resource text, then
            // the act label and the address in bold coloured text, rendered by Html.fromHtml.
            String summary = getString(summaryResId) + "&nbsp;<font color=\"#bedf06\"><b>" + getString(R.string.act) + " " + macAddress + "</b></font>";
            preference.setSummary(Html.fromHtml(summary));
        } else {
            Toast2.makeText(getActivity(), R.string.wrong_mac, Toast.LENGTH_LONG).show();
        }
    }

    //-------------------------------------------------------------------
    public final void updateSummaries() {
        PreferenceScreen preferenceScreen = getPreferenceScreen();

        // Each call pairs an entry with its own key. The heart monitors use the ..._sum2 texts
        // here, while saveMacAddress uses pref_hb_mac_sum.
        updateSummary(preferenceScreen.findPreference("externalGps"), "externalGps", R.string.pref_app_extgps_sum);
        updateSummary(preferenceScreen.findPreference("externalAis"), "externalAis", R.string.pref_app_extais_sum);
        updateSummary(preferenceScreen.findPreference("heartMonitor"), "heartMonitor", R.string.pref_hb_mac_sum2);
        updateSummary(preferenceScreen.findPreference("heartMonitorLE"), "heartMonitorLE", R.string.pref_hble_mac_sum2);
        updateSummary(preferenceScreen.findPreference("cscLE"), "cscLE", R.string.pref_cscle_mac_sum);
        updateSummary(preferenceScreen.findPreference("tpms1LE"), "tpms1LE", R.string.pref_cscle_mac_sum);
        updateSummary(preferenceScreen.findPreference("tpms2LE"), "tpms2LE", R.string.pref_cscle_mac_sum);
        updateSummary(preferenceScreen.findPreference("tpms3LE"), "tpms3LE", R.string.pref_cscle_mac_sum);
        updateSummary(preferenceScreen.findPreference("tpms4LE"), "tpms4LE", R.string.pref_cscle_mac_sum);
        updateSummary(preferenceScreen.findPreference("tempeLE"), "tempeLE", R.string.pref_cscle_mac_sum);
        updateSummary(preferenceScreen.findPreference("barteLE"), "barteLE", R.string.pref_barole_mac_sum);
        updateSummary(preferenceScreen.findPreference("aprs_icon"), "aprs_icon", R.string.pref_aprs_icon_sum);

    }

    //-------------------------------------------------------------------
    public final void updateSummary(Preference preference, String key, int sumId) {
        if (preference != null) {
            // Entries absent from the XML are skipped. A key with no stored value yields the label
            // followed by nothing. The value is read from the screen's SharedPreferences.
            String summary = getString(sumId) + "&nbsp;<font color=\"#bedf06\"><b>" + getString(R.string.act) + " " + getPreferenceScreen().getSharedPreferences().getString(key, "") + "</b></font>";
            preference.setSummary(Html.fromHtml(summary));
        }
    }

    //--------------------------------------------------------------------
    public final void loadTextPreference(SharedPreferences prefs, String key) {
        String defaultValue = "";
        // An unset key fills the field with an empty string, and fields absent from the XML are
        // skipped.
        String text = prefs.getString(key, defaultValue);
        DoubleEditTextPreference preference = (DoubleEditTextPreference) findPreference(key);
        if (preference != null) {
            preference.setText(text);
        }
    }

}
