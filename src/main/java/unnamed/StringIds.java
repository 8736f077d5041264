/*
 * Holds 76 int constants named after string resources, and nothing else. 60 of them are
 * compile-time constants set where they are declared, and 16 are blank finals assigned in the
 * static block. Only the first kind are copied into code that uses them, and the values rise in
 * declaration order.
 */
package unnamed;

/**
 * No constructor is declared, so the compiler adds a public no-argument one, and no field belongs
 * to an instance.
 */
public final class StringIds {
    /**
     * The 39 abc_ fields are all constants and take the consecutive values 2131755011 to
     * 2131755049 in declaration order.
     */
    public static final int abc_action_bar_home_description = 2131755011;
    public static final int abc_action_bar_up_description = 2131755012;
    public static final int abc_action_menu_overflow_description = 2131755013;
    public static final int abc_action_mode_done = 2131755014;
    public static final int abc_activity_chooser_view_see_all = 2131755015;
    public static final int abc_activitychooserview_choose_application = 2131755016;
    public static final int abc_capital_off = 2131755017;
    public static final int abc_capital_on = 2131755018;
    public static final int abc_font_family_body_1_material = 2131755019;
    public static final int abc_font_family_body_2_material = 2131755020;
    public static final int abc_font_family_button_material = 2131755021;
    public static final int abc_font_family_caption_material = 2131755022;
    public static final int abc_font_family_display_1_material = 2131755023;
    public static final int abc_font_family_display_2_material = 2131755024;
    public static final int abc_font_family_display_3_material = 2131755025;
    public static final int abc_font_family_display_4_material = 2131755026;
    public static final int abc_font_family_headline_material = 2131755027;
    public static final int abc_font_family_menu_material = 2131755028;
    public static final int abc_font_family_subhead_material = 2131755029;
    public static final int abc_font_family_title_material = 2131755030;
    public static final int abc_menu_alt_shortcut_label = 2131755031;
    public static final int abc_menu_ctrl_shortcut_label = 2131755032;
    public static final int abc_menu_delete_shortcut_label = 2131755033;
    public static final int abc_menu_enter_shortcut_label = 2131755034;
    public static final int abc_menu_function_shortcut_label = 2131755035;
    public static final int abc_menu_meta_shortcut_label = 2131755036;
    public static final int abc_menu_shift_shortcut_label = 2131755037;
    public static final int abc_menu_space_shortcut_label = 2131755038;
    public static final int abc_menu_sym_shortcut_label = 2131755039;
    public static final int abc_prepend_shortcut_label = 2131755040;
    public static final int abc_search_hint = 2131755041;
    public static final int abc_searchview_description_clear = 2131755042;
    public static final int abc_searchview_description_query = 2131755043;
    public static final int abc_searchview_description_search = 2131755044;
    public static final int abc_searchview_description_submit = 2131755045;
    public static final int abc_searchview_description_voice = 2131755046;
    public static final int abc_shareactionprovider_share_with = 2131755047;
    public static final int abc_shareactionprovider_share_with_application = 2131755048;
    public static final int abc_toolbar_collapse_description = 2131755049;
    /**
     * After the abc_ run the values keep rising but with gaps, for example 2131755123 here, then
     * 2131755143 and 2131755180.
     */
    public static final int alert_already_purchased = 2131755123;
    public static final int appbar_scrolling_view_behavior = 2131755143;
    public static final int bottom_sheet_behavior = 2131755180;
    /**
     * This is a blank final whose value, 2131755193, comes from the static block. It is read from
     * this class at run time and cannot be a switch case label.
     */
    public static final int button_buy;
    public static final int button_buy_again;
    public static final int button_change = 2131755195;
    public static final int button_options = 2131755196;
    /**
     * Set to 2131755197 in the static block, it falls between button_options at 2131755196 and
     * button_update at 2131755200, so the values stay in declaration order.
     */
    public static final int button_own;
    public static final int button_update = 2131755200;
    public static final int character_counter_content_description = 2131755224;
    public static final int character_counter_pattern = 2131755225;
    public static final int content_description_app_loading_image = 2131755288;
    /**
     * This field and the four after it are all blank finals. Their static-block values,
     * 2131755522, 2131755575, 2131755631, 2131755632 and 2131755668, still rise in order.
     */
    public static final int donate_msg;
    public static final int err_gp;
    public static final int error_billing_default;
    public static final int error_billing_unavailable;
    public static final int error_no_skus;
    public static final int fab_transformation_scrim_behavior = 2131755702;
    public static final int fab_transformation_sheet_behavior = 2131755703;
    public static final int header_inapp;
    public static final int header_subscriptions;
    public static final int hide_bottom_view_on_scroll_behavior = 2131755842;
    public static final int menu_settings = 2131755984;
    public static final int mtrl_chip_close_icon_content_description = 2131756031;
    public static final int only_donate2;
    public static final int password_toggle_content_description = 2131756240;
    public static final int path_password_eye = 2131756241;
    public static final int path_password_eye_mask_strike_through = 2131756242;
    public static final int path_password_eye_mask_visible = 2131756243;
    public static final int path_password_strike_through = 2131756244;
    /**
     * These five fields are blank finals that take the consecutive values 2131757219 to 2131757223
     * from the static block.
     */
    public static final int s_m;
    public static final int s_p_b;
    public static final int s_p_g;
    public static final int s_p_s;
    public static final int s_p_sus;
    public static final int search_menu_title = 2131757236;
    public static final int status_bar_notification_info_overflow = 2131757312;

    static {
        // The static block runs once, at class initialization, and must assign each blank final
        // exactly once. Removing a line here, or also initializing a field where it is declared,
        // stops the class from compiling.
        button_buy = 2131755193;
        button_buy_again = 2131755194;
        button_own = 2131755197;
        donate_msg = 2131755522;
        err_gp = 2131755575;
        error_billing_default = 2131755631;
        error_billing_unavailable = 2131755632;
        error_no_skus = 2131755668;
        header_inapp = 2131755839;
        header_subscriptions = 2131755840;
        only_donate2 = 2131756219;
        s_m = 2131757219;
        s_p_b = 2131757220;
        s_p_g = 2131757221;
        s_p_s = 2131757222;
        // This is the final assignment. Another class reading any of these fields waits until the
        // block has completed.
        s_p_sus = 2131757223;
    }
}
