package unnamed;

import android.content.Context;
import android.telephony.SmsManager;
import android.util.Log;

import com.obdera.oruxmaps.Aplicacion;

/** Sends an SOS notice by SMS to each phone of the profile's "sos_phones" (comma separated). */
public final class SosNotifier {

    private SosNotifier() {
    }

    /** Sends the message to every configured phone; tag names the notice in the log. */
    public static void send(String message, String tag, Context context) {
        String phones = PreferenceProfiles.getProfilePrefs(Aplicacion.instance.settings.currentProfile).getString("sos_phones", "");
        SmsManager sms = SmsManager.getDefault();
        for (String phone : phones.split(",")) {
            phone = phone.trim();
            if (phone.length() > 0) {
                sms.sendMultipartTextMessage(phone, null, sms.divideMessage(message), null, null);
            }
        }
        Log.i("SOS", tag + " sent");
    }
}
