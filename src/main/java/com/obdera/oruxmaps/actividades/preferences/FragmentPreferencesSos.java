/*
 * Builds the SOS settings screen with a test action and two input validators. The test click reads
 * the stored phone list from the current profile, then asks for SMS-sending and phone-state
 * permissions, and only when both succeed opens ActivityDialog with a "dialogo" extra. Both
 * validators reject a bad edit by returning false, which keeps the old stored value, and show an
 * error toast.
 */
package com.obdera.oruxmaps.actividades.preferences;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.R;
import com.obdera.oruxmaps.actividades.ActivityDialog;
import com.obdera.oruxmaps.misviews.MyEditTextPreference;

import unnamed.PermissionHelper;
import unnamed.PreferenceFragmentBase;
import unnamed.PreferenceProfiles;

public class FragmentPreferencesSos extends PreferenceFragmentBase {

    //////////////////////////////////////////////////
    //// sos+sms
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_sos);
        bindSosPreferences();
    }
    //------------------------------------------------------------------

    private boolean onSosCheckClick(Preference preference) {
        // A blank phone list, even one made only of spaces, shows err_sos and stops. If the
        // SEND_SMS request returns false, || skips the READ_PHONE_STATE request, and a false
        // result from either shows err_permission2. Every branch returns true, so the click counts
        // as handled.
        SharedPreferences prefs = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile);
        String allids = prefs.getString("sos_phones", "");
        if (allids.trim().length() == 0)
            Aplicacion.instance.showResourceMessage(R.string.err_sos, Toast.LENGTH_LONG);
        else if (!PermissionHelper.requestPermission(getActivity(), true, Manifest.permission.SEND_SMS, R.string.perm_sms1, 16) || !PermissionHelper.requestPermission(getActivity(), true, Manifest.permission.READ_PHONE_STATE, R.string.perm_sms2, 15)) {
            Aplicacion.instance.showResourceMessage(R.string.err_permission2, Toast.LENGTH_LONG);
        } else {
            Intent di = new Intent(getActivity(), ActivityDialog.class);
            di.putExtra("dialogo", 2);
            startActivity(di);
        }
        return true;
    }


    //------------------------------------------------------------------
    public static boolean validateSosPhones(Preference preference, Object newValue) {
        // An empty string is accepted, which clears the list. Otherwise the text is split on
        // commas, each part is trimmed, one leading plus is dropped, and the rest must parse as a
        // long. For example, "+34600,123" passes, but "+34 600" fails on the inner space and
        // "1,,2" fails on the empty middle part.
        String phones = (String) newValue;
        if (phones.length() == 0)
            return true;
        String[] tels = phones.split(",");
        for (String t : tels) {
            t = t.trim();
            if (t.startsWith("+")) t = t.substring(1);
            try {
                Long.parseLong(t);
            } catch (Exception ignored) {
                Aplicacion.instance.showResourceMessage(R.string.err_telf, Toast.LENGTH_LONG);
                return false;
            }
        }
        return true;
    }

    //------------------------------------------------------------------
    public static boolean validateSosMessage(Preference preference, Object newValue) {
        String message = (String) newValue;
        // Messages longer than 75 characters are rejected; exactly 75 is accepted.
        int count = message.length();
        if (count > 75) {
            Aplicacion.instance.showResourceMessage(R.string.err_sos_msg, Toast.LENGTH_LONG);
            return false;
        } else
            return true;
    }

    //------------------------------------------------------------------
    public final void bindSosPreferences() {

        // to verify sos
        getPreferenceScreen().findPreference("check_sos").setOnPreferenceClickListener(this::onSosCheckClick);

        // check phones format
        findPreference("sos_phones").setOnPreferenceChangeListener((preference, newValue) -> validateSosPhones(preference, newValue));

        // Only sos_msgs is optional in the XML; check_sos and sos_phones are used without a null
        // check.
        MyEditTextPreference sos_msgs = (MyEditTextPreference) findPreference("sos_msgs");
        if (sos_msgs != null)
            sos_msgs.setOnPreferenceChangeListener((preference, newValue) -> validateSosMessage(preference, newValue));
    }

}
