/*
 * Null-tolerant equality and hashing helpers. equals uses Objects.equals from SDK 19 on, and an
 * identity-then-equals check below that; hash combines its arguments with Arrays.hashCode.
 */
package unnamed;

import android.os.Build;

import java.util.Arrays;
import java.util.Objects;

public class ObjectsCompat {
    public static boolean equals(Object a, Object b) {
        if (Build.VERSION.SDK_INT >= 19) {
            return Objects.equals(a, b);
        } else {
            return (a == b) || (a != null && a.equals(b));
        }
    }


    public static int hash(Object... objects) {
        if (Build.VERSION.SDK_INT >= 19) {
            return Arrays.hashCode(objects);
        } else {
            return Arrays.hashCode(objects);
        }
    }

}
