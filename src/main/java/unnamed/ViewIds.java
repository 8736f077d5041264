/*
 * Declares named int constants and nothing else: no methods, no mutable state and no behavior.
 * Each field is static final and set from a literal, which makes it a compile-time constant. javac
 * copies such a constant into every class that reads it, so changing a value here has no effect on
 * those classes until they are recompiled.
 */
package unnamed;

/**
 * final prevents subclassing, but the implicit public constructor still allows instances, and
 * those carry no state.
 */
public final class ViewIds {
    /**
     * Nothing in the class checks that the values are distinct, so each new value has to be
     * compared with all the others by hand. Because they are constant expressions, these fields
     * can be used as switch case labels.
     */
    public static final int action_bar_activity_content = 2131296593;

    public static final int action_bar_root = 2131296595;
    public static final int action_bar_spinner = 2131296596;
    public static final int action_container = 2131296599;
    public static final int action_divider = 2131296601;
    public static final int action_image = 2131296602;
    public static final int action_menu_divider = 2131296604;
    public static final int action_mode_bar = 2131296606;
    public static final int action_text = 2131296611;
    public static final int actions = 2131296616;
    public static final int add = 2131296618;
    public static final int async = 2131296666;
    public static final int blocking = 2131296676;
    public static final int bottom = 2131296678;
    public static final int checkbox = 2131296803;
    public static final int chronometer = 2131296804;
    public static final int end = 2131296851;
    public static final int expanded_menu = 2131296899;
    public static final int forever = 2131296913;
    public static final int home = 2131296923;
    public static final int icon_group = 2131296929;
    public static final int info = 2131296951;
    public static final int italic = 2131296955;
    public static final int left = 2131296964;
    public static final int line1 = 2131296966;
    public static final int line3 = 2131296967;
    public static final int listMode = 2131296973;
    public static final int multiply = 2131297063;
    public static final int none = 2131297191;
    public static final int normal = 2131297193;
    public static final int notification_background = 2131297194;
    public static final int notification_main_column = 2131297195;
    public static final int notification_main_column_container = 2131297196;
    public static final int progress_circular = 2131297217;
    public static final int progress_horizontal = 2131297218;
    public static final int radio = 2131297220;
    public static final int right = 2131297255;
    public static final int right_icon = 2131297256;
    public static final int right_side = 2131297257;
    public static final int screen = 2131297266;
    public static final int search_badge = 2131297276;
    public static final int search_bar = 2131297277;
    public static final int select_dialog_listview = 2131297290;
    public static final int src_atop = 2131297330;
    public static final int src_in = 2131297331;
    public static final int src_over = 2131297332;
    public static final int start = 2131297334;
    public static final int tabMode = 2131297344;
    public static final int tag_transition_group = 2131297345;
    public static final int tag_unhandled_key_event_manager = 2131297346;
    public static final int tag_unhandled_key_listeners = 2131297347;
    public static final int text = 2131297350;
    public static final int text2 = 2131297351;
    public static final int time = 2131297433;
    public static final int top = 2131297440;
    public static final int uniform = 2131297510;
    public static final int up = 2131297512;
    public static final int wrap_content = 2131297534;
    /**
     * A second run of names starts here, and its values interleave with the run above: action_bar
     * is one less than action_bar_activity_content. Declaration order therefore says nothing about
     * value order.
     */
    public static final int action_bar = 2131296592;
    public static final int action_bar_container = 2131296594;
    public static final int action_bar_subtitle = 2131296597;
    public static final int action_bar_title = 2131296598;
    public static final int action_context_bar = 2131296600;
    public static final int action_menu_presenter = 2131296605;
    public static final int action_mode_bar_stub = 2131296607;
    public static final int action_mode_close_button = 2131296608;
    public static final int activity_chooser_view_content = 2131296617;
    public static final int alertTitle = 2131296654;
    public static final int buttonPanel = 2131296738;
    public static final int content = 2131296812;
    public static final int contentPanel = 2131296814;
    public static final int custom = 2131296822;
    public static final int customPanel = 2131296823;
    public static final int decor_content_parent = 2131296831;
    public static final int default_activity_button = 2131296832;
    public static final int edit_query = 2131296848;
    public static final int expand_activities_button = 2131296898;
    public static final int group_divider = 2131296921;
    public static final int icon = 2131296928;
    public static final int image = 2131296939;
    public static final int list_item = 2131296977;
    public static final int message = 2131297053;
    public static final int parentPanel = 2131297206;
    public static final int scrollIndicatorDown = 2131297270;
    public static final int scrollIndicatorUp = 2131297271;
    public static final int scrollView = 2131297272;
    public static final int search_button = 2131297278;
    public static final int search_close_btn = 2131297279;
    public static final int search_edit_frame = 2131297280;
    public static final int search_go_btn = 2131297282;
    public static final int search_mag_icon = 2131297283;
    public static final int search_plate = 2131297285;
    public static final int search_src_text = 2131297287;
    public static final int search_voice_btn = 2131297288;
    public static final int shortcut = 2131297296;
    public static final int spacer = 2131297326;
    public static final int split_action_bar = 2131297329;
    public static final int submenuarrow = 2131297339;
    public static final int submit_area = 2131297340;
    public static final int textSpacerNoButtons = 2131297352;
    public static final int textSpacerNoTitle = 2131297353;
    public static final int title = 2131297434;
    public static final int titleDividerNoCustom = 2131297435;
    public static final int title_template = 2131297438;
    /**
     * Every value is an explicit literal, so adding a constant anywhere in either run leaves the
     * existing values unchanged.
     */
    public static final int topPanel = 2131297441;
}
