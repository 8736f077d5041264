/*
 * Holds int identifiers for views, menu groups and menu items in two blocks: an afc block whose
 * trailing comments name the matching R.id entries, and a second block without such comments. Each
 * value must equal the R.id entry of the same name, or lookups by these constants reach the wrong
 * view or none. The fields are compile-time constants, so code that uses them copies the numbers
 * in when it is compiled and must be recompiled if any value changes.
 */
package unnamed;

public final class ResourceIds2
{    
   /**
    * The 32 constants of this block take each value from 2131296621 to 2131296652 exactly once,
    * but they are not sorted by value; a new afc entry must not reuse one of them.
    */
   public static final int afc_filechooser_activity_view_files_footer_view =  2131296646;         // R.id.afc_filechooser_activity_view_files_footer_view
   public static final int afc_filechooser_activity_view_files_container =  2131296645;            // R.id.afc_filechooser_activity_view_files_container
   public static final int afc_filechooser_activity_view_locations =  2131296647;                  // R.id.afc_filechooser_activity_view_locations
   public static final int afc_filechooser_activity_view_locations_container =  2131296648;        // R.id.afc_filechooser_activity_view_locations_container
   public static final int afc_filechooser_activity_textview_full_dir_name =  2131296643;          // R.id.afc_filechooser_activity_textview_full_dir_name
   public static final int afc_filechooser_activity_textview_saveas_filename =  2131296644;        // R.id.afc_filechooser_activity_textview_saveas_filename
   public static final int afc_simple_text_input_view_text1 =  2131296650;                         // R.id.afc_simple_text_input_view_text1
   public static final int afc_text_view_file_info =  2131296651;                                  // R.id.afc_text_view_file_info
   public static final int afc_text_view_filename =  2131296652;                                   // R.id.afc_text_view_filename
   /**
    * The three button ids are consecutive: go_back, go_forward and ok, in rising value order.
    */
   public static final int afc_filechooser_activity_button_ok =  2131296624;                       // R.id.afc_filechooser_activity_button_ok
   public static final int afc_filechooser_activity_button_go_back =  2131296622;                  // R.id.afc_filechooser_activity_button_go_back
   public static final int afc_filechooser_activity_button_go_forward =  2131296623;               // R.id.afc_filechooser_activity_button_go_forward
   public static final int afc_image_view_icon =  2131296649;                                      // R.id.afc_image_view_icon
   /**
    * The menu groups take 2131296625 to 2131296630 and the menu items below take 2131296631 to
    * 2131296642, so the two kinds sit in separate ranges.
    */
   public static final int afc_filechooser_activity_menugroup_2 =  2131296625;                     // R.id.afc_filechooser_activity_menugroup_2
   public static final int afc_filechooser_activity_menugroup_3 =  2131296626;                     // R.id.afc_filechooser_activity_menugroup_3
   public static final int afc_filechooser_activity_menugroup_editor =  2131296627;                // R.id.afc_filechooser_activity_menugroup_editor
   public static final int afc_filechooser_activity_menugroup_view =  2131296630;                  // R.id.afc_filechooser_activity_menugroup_view
   public static final int afc_filechooser_activity_menugroup_sorter =  2131296629;                // R.id.afc_filechooser_activity_menugroup_sorter
   public static final int afc_filechooser_activity_menugroup_navigator =  2131296628;             // R.id.afc_filechooser_activity_menugroup_navigator
   public static final int afc_filechooser_activity_menuitem_select =  2131296637;                // R.id.afc_filechooser_activity_menuitem_select
   public static final int afc_filechooser_activity_menuitem_unselect =  2131296642;              // R.id.afc_filechooser_activity_menuitem_unselect
   public static final int afc_filechooser_activity_menuitem_new_folder =  2131296634;            // R.id.afc_filechooser_activity_menuitem_new_folder
   public static final int afc_filechooser_activity_menuitem_revert =  2131296636;                // R.id.afc_filechooser_activity_menuitem_revert
   public static final int afc_filechooser_activity_menuitem_reload =  2131296635;                // R.id.afc_filechooser_activity_menuitem_reload
   public static final int afc_filechooser_activity_menuitem_switch_viewmode =  2131296641;       // R.id.afc_filechooser_activity_menuitem_switch_viewmode
   public static final int afc_filechooser_activity_menuitem_sort_by_size =  2131296640;           // R.id.afc_filechooser_activity_menuitem_sort_by_size
   public static final int afc_filechooser_activity_menuitem_sort_by_name =  2131296639;           // R.id.afc_filechooser_activity_menuitem_sort_by_name
   public static final int afc_filechooser_activity_menuitem_sort_by_date =  2131296638;           // R.id.afc_filechooser_activity_menuitem_sort_by_date
   public static final int afc_filechooser_activity_menuitem_intstorage =  2131296633;             // R.id.afc_filechooser_activity_menuitem_intstorage
   public static final int afc_filechooser_activity_menuitem_extstorage =  2131296631;             // R.id.afc_filechooser_activity_menuitem_extstorage
   public static final int afc_filechooser_activity_menuitem_home =  2131296632;                  // R.id.afc_filechooser_activity_menuitem_home
   /**
    * The lowest value of the block, even though it is declared last.
    */
   public static final int afc_checkbox_selection =  2131296621;                                   // R.id.afc_checkbox_selection
   
