package unnamed;

import java.util.MissingResourceException;

public final class MessageLocalizer {
    /**
     * The localized messages resources.
     */
    public static final uy1 BUNDLE;

    /**
     * Returns a localized version of the given message.
     *
     * @param pattern
     *            the pattern to localize
     * @return the localized pattern
     */
    public static String localize(final String pattern) {
        String msg;
        try {
            msg = MessageLocalizer.BUNDLE.a(pattern, null);
        } catch (MissingResourceException e) {
            // An unknown key yields the pattern text unchanged instead of an exception.
            msg = pattern;
        }
        return msg;
    }

    /**
     * Static initialisation of localized messages.
     */
    static {
        final String BundleName = "org.apache.xmlgraphics.image"
                + ".codec.Messages";
        // BUNDLE is created once, at class initialization, with this class's loader.
        BUNDLE = new uy1(BundleName,
                MessageLocalizer.class.getClassLoader());
    }
}
