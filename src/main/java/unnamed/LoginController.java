package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.obdera.oruxmaps.Aplicacion;

import java.util.Locale;

/**
 * Signs the stored user in at start-up when the profile has a user and password but no user id
 * yet: a successful reply stores the profile again with the id the server gives. A failed or
 * unreadable reply changes nothing.
 */
public class LoginController {

    private MultitrackingClient client;

    public void startLogin() {
        final MultitrackUser user = Aplicacion.instance.profile;
        client = new MultitrackingClient(new Handler(Looper.getMainLooper(), msg -> onResponse(user, msg)));
        client.login(user.user, user.password, Locale.getDefault().getLanguage());
    }

    private boolean onResponse(MultitrackUser user, Message msg) {
        LoginResponseParser.ParsedLoginResponse parsed;
        try {
            parsed = new LoginResponseParser().parse(msg.getData().getString("RESPONSE"));
        } catch (Exception e) {
            parsed = null;
        }
        if (parsed == null || parsed.errorCode > 0 || parsed.profile == null) {
            client.cancel();
            return true;
        }
        Aplicacion.instance.setProfile(new MultitrackUser(parsed.profile.userId, user.user, user.password,
                user.nick, user.url, user.birthDate, user.male, user.weight, user.height, true,
                user.registrationDate));
        return true;
    }
}
