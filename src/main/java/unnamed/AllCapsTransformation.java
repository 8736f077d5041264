/*
 * Shows a view's text in upper case while leaving the stored text untouched. The locale is read
 * once from the context's configuration at construction, getTransformation upper-cases with it on
 * every call, and focus changes are ignored.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.text.method.TransformationMethod;
import android.view.View;

import java.util.Locale;

public class AllCapsTransformation implements TransformationMethod {

   public Locale locale;

   public AllCapsTransformation(Context context) {
      locale = context.getResources().getConfiguration().locale;
   }

   @Override
   public CharSequence getTransformation(CharSequence source, 
                                         View view) {
      // A null source stays null. Upper-casing follows the captured locale's rules, so the same
      // text can come out differently under different locales.
      return source != null 
              ? source.toString().toUpperCase(locale) : null;
   }

   @Override
   public void onFocusChanged(View view, 
                              CharSequence sourceText, 
                              boolean focused, 
                              int direction, 
                              Rect previouslyFocusedRect) {
   }
}