   /**
    * This block writes the modifiers as final static, which Java treats the same as static final.
    * Its names are sorted by character code and its values rise strictly from line to line, from
    * 2131296592 up to 2131297534. No value falls inside the afc range above. A new entry keeps
    * both orders aligned only if its value also lies between those of its neighbours.
    */
   public final static int action_bar  = 2131296592;
   public final static int action_bar_activity_content  = 2131296593;
   public final static int action_bar_container  = 2131296594;
   public final static int action_bar_root  = 2131296595;
   public final static int action_bar_spinner  = 2131296596;
   public final static int action_bar_subtitle  = 2131296597;
   public final static int action_bar_title  = 2131296598;
   public final static int action_container  = 2131296599;
   public final static int action_context_bar  = 2131296600;
   public final static int action_divider  = 2131296601;
   public final static int action_image  = 2131296602;
   public final static int action_menu_divider  = 2131296604;
   public final static int action_menu_presenter  = 2131296605;
   public final static int action_mode_bar  = 2131296606;
   public final static int action_mode_bar_stub  = 2131296607;
   public final static int action_mode_close_button  = 2131296608;
   public final static int action_text  = 2131296611;
   public final static int actions  = 2131296616;
   public final static int activity_chooser_view_content  = 2131296617;
   public final static int add  = 2131296618;
   /**
    * The first entry above the afc range; every entry before it is below 2131296621.
    */
   public final static int alertTitle  = 2131296654;
   public final static int async  = 2131296666;
   public final static int blocking  = 2131296676;
   public final static int bottom  = 2131296678;
   public final static int buttonPanel  = 2131296738;
   public final static int checkbox  = 2131296803;
   public final static int chronometer  = 2131296804;
   public final static int content  = 2131296812;
   public final static int contentPanel  = 2131296814;
   public final static int custom  = 2131296822;
   public final static int customPanel  = 2131296823;
   public final static int decor_content_parent  = 2131296831;
   public final static int default_activity_button  = 2131296832;
   public final static int edit_query  = 2131296848;
   public final static int end  = 2131296851;
   public final static int expand_activities_button  = 2131296898;
   public final static int expanded_menu  = 2131296899;
   public final static int forever  = 2131296913;
   public final static int group_divider  = 2131296921;
   public final static int home  = 2131296923;
   public final static int icon  = 2131296928;
   public final static int icon_group  = 2131296929;
   public final static int image  = 2131296939;
   public final static int info  = 2131296951;
   public final static int italic  = 2131296955;
   public final static int left  = 2131296964;
   public final static int line1  = 2131296966;
   public final static int line3  = 2131296967;
   public final static int listMode  = 2131296973;
   public final static int list_item  = 2131296977;
   public final static int message  = 2131297053;
   public final static int multiply  = 2131297063;
   public final static int none  = 2131297191;
   public final static int normal  = 2131297193;
   public final static int notification_background  = 2131297194;
   public final static int notification_main_column  = 2131297195;
   public final static int notification_main_column_container  = 2131297196;
   public final static int parentPanel  = 2131297206;
   public final static int progress_circular  = 2131297217;
   public final static int progress_horizontal  = 2131297218;
   public final static int radio  = 2131297220;
   public final static int right  = 2131297255;
   public final static int right_icon  = 2131297256;
   public final static int right_side  = 2131297257;
   public final static int screen  = 2131297266;
   public final static int scrollIndicatorDown  = 2131297270;
   public final static int scrollIndicatorUp  = 2131297271;
   public final static int scrollView  = 2131297272;
   public final static int search_badge  = 2131297276;
   public final static int search_bar  = 2131297277;
   public final static int search_button  = 2131297278;
   public final static int search_close_btn  = 2131297279;
   public final static int search_edit_frame  = 2131297280;
   public final static int search_go_btn  = 2131297282;
   public final static int search_mag_icon  = 2131297283;
   public final static int search_plate  = 2131297285;
   public final static int search_src_text  = 2131297287;
   public final static int search_voice_btn  = 2131297288;
   public final static int select_dialog_listview  = 2131297290;
   public final static int shortcut  = 2131297296;
   public final static int spacer  = 2131297326;
   public final static int split_action_bar  = 2131297329;
   public final static int src_atop  = 2131297330;
   public final static int src_in  = 2131297331;
   public final static int src_over  = 2131297332;
   public final static int start  = 2131297334;
   public final static int submenuarrow  = 2131297339;
   public final static int submit_area  = 2131297340;
   public final static int tabMode  = 2131297344;
   public final static int tag_transition_group  = 2131297345;
   public final static int tag_unhandled_key_event_manager  = 2131297346;
   public final static int tag_unhandled_key_listeners  = 2131297347;
   public final static int text  = 2131297350;
   public final static int text2  = 2131297351;
   public final static int textSpacerNoButtons  = 2131297352;
   public final static int textSpacerNoTitle  = 2131297353;
   public final static int time  = 2131297433;
   public final static int title  = 2131297434;
   public final static int titleDividerNoCustom  = 2131297435;
   public final static int title_template  = 2131297438;
   public final static int top  = 2131297440;
   public final static int topPanel  = 2131297441;
   public final static int uniform  = 2131297510;
   public final static int up  = 2131297512;
   /**
    * The highest value in the class.
    */
   public final static int wrap_content  = 2131297534;
   
}
