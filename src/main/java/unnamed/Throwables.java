package unnamed;

import java.lang.reflect.Method;

/**
 * Helpers for working with exceptions.
 */
public final class Throwables {

    /**
     * Invokes {@code addSuppressed} via reflection, resulting
     * in a no-op when the method is unavailable or the call fails.
     *
     * @param thrown the thrown throwable
     * @param suppressed the exception to add as suppressed
     */
    public static void addSuppressed(Throwable thrown, Throwable suppressed) {
        // The method is looked up again on every call. A null thrown also fails inside invoke and
        // is swallowed like any other failure.
        try {
            Method method = Throwable.class.getDeclaredMethod("addSuppressed", Throwable.class);
            method.invoke(thrown, suppressed);
        } catch (Exception ignored) {
        }
    }
}
