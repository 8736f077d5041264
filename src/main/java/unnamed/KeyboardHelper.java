/*
 * Hides the soft keyboard for the window identified by the token, and does nothing when the input
 * method service is unavailable.
 */
package unnamed;

import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

public class KeyboardHelper {
    public static void hideKeyboard(Context context, IBinder windowToken){
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(inputManager!= null)
            inputManager.hideSoftInputFromWindow(windowToken, 0);
    }
}
