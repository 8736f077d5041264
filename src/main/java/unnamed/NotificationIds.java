/*
 * Groups fixed int identifiers, one per name, in a final class. The values rise strictly from top
 * to bottom and no two are equal, so each name can be told apart in a switch or a lookup.
 */
package unnamed;

public final class NotificationIds {
    /**
     * These are compile-time constants, so the compiler copies the values into every class that
     * uses them. Changing a value here takes effect only after those classes are recompiled.
     */
    public static final int action_container = 2131296599;
    public static final int action_divider = 2131296601;
    public static final int action_image = 2131296602;
    public static final int action_text = 2131296611;
    public static final int actions = 2131296616;
    public static final int async = 2131296666;
    public static final int blocking = 2131296676;
    public static final int chronometer = 2131296804;
    public static final int forever = 2131296913;
    public static final int icon = 2131296928;
    public static final int icon_group = 2131296929;
    public static final int info = 2131296951;
    public static final int italic = 2131296955;
    public static final int line1 = 2131296966;
    public static final int line3 = 2131296967;
    public static final int normal = 2131297193;
    public static final int notification_background = 2131297194;
    public static final int notification_main_column = 2131297195;
    public static final int notification_main_column_container = 2131297196;
    public static final int right_icon = 2131297256;
    public static final int right_side = 2131297257;
    public static final int tag_transition_group = 2131297345;
    public static final int tag_unhandled_key_event_manager = 2131297346;
    public static final int tag_unhandled_key_listeners = 2131297347;
    public static final int text = 2131297350;
    public static final int text2 = 2131297351;
    public static final int time = 2131297433;
    public static final int title = 2131297434;
}
