/*
 * Supplies an Android InputFilter that rejects any edit whose inserted text holds a character
 * other than a letter, digit, underscore or space.
 */
package unnamed;

import android.text.InputFilter;
import android.text.Spanned;

public class InputFilters {

    /**
     * One bad character returns "" and drops the whole inserted range, e.g. pasting "ab-c" inserts
     * nothing; returning null keeps the insert as typed.
     */
    public static CharSequence filterAllowedChars(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        for (int i = start; i < end; ++i)
            if (Character.isLetterOrDigit(source.charAt(i)) ||
                    Character.toString(source.charAt(i)).equals("_") ||
                    Character.toString(source.charAt(i)).equals(" ")) { /* do nothing */ } else return "";
        return null;
    }

    public static InputFilter createAllowedCharsFilter() {
        return (InputFilter) (CharSequence source, int start, int end, Spanned dest, int dstart, int dend) -> { return InputFilters.filterAllowedChars(source, start, end, dest, dstart, dend); };
    }

}
