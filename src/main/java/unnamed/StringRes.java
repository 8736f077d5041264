/*
 * Holds integer ids for string resources as static final int fields. Fields with an inline value
 * are compile-time constants, and the compiler copies them into reading classes, so those classes
 * must be recompiled to see a change. Most afc_ ids are instead blank finals set in the static
 * initializer at the end. Reads of those go through the field at run time, and they cannot be used
 * as switch case labels. Values rise in field order, with jumps between the abc_ group, the afc_
 * group and the remaining ids.
 */
package unnamed;

/**
 * String resource ids.
 */
public final class StringRes {

  /**
   * This is a compile-time constant, so each class reading it holds its own copy of 2131755011.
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
   * The afc_ ids start at 2131755074, which is 25 above abc_toolbar_collapse_description
   * (2131755049).
   */
  public static final int afc_app_name = 2131755074;

  public static final int afc_cmd_extstorage = 2131755075;

  /**
   * This blank final is set only in the static block, to 2131755076. That value sits between
   * afc_cmd_extstorage (2131755075) and afc_cmd_home (2131755077) in one consecutive run.
   */
  public static final int afc_cmd_grid_view;

  public static final int afc_cmd_home = 2131755077;

  public static final int afc_cmd_intstorage = 2131755078;

  public static final int afc_cmd_list_view;

  public static final int afc_cmd_new_folder;

  public static final int afc_cmd_reload = 2131755081;

  public static final int afc_cmd_sort_by_date = 2131755082;

  public static final int afc_cmd_sort_by_name = 2131755083;

  public static final int afc_cmd_sort_by_size = 2131755084;

  public static final int afc_ellipsize = 2131755085;

  public static final int afc_file;

  public static final int afc_folder;

  public static final int afc_hint_double_tap_to_select_file = 2131755088;

  public static final int afc_hint_folder_name;

  public static final int afc_hint_save_as_filename = 2131755090;

  /**
   * Every field from here to afc_pmsg_max_file_count_allowed is a blank final. That is 19 fields,
   * assigned in the static block in the same order with the values 2131755091 to 2131755109.
   */
  public static final int afc_msg_app_doesnot_have_permission_to_create_files;

  public static final int afc_msg_app_doesnot_have_permission_to_delete_files;

  public static final int afc_msg_app_nothing_selected;

  public static final int afc_msg_cancelled;

  public static final int afc_msg_cannot_connect_to_file_provider_service;

  public static final int afc_msg_done;

  public static final int afc_msg_empty;

  public static final int afc_msg_filename_is_empty;

  public static final int afc_msg_loading;

  public static final int afc_pmsg_cannot_access_dir;

  public static final int afc_pmsg_cannot_create_folder;

  public static final int afc_pmsg_cannot_delete_file;

  public static final int afc_pmsg_confirm_delete_file;

  public static final int afc_pmsg_confirm_replace_file;

  public static final int afc_pmsg_deleting_file;

  public static final int afc_pmsg_file_has_been_deleted;

  public static final int afc_pmsg_filename_is_directory;

  public static final int afc_pmsg_filename_is_invalid;

  public static final int afc_pmsg_max_file_count_allowed;

  /**
   * This field breaks the run with an inline value, 2131755110, so it is a compile-time constant
   * while its neighbours are not.
   */
  public static final int afc_pmsg_unknown_error = 2131755110;

  public static final int afc_root;

  public static final int afc_title_alert = 2131755112;

  public static final int afc_title_choose_directories;

  public static final int afc_title_choose_files;

  public static final int afc_title_choose_files_and_directories;

  public static final int afc_title_confirmation;

  public static final int afc_title_error;

  public static final int afc_title_info = 2131755118;

  public static final int afc_title_save_as;

  /**
   * search_menu_title (2131757236) and status_bar_notification_info_overflow (2131757312) lie far
   * above the afc_ block, so the ids in this class are not one contiguous range.
   */
  public static final int search_menu_title = 2131757236;

  public static final int status_bar_notification_info_overflow = 2131757312;

  // Assigned here, so these ids are not compile-time constants.
  static {
    // This block runs once at class initialization, in textual order, and a read from another
    // class triggers it first, so that reader gets these assigned values.
    afc_cmd_grid_view = 2131755076;
    afc_cmd_list_view = 2131755079;
    afc_cmd_new_folder = 2131755080;
    afc_file = 2131755086;
    afc_folder = 2131755087;
    afc_hint_folder_name = 2131755089;
    afc_msg_app_doesnot_have_permission_to_create_files = 2131755091;
    afc_msg_app_doesnot_have_permission_to_delete_files = 2131755092;
    afc_msg_app_nothing_selected = 2131755093;
    afc_msg_cancelled = 2131755094;
    afc_msg_cannot_connect_to_file_provider_service = 2131755095;
    afc_msg_done = 2131755096;
    afc_msg_empty = 2131755097;
    afc_msg_filename_is_empty = 2131755098;
    afc_msg_loading = 2131755099;
    afc_pmsg_cannot_access_dir = 2131755100;
    afc_pmsg_cannot_create_folder = 2131755101;
    afc_pmsg_cannot_delete_file = 2131755102;
    afc_pmsg_confirm_delete_file = 2131755103;
    afc_pmsg_confirm_replace_file = 2131755104;
    afc_pmsg_deleting_file = 2131755105;
    afc_pmsg_file_has_been_deleted = 2131755106;
    afc_pmsg_filename_is_directory = 2131755107;
    afc_pmsg_filename_is_invalid = 2131755108;
    afc_pmsg_max_file_count_allowed = 2131755109;
    afc_root = 2131755111;
    afc_title_choose_directories = 2131755113;
    afc_title_choose_files = 2131755114;
    afc_title_choose_files_and_directories = 2131755115;
    afc_title_confirmation = 2131755116;
    afc_title_error = 2131755117;
    // Each blank final above needs exactly one assignment in this block, and dropping or
    // duplicating a line is a compile error.
    afc_title_save_as = 2131755119;
  }
}
