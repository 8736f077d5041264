/*
 * Maps 1214 names to distinct int constants and does nothing else: the class declares only public
 * static final int fields, with no methods, no mutable state and no order of calls to respect. The
 * names appear in ascending Java String order, and the values are consecutive in that same order,
 * rising by one per entry from 0x7f080006 to 0x7f0804c3. Each field is a compile-time constant, so
 * javac copies its value into every class that reads it. A changed value therefore only reaches
 * callers that are recompiled.
 */
package unnamed;

/**
 * Declared final, so it cannot be subclassed. Every field is static, so any instance would carry
 * no state of its own, and all reads go through the class name. Because the fields are constant
 * expressions, they can serve as case labels in a switch over an int, and two names can never
 * collide in such a switch because no value repeats.
 */
public final class DrawableIds2
{
	/**
	 * First and lowest value. The low 16 bits are 0x0006, so no field here takes 0x7f080000
	 * through 0x7f080005. In decimal this value is 2131230726: 0x7f080000 is 127·16777216 +
	 * 8·65536 = 2131230720, plus 6. Each later field is exactly one more than the field before it,
	 * so an entry's offset from this value equals its position in the list minus one.
	 */
	public static final int abc_ab_share_pack_mtrl_alpha	= 0x7f080006;
	public static final int abc_action_bar_item_background_material	= 0x7f080007;
	public static final int abc_btn_borderless_material	= 0x7f080008;
	public static final int abc_btn_check_material	= 0x7f080009;
	/**
	 * The three-digit suffixes compare as text, and "000" precedes "015", so these two take the
	 * neighbouring values 0x7f08000a and 0x7f08000b. Because the comparison is textual rather than
	 * numeric, a longer or shorter digit run could sort out of numeric order.
	 */
	public static final int abc_btn_check_to_on_mtrl_000	= 0x7f08000a;
	public static final int abc_btn_check_to_on_mtrl_015	= 0x7f08000b;
	public static final int abc_btn_colored_material	= 0x7f08000c;
	public static final int abc_btn_default_mtrl_shape	= 0x7f08000d;
	public static final int abc_btn_radio_material	= 0x7f08000e;
	public static final int abc_btn_radio_to_on_mtrl_000	= 0x7f08000f;
	public static final int abc_btn_radio_to_on_mtrl_015	= 0x7f080010;
	/**
	 * The "switch" entries follow the "radio" entries because 'r' sorts before 's'. The two switch
	 * suffixes "00001" and "00012" compare by their fifth character, '0' before '1'.
	 */
	public static final int abc_btn_switch_to_on_mtrl_00001	= 0x7f080011;
	public static final int abc_btn_switch_to_on_mtrl_00012	= 0x7f080012;
	public static final int abc_cab_background_internal_bg	= 0x7f080013;
	public static final int abc_cab_background_top_material	= 0x7f080014;
	public static final int abc_cab_background_top_mtrl_alpha	= 0x7f080015;
	public static final int abc_control_background_material	= 0x7f080016;
	public static final int abc_dialog_material_background	= 0x7f080017;
	public static final int abc_edit_text_material	= 0x7f080018;
	public static final int abc_ic_ab_back_material	= 0x7f080019;
	/**
	 * Worked offset: 0x7f08001a minus 0x7f080006 is 0x14, which is 20, so this is the twenty-first
	 * constant in the class.
	 */
	public static final int abc_ic_arrow_drop_right_black_24dp	= 0x7f08001a;
	public static final int abc_ic_clear_material	= 0x7f08001b;
	public static final int abc_ic_commit_search_api_mtrl_alpha	= 0x7f08001c;
	public static final int abc_ic_go_search_api_material	= 0x7f08001d;
	public static final int abc_ic_menu_copy_mtrl_am_alpha	= 0x7f08001e;
	public static final int abc_ic_menu_cut_mtrl_alpha	= 0x7f08001f;
	public static final int abc_ic_menu_overflow_material	= 0x7f080020;
	public static final int abc_ic_menu_paste_mtrl_am_alpha	= 0x7f080021;
	public static final int abc_ic_menu_selectall_mtrl_alpha	= 0x7f080022;
	public static final int abc_ic_menu_share_mtrl_alpha	= 0x7f080023;
	public static final int abc_ic_search_api_material	= 0x7f080024;
	/**
	 * The three "star_black" sizes all precede the "star_half" ones because 'b' sorts before 'h'
	 * at the first differing character. Within each set, "16dp" < "36dp" < "48dp" by their first
	 * digit.
	 */
	public static final int abc_ic_star_black_16dp	= 0x7f080025;
	public static final int abc_ic_star_black_36dp	= 0x7f080026;
	public static final int abc_ic_star_black_48dp	= 0x7f080027;
	public static final int abc_ic_star_half_black_16dp	= 0x7f080028;
	public static final int abc_ic_star_half_black_36dp	= 0x7f080029;
	public static final int abc_ic_star_half_black_48dp	= 0x7f08002a;
	public static final int abc_ic_voice_search_api_material	= 0x7f08002b;
	public static final int abc_item_background_holo_dark	= 0x7f08002c;
	public static final int abc_item_background_holo_light	= 0x7f08002d;
	public static final int abc_list_divider_material	= 0x7f08002e;
	public static final int abc_list_divider_mtrl_alpha	= 0x7f08002f;
	public static final int abc_list_focused_holo	= 0x7f080030;
	public static final int abc_list_longpressed_holo	= 0x7f080031;
	public static final int abc_list_pressed_holo_dark	= 0x7f080032;
	public static final int abc_list_pressed_holo_light	= 0x7f080033;
	/**
	 * The selector names order as "background" < "disabled" < "holo", and each dark variant
	 * precedes its light twin because 'd' sorts before 'l'. That is why the dark and light values
	 * alternate, for example 0x7f080034 then 0x7f080035.
	 */
	public static final int abc_list_selector_background_transition_holo_dark	= 0x7f080034;
	public static final int abc_list_selector_background_transition_holo_light	= 0x7f080035;
	public static final int abc_list_selector_disabled_holo_dark	= 0x7f080036;
	public static final int abc_list_selector_disabled_holo_light	= 0x7f080037;
	public static final int abc_list_selector_holo_dark	= 0x7f080038;
	public static final int abc_list_selector_holo_light	= 0x7f080039;
	public static final int abc_menu_hardkey_panel_mtrl_mult	= 0x7f08003a;
	public static final int abc_popup_background_mtrl_mult	= 0x7f08003b;
	public static final int abc_ratingbar_indicator_material	= 0x7f08003c;
	public static final int abc_ratingbar_material	= 0x7f08003d;
	public static final int abc_ratingbar_small_material	= 0x7f08003e;
	public static final int abc_scrubber_control_off_mtrl_alpha	= 0x7f08003f;
	public static final int abc_scrubber_control_to_pressed_mtrl_000	= 0x7f080040;
	public static final int abc_scrubber_control_to_pressed_mtrl_005	= 0x7f080041;
	public static final int abc_scrubber_primary_mtrl_alpha	= 0x7f080042;
	public static final int abc_scrubber_track_mtrl_alpha	= 0x7f080043;
	public static final int abc_seekbar_thumb_material	= 0x7f080044;
	public static final int abc_seekbar_tick_mark_material	= 0x7f080045;
	public static final int abc_seekbar_track_material	= 0x7f080046;
	public static final int abc_spinner_mtrl_am_alpha	= 0x7f080047;
	public static final int abc_spinner_textfield_background_material	= 0x7f080048;
	public static final int abc_switch_thumb_material	= 0x7f080049;
	public static final int abc_switch_track_mtrl_alpha	= 0x7f08004a;
	public static final int abc_tab_indicator_material	= 0x7f08004b;
	public static final int abc_tab_indicator_mtrl_alpha	= 0x7f08004c;
	/**
	 * "text_cursor" sorts ahead of every "textfield" name further down because '_' (0x5F) is lower
	 * than 'f' (0x66). As a result, the text_select_handle entries sit between the two groups.
	 */
	public static final int abc_text_cursor_material	= 0x7f08004d;
	public static final int abc_text_select_handle_left_mtrl_dark	= 0x7f08004e;
	public static final int abc_text_select_handle_left_mtrl_light	= 0x7f08004f;
	public static final int abc_text_select_handle_middle_mtrl_dark	= 0x7f080050;
	public static final int abc_text_select_handle_middle_mtrl_light	= 0x7f080051;
	public static final int abc_text_select_handle_right_mtrl_dark	= 0x7f080052;
	public static final int abc_text_select_handle_right_mtrl_light	= 0x7f080053;
	public static final int abc_textfield_activated_mtrl_alpha	= 0x7f080054;
	public static final int abc_textfield_default_mtrl_alpha	= 0x7f080055;
	public static final int abc_textfield_search_activated_mtrl_alpha	= 0x7f080056;
	public static final int abc_textfield_search_default_mtrl_alpha	= 0x7f080057;
	public static final int abc_textfield_search_material	= 0x7f080058;
	/**
	 * This is the last "abc_" entry. The next names begin "abs_", and 'c' sorts before 's' at the
	 * third character.
	 */
	public static final int abc_vector_test	= 0x7f080059;
	/**
	 * Digits sort before '_', and '_' sorts before lowercase letters. That gives background3 <
	 * background3s < background4 < background4s < "background_" < "background_top…" <
	 * "backgrounds…". The bare "background_" comes before "background_top_holo_dark" because it is
	 * a strict prefix of it.
	 */
	public static final int abs__orux_background3_top_holo_dark	= 0x7f08005a;
	public static final int abs__orux_background3s_top_holo_dark	= 0x7f08005b;
	public static final int abs__orux_background4_top_holo_dark	= 0x7f08005c;
	public static final int abs__orux_background4s_top_holo_dark	= 0x7f08005d;
	public static final int abs__orux_background_	= 0x7f08005e;
	public static final int abs__orux_background_top_holo_dark	= 0x7f08005f;
	public static final int abs__orux_backgrounds_top_holo_dark	= 0x7f080060;
	/**
	 * "achartengine" follows every "abs" name because the second character 'c' is greater than
	 * 'b'. It is followed by the "action_item" names because "ach" sorts before "act".
	 */
	public static final int achartengine	= 0x7f080061;
	public static final int action_item_btn	= 0x7f080062;
	public static final int action_item_selected	= 0x7f080063;
	public static final int afc_button_location_dark_pressed	= 0x7f080064;
	/**
	 * The bare "afc_button_navi" is a prefix of "afc_button_navi_disabled" and "_pressed", so it
	 * takes the lowest of the three values, 0x7f080065. The other two follow at 0x66 and 0x67.
	 */
	public static final int afc_button_navi	= 0x7f080065;
	public static final int afc_button_navi_disabled	= 0x7f080066;
	public static final int afc_button_navi_pressed	= 0x7f080067;
	public static final int afc_file	= 0x7f080068;
	public static final int afc_folder	= 0x7f080069;
	public static final int afc_ic_menu_gridview	= 0x7f08006a;
	public static final int afc_ic_menu_home	= 0x7f08006b;
	public static final int afc_ic_menu_listview	= 0x7f08006c;
	public static final int afc_ic_menu_reload	= 0x7f08006d;
	public static final int afc_ic_menu_sort_down	= 0x7f08006e;
	public static final int afc_ic_menu_sort_up	= 0x7f08006f;
	public static final int afc_selector_button_location_dark	= 0x7f080070;
	public static final int afc_selector_button_navi	= 0x7f080071;
	public static final int afc_view_locations_divider_dark	= 0x7f080072;
	/**
	 * Starts a run of 96 consecutive values, 0x7f080073 through 0x7f0800d2, which is 6 middle
	 * indices times 16 last indices. Within each run of sixteen the last index sorts as text: 0,
	 * 1, 10…15, 2…9. So aprs0_0_2 sits 8 places after aprs0_0_0, at 0x7f08007b.
	 */
	public static final int aprs0_0_0	= 0x7f080073;
	public static final int aprs0_0_1	= 0x7f080074;
	/**
	 * "1" is a prefix of "10", and "10" sorts before "2", so index 10 directly follows index 1.
	 * This is why the suffix number cannot be added to a base to find the value.
	 */
	public static final int aprs0_0_10	= 0x7f080075;
	public static final int aprs0_0_11	= 0x7f080076;
	public static final int aprs0_0_12	= 0x7f080077;
	public static final int aprs0_0_13	= 0x7f080078;
	public static final int aprs0_0_14	= 0x7f080079;
	public static final int aprs0_0_15	= 0x7f08007a;
	public static final int aprs0_0_2	= 0x7f08007b;
	public static final int aprs0_0_3	= 0x7f08007c;
	public static final int aprs0_0_4	= 0x7f08007d;
	public static final int aprs0_0_5	= 0x7f08007e;
	public static final int aprs0_0_6	= 0x7f08007f;
	public static final int aprs0_0_7	= 0x7f080080;
	public static final int aprs0_0_8	= 0x7f080081;
	public static final int aprs0_0_9	= 0x7f080082;
	/**
	 * Each middle index advances the base by 16: aprs0_1_0 = 0x7f080073 + 16 = 0x7f080083. The
	 * same step gives 0x93, 0xa3, 0xb3 and 0xc3 for middle indices 2 to 5.
	 */
	public static final int aprs0_1_0	= 0x7f080083;
	public static final int aprs0_1_1	= 0x7f080084;
	public static final int aprs0_1_10	= 0x7f080085;
	public static final int aprs0_1_11	= 0x7f080086;
	public static final int aprs0_1_12	= 0x7f080087;
	public static final int aprs0_1_13	= 0x7f080088;
	public static final int aprs0_1_14	= 0x7f080089;
	public static final int aprs0_1_15	= 0x7f08008a;
	public static final int aprs0_1_2	= 0x7f08008b;
	public static final int aprs0_1_3	= 0x7f08008c;
	public static final int aprs0_1_4	= 0x7f08008d;
	public static final int aprs0_1_5	= 0x7f08008e;
	public static final int aprs0_1_6	= 0x7f08008f;
	public static final int aprs0_1_7	= 0x7f080090;
	public static final int aprs0_1_8	= 0x7f080091;
	public static final int aprs0_1_9	= 0x7f080092;
	public static final int aprs0_2_0	= 0x7f080093;
	public static final int aprs0_2_1	= 0x7f080094;
	public static final int aprs0_2_10	= 0x7f080095;
	public static final int aprs0_2_11	= 0x7f080096;
	public static final int aprs0_2_12	= 0x7f080097;
	public static final int aprs0_2_13	= 0x7f080098;
	public static final int aprs0_2_14	= 0x7f080099;
	public static final int aprs0_2_15	= 0x7f08009a;
	public static final int aprs0_2_2	= 0x7f08009b;
	public static final int aprs0_2_3	= 0x7f08009c;
	public static final int aprs0_2_4	= 0x7f08009d;
	public static final int aprs0_2_5	= 0x7f08009e;
	public static final int aprs0_2_6	= 0x7f08009f;
	public static final int aprs0_2_7	= 0x7f0800a0;
	public static final int aprs0_2_8	= 0x7f0800a1;
	public static final int aprs0_2_9	= 0x7f0800a2;
	/**
	 * Worked check of the layout: aprs0_3_12 should be 0x7f080073 + 3·16 + rank("12"). In the text
	 * order 0, 1, 10, 11, 12 the rank is 4, so the result is 0x73 + 48 + 4 = 0xa7, which is the
	 * value held below for that name.
	 */
	public static final int aprs0_3_0	= 0x7f0800a3;
	public static final int aprs0_3_1	= 0x7f0800a4;
	public static final int aprs0_3_10	= 0x7f0800a5;
	public static final int aprs0_3_11	= 0x7f0800a6;
	public static final int aprs0_3_12	= 0x7f0800a7;
	public static final int aprs0_3_13	= 0x7f0800a8;
	public static final int aprs0_3_14	= 0x7f0800a9;
	public static final int aprs0_3_15	= 0x7f0800aa;
	public static final int aprs0_3_2	= 0x7f0800ab;
	public static final int aprs0_3_3	= 0x7f0800ac;
	public static final int aprs0_3_4	= 0x7f0800ad;
	public static final int aprs0_3_5	= 0x7f0800ae;
	public static final int aprs0_3_6	= 0x7f0800af;
	public static final int aprs0_3_7	= 0x7f0800b0;
	public static final int aprs0_3_8	= 0x7f0800b1;
	public static final int aprs0_3_9	= 0x7f0800b2;
	public static final int aprs0_4_0	= 0x7f0800b3;
	public static final int aprs0_4_1	= 0x7f0800b4;
	public static final int aprs0_4_10	= 0x7f0800b5;
	public static final int aprs0_4_11	= 0x7f0800b6;
	public static final int aprs0_4_12	= 0x7f0800b7;
	public static final int aprs0_4_13	= 0x7f0800b8;
	public static final int aprs0_4_14	= 0x7f0800b9;
	public static final int aprs0_4_15	= 0x7f0800ba;
	public static final int aprs0_4_2	= 0x7f0800bb;
	public static final int aprs0_4_3	= 0x7f0800bc;
	public static final int aprs0_4_4	= 0x7f0800bd;
	public static final int aprs0_4_5	= 0x7f0800be;
	public static final int aprs0_4_6	= 0x7f0800bf;
	public static final int aprs0_4_7	= 0x7f0800c0;
	public static final int aprs0_4_8	= 0x7f0800c1;
	public static final int aprs0_4_9	= 0x7f0800c2;
	/**
	 * Last run of sixteen in the first block: 0x7f080073 + 5·16 = 0x7f0800c3. It ends at aprs0_5_9
	 * = 0x7f0800d2, the final value of the 96.
	 */
	public static final int aprs0_5_0	= 0x7f0800c3;
	public static final int aprs0_5_1	= 0x7f0800c4;
	public static final int aprs0_5_10	= 0x7f0800c5;
	public static final int aprs0_5_11	= 0x7f0800c6;
	public static final int aprs0_5_12	= 0x7f0800c7;
	public static final int aprs0_5_13	= 0x7f0800c8;
	public static final int aprs0_5_14	= 0x7f0800c9;
	public static final int aprs0_5_15	= 0x7f0800ca;
	public static final int aprs0_5_2	= 0x7f0800cb;
	public static final int aprs0_5_3	= 0x7f0800cc;
	public static final int aprs0_5_4	= 0x7f0800cd;
	public static final int aprs0_5_5	= 0x7f0800ce;
	public static final int aprs0_5_6	= 0x7f0800cf;
	public static final int aprs0_5_7	= 0x7f0800d0;
	public static final int aprs0_5_8	= 0x7f0800d1;
	public static final int aprs0_5_9	= 0x7f0800d2;
	/**
	 * The second block starts exactly 96 after the first (0x73 + 96 = 0xd3), so the full rule is
	 * value = 0x7f080073 + 96·first + 16·middle + rank(last). Check with aprs1_2_7: rank("7") is
	 * 13, and 115 + 96 + 32 + 13 = 256 = 0x100, which matches the stored value.
	 */
	public static final int aprs1_0_0	= 0x7f0800d3;
	public static final int aprs1_0_1	= 0x7f0800d4;
	public static final int aprs1_0_10	= 0x7f0800d5;
	public static final int aprs1_0_11	= 0x7f0800d6;
	public static final int aprs1_0_12	= 0x7f0800d7;
	public static final int aprs1_0_13	= 0x7f0800d8;
	public static final int aprs1_0_14	= 0x7f0800d9;
	public static final int aprs1_0_15	= 0x7f0800da;
	public static final int aprs1_0_2	= 0x7f0800db;
	public static final int aprs1_0_3	= 0x7f0800dc;
	public static final int aprs1_0_4	= 0x7f0800dd;
	public static final int aprs1_0_5	= 0x7f0800de;
	public static final int aprs1_0_6	= 0x7f0800df;
	public static final int aprs1_0_7	= 0x7f0800e0;
	public static final int aprs1_0_8	= 0x7f0800e1;
	public static final int aprs1_0_9	= 0x7f0800e2;
	public static final int aprs1_1_0	= 0x7f0800e3;
	public static final int aprs1_1_1	= 0x7f0800e4;
	public static final int aprs1_1_10	= 0x7f0800e5;
	public static final int aprs1_1_11	= 0x7f0800e6;
	public static final int aprs1_1_12	= 0x7f0800e7;
	public static final int aprs1_1_13	= 0x7f0800e8;
	public static final int aprs1_1_14	= 0x7f0800e9;
	public static final int aprs1_1_15	= 0x7f0800ea;
	public static final int aprs1_1_2	= 0x7f0800eb;
	public static final int aprs1_1_3	= 0x7f0800ec;
	public static final int aprs1_1_4	= 0x7f0800ed;
	public static final int aprs1_1_5	= 0x7f0800ee;
	public static final int aprs1_1_6	= 0x7f0800ef;
	public static final int aprs1_1_7	= 0x7f0800f0;
	public static final int aprs1_1_8	= 0x7f0800f1;
	public static final int aprs1_1_9	= 0x7f0800f2;
	/**
	 * Midpoint check: aprs1_2_0 = 0x73 + 96 + 32 = 0xf3. The run it starts crosses 0x7f0800ff into
	 * 0x7f080100 with no gap, so the low 16 bits keep counting in a single sequence.
	 */
	public static final int aprs1_2_0	= 0x7f0800f3;
	public static final int aprs1_2_1	= 0x7f0800f4;
	public static final int aprs1_2_10	= 0x7f0800f5;
	public static final int aprs1_2_11	= 0x7f0800f6;
	public static final int aprs1_2_12	= 0x7f0800f7;
	public static final int aprs1_2_13	= 0x7f0800f8;
	public static final int aprs1_2_14	= 0x7f0800f9;
	public static final int aprs1_2_15	= 0x7f0800fa;
	public static final int aprs1_2_2	= 0x7f0800fb;
	public static final int aprs1_2_3	= 0x7f0800fc;
	public static final int aprs1_2_4	= 0x7f0800fd;
	public static final int aprs1_2_5	= 0x7f0800fe;
	public static final int aprs1_2_6	= 0x7f0800ff;
	public static final int aprs1_2_7	= 0x7f080100;
	public static final int aprs1_2_8	= 0x7f080101;
	public static final int aprs1_2_9	= 0x7f080102;
	public static final int aprs1_3_0	= 0x7f080103;
	public static final int aprs1_3_1	= 0x7f080104;
	public static final int aprs1_3_10	= 0x7f080105;
	public static final int aprs1_3_11	= 0x7f080106;
	public static final int aprs1_3_12	= 0x7f080107;
	public static final int aprs1_3_13	= 0x7f080108;
	public static final int aprs1_3_14	= 0x7f080109;
	public static final int aprs1_3_15	= 0x7f08010a;
	public static final int aprs1_3_2	= 0x7f08010b;
	public static final int aprs1_3_3	= 0x7f08010c;
	public static final int aprs1_3_4	= 0x7f08010d;
	public static final int aprs1_3_5	= 0x7f08010e;
	public static final int aprs1_3_6	= 0x7f08010f;
	public static final int aprs1_3_7	= 0x7f080110;
	public static final int aprs1_3_8	= 0x7f080111;
	public static final int aprs1_3_9	= 0x7f080112;
	public static final int aprs1_4_0	= 0x7f080113;
	public static final int aprs1_4_1	= 0x7f080114;
	public static final int aprs1_4_10	= 0x7f080115;
	public static final int aprs1_4_11	= 0x7f080116;
	public static final int aprs1_4_12	= 0x7f080117;
	public static final int aprs1_4_13	= 0x7f080118;
	public static final int aprs1_4_14	= 0x7f080119;
	public static final int aprs1_4_15	= 0x7f08011a;
	public static final int aprs1_4_2	= 0x7f08011b;
	public static final int aprs1_4_3	= 0x7f08011c;
	public static final int aprs1_4_4	= 0x7f08011d;
	public static final int aprs1_4_5	= 0x7f08011e;
	public static final int aprs1_4_6	= 0x7f08011f;
	public static final int aprs1_4_7	= 0x7f080120;
	public static final int aprs1_4_8	= 0x7f080121;
	public static final int aprs1_4_9	= 0x7f080122;
	public static final int aprs1_5_0	= 0x7f080123;
	public static final int aprs1_5_1	= 0x7f080124;
	public static final int aprs1_5_10	= 0x7f080125;
	public static final int aprs1_5_11	= 0x7f080126;
	public static final int aprs1_5_12	= 0x7f080127;
	public static final int aprs1_5_13	= 0x7f080128;
	public static final int aprs1_5_14	= 0x7f080129;
	public static final int aprs1_5_15	= 0x7f08012a;
	public static final int aprs1_5_2	= 0x7f08012b;
	public static final int aprs1_5_3	= 0x7f08012c;
	public static final int aprs1_5_4	= 0x7f08012d;
	public static final int aprs1_5_5	= 0x7f08012e;
	public static final int aprs1_5_6	= 0x7f08012f;
	public static final int aprs1_5_7	= 0x7f080130;
	public static final int aprs1_5_8	= 0x7f080131;
	/**
	 * Closes the second block at 0x7f080132, which is 0x73 + 96 + 80 + 15 = 306 = 0x132. That is
	 * 192 values in all across both blocks.
	 */
	public static final int aprs1_5_9	= 0x7f080132;
	/**
	 * The "arrow" names follow "aprs" because 'p' sorts before 'r'. Among them, "180" < "360" <
	 * "down" < "up" because digits sort before letters.
	 */
	public static final int arrow_180	= 0x7f080133;
	public static final int arrow_360	= 0x7f080134;
	public static final int arrow_down	= 0x7f080135;
	public static final int arrow_up	= 0x7f080136;
	/**
	 * "arw_" sorts after every "arrow_" name because the third character 'w' is greater than 'r'.
	 */
	public static final int arw_down	= 0x7f080137;
	public static final int arw_lt	= 0x7f080138;
	public static final int audio_file	= 0x7f080139;
	public static final int avd_hide_password	= 0x7f08013a;
	public static final int avd_show_password	= 0x7f08013b;
	/**
	 * "barco2" precedes "barco_m" and "barco_v" because '2' (0x32) is lower than '_' (0x5F).
	 */
	public static final int barco2	= 0x7f08013c;
	public static final int barco_m	= 0x7f08013d;
	public static final int barco_v	= 0x7f08013e;
	/**
	 * The order is "bola_36" < "bola_48" < "bolav_36" < "bolav_48" because '_' sorts before 'v' at
	 * the fifth character.
	 */
	public static final int bola_36	= 0x7f08013f;
	public static final int bola_48	= 0x7f080140;
	public static final int bolav_36	= 0x7f080141;
	public static final int bolav_48	= 0x7f080142;
	/**
	 * Its fifth character 'm' sorts before 'n', so it comes ahead of the whole "botones_" family.
	 * Its value 0x7f080143 is far from that of "botones_mf_stylex", 0x7f0801fd.
	 */
	public static final int botomes_mf_style	= 0x7f080143;
	/**
	 * Here a name and the same name with an appended 'x' take neighbouring values, 0x7f080144 and
	 * 0x7f080145. That holds only when no other name continues the base name with a character
	 * lower than 'x'.
	 */
	public static final int botones_acerca_de	= 0x7f080144;
	public static final int botones_acerca_dex	= 0x7f080145;
	public static final int botones_add_layer	= 0x7f080146;
	public static final int botones_add_layerx	= 0x7f080147;
	public static final int botones_add_shadows	= 0x7f080148;
	public static final int botones_add_shadowsx	= 0x7f080149;
	public static final int botones_ais	= 0x7f08014a;
	public static final int botones_aisx	= 0x7f08014b;
	/**
	 * Counter-example to the adjacency above: "ajustes_gps" and "ajustes_gpsx" sort between
	 * "ajustes" and "ajustesx" because '_' sorts before 'x'. So 0x7f08014c and 0x7f08014f are
	 * three apart.
	 */
	public static final int botones_ajustes	= 0x7f08014c;
	public static final int botones_ajustes_gps	= 0x7f08014d;
	public static final int botones_ajustes_gpsx	= 0x7f08014e;
	public static final int botones_ajustesx	= 0x7f08014f;
	public static final int botones_alarma	= 0x7f080150;
	public static final int botones_alarmax	= 0x7f080151;
	public static final int botones_ant	= 0x7f080152;
	public static final int botones_antx	= 0x7f080153;
	public static final int botones_aprs	= 0x7f080154;
	public static final int botones_aprsx	= 0x7f080155;
	public static final int botones_area	= 0x7f080156;
	public static final int botones_areax	= 0x7f080157;
	public static final int botones_arrastrar	= 0x7f080158;
	public static final int botones_arrastrarx	= 0x7f080159;
	public static final int botones_ayuda	= 0x7f08015a;
	public static final int botones_ayudax	= 0x7f08015b;
	public static final int botones_bar_guardar_xhdpi	= 0x7f08015c;
	public static final int botones_bar_guardar_xhdpix	= 0x7f08015d;
	public static final int botones_bar_perfil_new	= 0x7f08015e;
	public static final int botones_bar_perfil_newx	= 0x7f08015f;
	public static final int botones_bar_rutas	= 0x7f080160;
	public static final int botones_bar_rutasx	= 0x7f080161;
	public static final int botones_bar_track	= 0x7f080162;
	public static final int botones_bar_trackx	= 0x7f080163;
	public static final int botones_bar_unir_xhdpi	= 0x7f080164;
	public static final int botones_bar_unir_xhdpix	= 0x7f080165;
	public static final int botones_bar_wpt	= 0x7f080166;
	public static final int botones_bar_wptx	= 0x7f080167;
	public static final int botones_baro	= 0x7f080168;
	public static final int botones_barox	= 0x7f080169;
	public static final int botones_bicycle	= 0x7f08016a;
	public static final int botones_bicyclex	= 0x7f08016b;
	public static final int botones_bloquear	= 0x7f08016c;
	public static final int botones_bloquearx	= 0x7f08016d;
	public static final int botones_borrar_rt	= 0x7f08016e;
	public static final int botones_borrar_rtx	= 0x7f08016f;
	public static final int botones_borrar_tk	= 0x7f080170;
	public static final int botones_borrar_tkx	= 0x7f080171;
	public static final int botones_brillo	= 0x7f080172;
	public static final int botones_brillox	= 0x7f080173;
	public static final int botones_buscar_geocoding	= 0x7f080174;
	public static final int botones_buscar_geocodingx	= 0x7f080175;
	public static final int botones_calibrar_barometro	= 0x7f080176;
	public static final int botones_calibrar_barometrox	= 0x7f080177;
	/**
	 * "capa" is 0x7f080178 and "capax" is 0x7f08017d, five apart. The four names in between,
	 * capa_menos, capa_menosx, capa_total and capa_totalx, all continue with '_', which sorts
	 * before 'x'.
	 */
	public static final int botones_capa	= 0x7f080178;
	public static final int botones_capa_menos	= 0x7f080179;
	public static final int botones_capa_menosx	= 0x7f08017a;
	public static final int botones_capa_total	= 0x7f08017b;
	public static final int botones_capa_totalx	= 0x7f08017c;
	public static final int botones_capax	= 0x7f08017d;
	/**
	 * "car" is a prefix of "cargar_ruta_fich", so the bare name comes first. "cargar…" then
	 * precedes "carx" because 'g' sorts before 'x'.
	 */
	public static final int botones_car	= 0x7f08017e;
	public static final int botones_cargar_ruta_fich	= 0x7f08017f;
	public static final int botones_cargar_ruta_fichx	= 0x7f080180;
	public static final int botones_carx	= 0x7f080181;
	public static final int botones_clock	= 0x7f080182;
	public static final int botones_clockx	= 0x7f080183;
	public static final int botones_closed	= 0x7f080184;
	public static final int botones_closedx	= 0x7f080185;
	public static final int botones_compartir	= 0x7f080186;
	public static final int botones_compartirx	= 0x7f080187;
	public static final int botones_configuracion	= 0x7f080188;
	public static final int botones_configuracionx	= 0x7f080189;
	public static final int botones_crear	= 0x7f08018a;
	public static final int botones_crear_kml	= 0x7f08018b;
	public static final int botones_crear_kmlx	= 0x7f08018c;
	public static final int botones_crear_track	= 0x7f08018d;
	public static final int botones_crear_trackx	= 0x7f08018e;
	public static final int botones_crear_wpt	= 0x7f08018f;
	public static final int botones_crear_wptx	= 0x7f080190;
	public static final int botones_cs	= 0x7f080191;
	public static final int botones_csx	= 0x7f080192;
	public static final int botones_cycle	= 0x7f080193;
	public static final int botones_cyclex	= 0x7f080194;
	public static final int botones_datum	= 0x7f080195;
	public static final int botones_datumx	= 0x7f080196;
	/**
	 * Digits sort before 'x', so "abj2_r" comes before "abjx". The same holds for each of the four
	 * direction pairs, which alternate through 0x7f080197 to 0x7f08019e.
	 */
	public static final int botones_desplegar_abj2_r	= 0x7f080197;
	public static final int botones_desplegar_abjx	= 0x7f080198;
	public static final int botones_desplegar_arr2_r	= 0x7f080199;
	public static final int botones_desplegar_arrx	= 0x7f08019a;
	public static final int botones_desplegar_der2_r	= 0x7f08019b;
	public static final int botones_desplegar_derx	= 0x7f08019c;
	public static final int botones_desplegar_izq2_r	= 0x7f08019d;
	public static final int botones_desplegar_izqx	= 0x7f08019e;
	public static final int botones_donate	= 0x7f08019f;
	public static final int botones_donatex	= 0x7f0801a0;
	public static final int botones_down	= 0x7f0801a1;
	public static final int botones_downx	= 0x7f0801a2;
	public static final int botones_dsh1	= 0x7f0801a3;
	public static final int botones_dsh1x	= 0x7f0801a4;
	public static final int botones_dsh2	= 0x7f0801a5;
	public static final int botones_dsh2x	= 0x7f0801a6;
	public static final int botones_dshchar	= 0x7f0801a7;
	public static final int botones_dshcharx	= 0x7f0801a8;
	public static final int botones_dshdir	= 0x7f0801a9;
	public static final int botones_dshdirx	= 0x7f0801aa;
	public static final int botones_dshor	= 0x7f0801ab;
	public static final int botones_dshorx	= 0x7f0801ac;
	public static final int botones_dshpin	= 0x7f0801ad;
	public static final int botones_dshpinx	= 0x7f0801ae;
	public static final int botones_edit	= 0x7f0801af;
	public static final int botones_editx	= 0x7f0801b0;
	public static final int botones_estadisticas	= 0x7f0801b1;
	public static final int botones_estadisticasx	= 0x7f0801b2;
	public static final int botones_filtrar	= 0x7f0801b3;
	public static final int botones_filtrarx	= 0x7f0801b4;
	public static final int botones_foto_wpt	= 0x7f0801b5;
	public static final int botones_foto_wptx	= 0x7f0801b6;
	public static final int botones_gearwheels	= 0x7f0801b7;
	public static final int botones_gearwheelsx	= 0x7f0801b8;
	public static final int botones_geocaches	= 0x7f0801b9;
	public static final int botones_geocachesx	= 0x7f0801ba;
	public static final int botones_gps_ext	= 0x7f0801bb;
	public static final int botones_gps_extx	= 0x7f0801bc;
	public static final int botones_gps_off	= 0x7f0801bd;
	public static final int botones_gps_offx	= 0x7f0801be;
	public static final int botones_gps_on	= 0x7f0801bf;
	public static final int botones_gps_onx	= 0x7f0801c0;
	public static final int botones_gps_status	= 0x7f0801c1;
	public static final int botones_gps_statusx	= 0x7f0801c2;
	public static final int botones_gpsgate	= 0x7f0801c3;
	public static final int botones_gpsgatex	= 0x7f0801c4;
	public static final int botones_gpsies	= 0x7f0801c5;
	public static final int botones_gpsiesx	= 0x7f0801c6;
	public static final int botones_grid	= 0x7f0801c7;
	public static final int botones_grid_utm	= 0x7f0801c8;
	public static final int botones_grid_utmx	= 0x7f0801c9;
	public static final int botones_gridx	= 0x7f0801ca;
	public static final int botones_hide_wpt	= 0x7f0801cb;
	public static final int botones_hide_wptx	= 0x7f0801cc;
	public static final int botones_hojaign	= 0x7f0801cd;
	public static final int botones_hojaignx	= 0x7f0801ce;
	public static final int botones_home	= 0x7f0801cf;
	public static final int botones_homex	= 0x7f0801d0;
	public static final int botones_importar_wpt	= 0x7f0801d1;
	public static final int botones_importar_wptx	= 0x7f0801d2;
	public static final int botones_inmersion	= 0x7f0801d3;
	public static final int botones_inmersionx	= 0x7f0801d4;
	public static final int botones_invertir	= 0x7f0801d5;
	public static final int botones_invertir_selec	= 0x7f0801d6;
	public static final int botones_invertir_selecx	= 0x7f0801d7;
	public static final int botones_invertirx	= 0x7f0801d8;
	/**
	 * "key_1x" sorts before "key_2" because the comparison stops at the first differing character,
	 * '1' against '2', before the 'x' is reached.
	 */
	public static final int botones_keyboard_key_1	= 0x7f0801d9;
	public static final int botones_keyboard_key_1x	= 0x7f0801da;
	public static final int botones_keyboard_key_2	= 0x7f0801db;
	public static final int botones_keyboard_key_2x	= 0x7f0801dc;
	public static final int botones_ko	= 0x7f0801dd;
	public static final int botones_kox	= 0x7f0801de;
	public static final int botones_layar	= 0x7f0801df;
	public static final int botones_layarx	= 0x7f0801e0;
	/**
	 * Six names share "list". "list" < "list_wpt" < "list_wptx" < "lista" < "listax" < "listx",
	 * because '_' < 'a' < 'x'. So "list" and "listx" are five values apart.
	 */
	public static final int botones_list	= 0x7f0801e1;
	public static final int botones_list_wpt	= 0x7f0801e2;
	public static final int botones_list_wptx	= 0x7f0801e3;
	public static final int botones_lista	= 0x7f0801e4;
	public static final int botones_listax	= 0x7f0801e5;
	public static final int botones_listx	= 0x7f0801e6;
	public static final int botones_live	= 0x7f0801e7;
	public static final int botones_livex	= 0x7f0801e8;
	public static final int botones_magnet	= 0x7f0801e9;
	public static final int botones_magnetx	= 0x7f0801ea;
	public static final int botones_mail_attachment	= 0x7f0801eb;
	public static final int botones_mail_attachmentx	= 0x7f0801ec;
	public static final int botones_mapaindex	= 0x7f0801ed;
	public static final int botones_mapaindexx	= 0x7f0801ee;
	public static final int botones_mapas	= 0x7f0801ef;
	public static final int botones_mapasx	= 0x7f0801f0;
	public static final int botones_mapsforge	= 0x7f0801f1;
	public static final int botones_mapsforgex	= 0x7f0801f2;
	/**
	 * "mas" < "mass_mod" < "mass_modx" < "masx", because 's' sorts before 'x' at the fourth
	 * character.
	 */
	public static final int botones_mas	= 0x7f0801f3;
	public static final int botones_mass_mod	= 0x7f0801f4;
	public static final int botones_mass_modx	= 0x7f0801f5;
	public static final int botones_masx	= 0x7f0801f6;
	public static final int botones_measure_track	= 0x7f0801f7;
	public static final int botones_measure_trackx	= 0x7f0801f8;
	public static final int botones_medir	= 0x7f0801f9;
	public static final int botones_medirx	= 0x7f0801fa;
	public static final int botones_mf_lang	= 0x7f0801fb;
	public static final int botones_mf_langx	= 0x7f0801fc;
	public static final int botones_mf_stylex	= 0x7f0801fd;
	public static final int botones_mmt	= 0x7f0801fe;
	public static final int botones_mmtx	= 0x7f0801ff;
	public static final int botones_mod_alt	= 0x7f080200;
	public static final int botones_mod_altx	= 0x7f080201;
	public static final int botones_modo_mapa	= 0x7f080202;
	public static final int botones_modo_mapax	= 0x7f080203;
	public static final int botones_mover	= 0x7f080204;
	public static final int botones_mover_a	= 0x7f080205;
	public static final int botones_mover_ax	= 0x7f080206;
	public static final int botones_moverx	= 0x7f080207;
	public static final int botones_multitracking	= 0x7f080208;
	public static final int botones_multitrackingx	= 0x7f080209;
	public static final int botones_navegacion_wpt	= 0x7f08020a;
	public static final int botones_navegacion_wptx	= 0x7f08020b;
	public static final int botones_navigate_left	= 0x7f08020c;
	public static final int botones_navigate_leftx	= 0x7f08020d;
	public static final int botones_navigate_right	= 0x7f08020e;
	public static final int botones_navigate_rightx	= 0x7f08020f;
	public static final int botones_navigation_menu	= 0x7f080210;
	public static final int botones_navigation_menux	= 0x7f080211;
	public static final int botones_new_seg	= 0x7f080212;
	public static final int botones_new_segx	= 0x7f080213;
	public static final int botones_night	= 0x7f080214;
	public static final int botones_nightx	= 0x7f080215;
	public static final int botones_nuevo	= 0x7f080216;
	public static final int botones_nuevo_aqui	= 0x7f080217;
	public static final int botones_nuevo_aquix	= 0x7f080218;
	public static final int botones_nuevox	= 0x7f080219;
	/**
	 * "ok" < "okmap" < "okmapx" < "okx". The bare name is a prefix of everything after it, so it
	 * takes the lowest value.
	 */
	public static final int botones_ok	= 0x7f08021a;
	public static final int botones_okmap	= 0x7f08021b;
	public static final int botones_okmapx	= 0x7f08021c;
	public static final int botones_okx	= 0x7f08021d;
	public static final int botones_open	= 0x7f08021e;
	public static final int botones_openx	= 0x7f08021f;
	public static final int botones_orux	= 0x7f080220;
	public static final int botones_oruxx	= 0x7f080221;
	public static final int botones_out	= 0x7f080222;
	public static final int botones_outx	= 0x7f080223;
	public static final int botones_papelera	= 0x7f080224;
	public static final int botones_papelerax	= 0x7f080225;
	public static final int botones_perfiles	= 0x7f080226;
	public static final int botones_perfilesx	= 0x7f080227;
	public static final int botones_person	= 0x7f080228;
	public static final int botones_personx	= 0x7f080229;
	public static final int botones_pulsometro	= 0x7f08022a;
	public static final int botones_pulsometrox	= 0x7f08022b;
	public static final int botones_radar	= 0x7f08022c;
	public static final int botones_radarx	= 0x7f08022d;
	public static final int botones_reanudar	= 0x7f08022e;
	public static final int botones_reanudarx	= 0x7f08022f;
	public static final int botones_recalibrar	= 0x7f080230;
	public static final int botones_recalibrarx	= 0x7f080231;
	public static final int botones_refresh	= 0x7f080232;
	public static final int botones_refreshx	= 0x7f080233;
	public static final int botones_search_route	= 0x7f080234;
	public static final int botones_search_routex	= 0x7f080235;
	public static final int botones_search_wpt	= 0x7f080236;
	public static final int botones_search_wptx	= 0x7f080237;
	public static final int botones_seguir	= 0x7f080238;
	public static final int botones_seguirx	= 0x7f080239;
	public static final int botones_select_all	= 0x7f08023a;
	public static final int botones_select_allx	= 0x7f08023b;
	public static final int botones_sensores	= 0x7f08023c;
	public static final int botones_sensoresx	= 0x7f08023d;
	public static final int botones_shape_circle	= 0x7f08023e;
	public static final int botones_shape_circlex	= 0x7f08023f;
	public static final int botones_side_dash	= 0x7f080240;
	public static final int botones_side_dashx	= 0x7f080241;
	public static final int botones_site	= 0x7f080242;
	public static final int botones_sitex	= 0x7f080243;
	/**
	 * "sort" and "sortx" precede "sos" because "sor" sorts before "sos".
	 */
	public static final int botones_sort	= 0x7f080244;
	public static final int botones_sortx	= 0x7f080245;
	public static final int botones_sos	= 0x7f080246;
	public static final int botones_sosx	= 0x7f080247;
	/**
	 * "stats2" and "stats2x" precede the "stats_" names because '2' (0x32) is lower than '_'
	 * (0x5F).
	 */
	public static final int botones_stats2	= 0x7f080248;
	public static final int botones_stats2x	= 0x7f080249;
	public static final int botones_stats_rut	= 0x7f08024a;
	public static final int botones_stats_rutx	= 0x7f08024b;
	public static final int botones_stats_tk	= 0x7f08024c;
	public static final int botones_stats_tkx	= 0x7f08024d;
	public static final int botones_tempe	= 0x7f08024e;
	public static final int botones_tempex	= 0x7f08024f;
	public static final int botones_tires	= 0x7f080250;
	public static final int botones_tiresx	= 0x7f080251;
	public static final int botones_tools	= 0x7f080252;
	public static final int botones_toolsx	= 0x7f080253;
	public static final int botones_tracklogging_rec	= 0x7f080254;
	public static final int botones_tracklogging_recx	= 0x7f080255;
	public static final int botones_tracklogging_stop	= 0x7f080256;
	public static final int botones_tracklogging_stopx	= 0x7f080257;
	public static final int botones_tree	= 0x7f080258;
	public static final int botones_treex	= 0x7f080259;
	public static final int botones_tresd	= 0x7f08025a;
	public static final int botones_tresdx	= 0x7f08025b;
	public static final int botones_tweaks	= 0x7f08025c;
	public static final int botones_tweaksx	= 0x7f08025d;
	public static final int botones_unselect_all	= 0x7f08025e;
	public static final int botones_unselect_allx	= 0x7f08025f;
	public static final int botones_up	= 0x7f080260;
	public static final int botones_upx	= 0x7f080261;
	public static final int botones_utiles	= 0x7f080262;
	public static final int botones_utilesx	= 0x7f080263;
	public static final int botones_vario	= 0x7f080264;
	public static final int botones_variox	= 0x7f080265;
	public static final int botones_ver_ruta	= 0x7f080266;
	public static final int botones_ver_rutax	= 0x7f080267;
	public static final int botones_vias_cid	= 0x7f080268;
	public static final int botones_vias_cidx	= 0x7f080269;
	public static final int botones_wpt_next	= 0x7f08026a;
	public static final int botones_wpt_nextx	= 0x7f08026b;
	public static final int botones_wpt_previous	= 0x7f08026c;
	public static final int botones_wpt_previousx	= 0x7f08026d;
	public static final int botones_wpt_rutas	= 0x7f08026e;
	public static final int botones_wpt_rutasx	= 0x7f08026f;
	public static final int botones_wpt_track	= 0x7f080270;
	public static final int botones_wpt_trackx	= 0x7f080271;
	public static final int botones_wpts_ruta	= 0x7f080272;
	public static final int botones_wpts_rutax	= 0x7f080273;
	/**
	 * "zoom_in" and "zoom_reset" precede "zoon_out" because the fourth character 'm' is lower than
	 * 'n'.
	 */
	public static final int botones_zoom_in	= 0x7f080274;
	public static final int botones_zoom_inx	= 0x7f080275;
	public static final int botones_zoom_reset	= 0x7f080276;
	public static final int botones_zoom_resetx	= 0x7f080277;
	public static final int botones_zoon_out	= 0x7f080278;
	public static final int botones_zoon_outx	= 0x7f080279;
	/**
	 * "botonw" follows every "botones" name because 'e' sorts before 'w' at the sixth character.
	 * The on/off pairs list "off" first because 'f' is lower than 'n'.
	 */
	public static final int botonw_continuar_off	= 0x7f08027a;
	public static final int botonw_continuar_on	= 0x7f08027b;
	public static final int botonw_grabar_off	= 0x7f08027c;
	public static final int botonw_grabar_on	= 0x7f08027d;
	public static final int botonw_new_seg_off	= 0x7f08027e;
	public static final int botonw_new_seg_on	= 0x7f08027f;
	public static final int botonw_new_wpt_off	= 0x7f080280;
	public static final int botonw_new_wpt_on	= 0x7f080281;
	public static final int bronze_medal_64	= 0x7f080282;
	/**
	 * The two "btn_" names follow "bronze" because 'r' sorts before 't'.
	 */
	public static final int btn_check_off	= 0x7f080283;
	public static final int btn_check_on	= 0x7f080284;
	public static final int btn_strava_connectwith_light	= 0x7f080285;
	public static final int btn_strava_connectwith_orange	= 0x7f080286;
	/**
	 * Same shape as the "list" family: "carpeta_abierta" < "_abierta_mas" < "_abierta_masx" <
	 * "_abiertax", followed by "bloq" and "cerrada".
	 */
	public static final int carpeta_abierta	= 0x7f080287;
	public static final int carpeta_abierta_mas	= 0x7f080288;
	public static final int carpeta_abierta_masx	= 0x7f080289;
	public static final int carpeta_abiertax	= 0x7f08028a;
	public static final int carpeta_bloq	= 0x7f08028b;
	public static final int carpeta_bloqx	= 0x7f08028c;
	public static final int carpeta_cerrada	= 0x7f08028d;
	public static final int carpeta_cerradax	= 0x7f08028e;
	public static final int common_full_open_on_phone	= 0x7f08028f;
	/**
	 * The icon variants all precede the text variants ('i' before 't'). Within each, "dark" <
	 * "disabled" < "light". "dark" and "dark_focused" share a prefix, so the shorter name takes
	 * the lower value.
	 */
	public static final int common_google_signin_btn_icon_dark	= 0x7f080290;
	public static final int common_google_signin_btn_icon_dark_focused	= 0x7f080291;
	public static final int common_google_signin_btn_icon_dark_normal	= 0x7f080292;
	public static final int common_google_signin_btn_icon_dark_normal_background	= 0x7f080293;
	public static final int common_google_signin_btn_icon_disabled	= 0x7f080294;
	public static final int common_google_signin_btn_icon_light	= 0x7f080295;
	public static final int common_google_signin_btn_icon_light_focused	= 0x7f080296;
	public static final int common_google_signin_btn_icon_light_normal	= 0x7f080297;
	public static final int common_google_signin_btn_icon_light_normal_background	= 0x7f080298;
	public static final int common_google_signin_btn_text_dark	= 0x7f080299;
	public static final int common_google_signin_btn_text_dark_focused	= 0x7f08029a;
	public static final int common_google_signin_btn_text_dark_normal	= 0x7f08029b;
	public static final int common_google_signin_btn_text_dark_normal_background	= 0x7f08029c;
	public static final int common_google_signin_btn_text_disabled	= 0x7f08029d;
	public static final int common_google_signin_btn_text_light	= 0x7f08029e;
	public static final int common_google_signin_btn_text_light_focused	= 0x7f08029f;
	public static final int common_google_signin_btn_text_light_normal	= 0x7f0802a0;
	public static final int common_google_signin_btn_text_light_normal_background	= 0x7f0802a1;
	/**
	 * The "dash_" family is the largest block, running from 0x7f0802a2 to 0x7f08038f. The bare
	 * "dash_altitude" and "dash_altitudex" are 0x13 = 19 apart, with 18 longer altitude names
	 * sorted between them.
	 */
	public static final int dash_altitude	= 0x7f0802a2;
	public static final int dash_altitude_bar	= 0x7f0802a3;
	public static final int dash_altitude_barx	= 0x7f0802a4;
	public static final int dash_altitude_dem	= 0x7f0802a5;
	public static final int dash_altitude_demx	= 0x7f0802a6;
	public static final int dash_altitude_down	= 0x7f0802a7;
	public static final int dash_altitude_down_tot	= 0x7f0802a8;
	public static final int dash_altitude_down_totx	= 0x7f0802a9;
	public static final int dash_altitude_downx	= 0x7f0802aa;
	public static final int dash_altitude_max	= 0x7f0802ab;
	public static final int dash_altitude_maxx	= 0x7f0802ac;
	public static final int dash_altitude_min	= 0x7f0802ad;
	public static final int dash_altitude_minx	= 0x7f0802ae;
	public static final int dash_altitude_up	= 0x7f0802af;
	public static final int dash_altitude_up_tot	= 0x7f0802b0;
	public static final int dash_altitude_up_totx	= 0x7f0802b1;
	public static final int dash_altitude_up_var	= 0x7f0802b2;
	public static final int dash_altitude_up_varx	= 0x7f0802b3;
	public static final int dash_altitude_upx	= 0x7f0802b4;
	public static final int dash_altitudex	= 0x7f0802b5;
	public static final int dash_ant_bike_speed	= 0x7f0802b6;
	public static final int dash_ant_bike_speedx	= 0x7f0802b7;
	public static final int dash_ant_power	= 0x7f0802b8;
	public static final int dash_ant_power_tot	= 0x7f0802b9;
	public static final int dash_ant_power_totx	= 0x7f0802ba;
	public static final int dash_ant_powerx	= 0x7f0802bb;
	public static final int dash_ant_ticks	= 0x7f0802bc;
	public static final int dash_ant_ticksx	= 0x7f0802bd;
	public static final int dash_ant_torque	= 0x7f0802be;
	public static final int dash_ant_torque_tot	= 0x7f0802bf;
	public static final int dash_ant_torque_totx	= 0x7f0802c0;
	public static final int dash_ant_torquex	= 0x7f0802c1;
	public static final int dash_avg_heart	= 0x7f0802c2;
	public static final int dash_avg_heartx	= 0x7f0802c3;
	/**
	 * Ten speed-average names interleave as "_mov" < "_tot" < "_v" < "x". The bare name and its
	 * 'x' form sit at 0x7f0802c4 and 0x7f0802cd.
	 */
	public static final int dash_avg_speed	= 0x7f0802c4;
	public static final int dash_avg_speed_mov	= 0x7f0802c5;
	public static final int dash_avg_speed_movx	= 0x7f0802c6;
	public static final int dash_avg_speed_tot	= 0x7f0802c7;
	public static final int dash_avg_speed_tot_mov	= 0x7f0802c8;
	public static final int dash_avg_speed_tot_movx	= 0x7f0802c9;
	public static final int dash_avg_speed_totx	= 0x7f0802ca;
	public static final int dash_avg_speed_v	= 0x7f0802cb;
	public static final int dash_avg_speed_vx	= 0x7f0802cc;
	public static final int dash_avg_speedx	= 0x7f0802cd;
	public static final int dash_awa	= 0x7f0802ce;
	public static final int dash_awax	= 0x7f0802cf;
	public static final int dash_aws	= 0x7f0802d0;
	public static final int dash_awsx	= 0x7f0802d1;
	public static final int dash_baro	= 0x7f0802d2;
	public static final int dash_barobt	= 0x7f0802d3;
	public static final int dash_barobtx	= 0x7f0802d4;
	public static final int dash_barox	= 0x7f0802d5;
	public static final int dash_battery_csc	= 0x7f0802d6;
	public static final int dash_battery_cscx	= 0x7f0802d7;
	public static final int dash_battery_status	= 0x7f0802d8;
	public static final int dash_battery_statusx	= 0x7f0802d9;
	/**
	 * "beagin" sorts ahead of "bearing" because the fourth character 'g' is lower than 'r'. Both
	 * groups are placed after "battery" because 'a' sorts before 'e'.
	 */
	public static final int dash_beagin_to_target	= 0x7f0802da;
	public static final int dash_beagin_to_target_mag	= 0x7f0802db;
	public static final int dash_beagin_to_target_magx	= 0x7f0802dc;
	public static final int dash_beagin_to_targetx	= 0x7f0802dd;
	public static final int dash_bearing	= 0x7f0802de;
	public static final int dash_bearing_mag	= 0x7f0802df;
	public static final int dash_bearing_magx	= 0x7f0802e0;
	public static final int dash_bearing_true	= 0x7f0802e1;
	public static final int dash_bearing_truex	= 0x7f0802e2;
	public static final int dash_bearing_wpt	= 0x7f0802e3;
	public static final int dash_bearing_wptx	= 0x7f0802e4;
	public static final int dash_bearingx	= 0x7f0802e5;
	public static final int dash_bike_batery	= 0x7f0802e6;
	public static final int dash_bike_bateryx	= 0x7f0802e7;
	public static final int dash_cad1	= 0x7f0802e8;
	public static final int dash_cad1x	= 0x7f0802e9;
	public static final int dash_cad2	= 0x7f0802ea;
	public static final int dash_cad2x	= 0x7f0802eb;
	public static final int dash_clock	= 0x7f0802ec;
	public static final int dash_clockx	= 0x7f0802ed;
	public static final int dash_compass_bearing	= 0x7f0802ee;
	public static final int dash_compass_bearingx	= 0x7f0802ef;
	public static final int dash_completed	= 0x7f0802f0;
	public static final int dash_completedx	= 0x7f0802f1;
	public static final int dash_csc_speed	= 0x7f0802f2;
	public static final int dash_csc_speedx	= 0x7f0802f3;
	public static final int dash_current_track_distance	= 0x7f0802f4;
	public static final int dash_current_track_distance_tot	= 0x7f0802f5;
	public static final int dash_current_track_distance_totx	= 0x7f0802f6;
	public static final int dash_current_track_distancex	= 0x7f0802f7;
	public static final int dash_cycle_angle	= 0x7f0802f8;
	public static final int dash_cycle_anglex	= 0x7f0802f9;
	public static final int dash_cycle_cad	= 0x7f0802fa;
	public static final int dash_cycle_cadx	= 0x7f0802fb;
	public static final int dash_cycle_energy	= 0x7f0802fc;
	public static final int dash_cycle_energyx	= 0x7f0802fd;
	public static final int dash_cycle_power	= 0x7f0802fe;
	public static final int dash_cycle_powerx	= 0x7f0802ff;
	public static final int dash_cycle_torque	= 0x7f080300;
	public static final int dash_cycle_torquex	= 0x7f080301;
	public static final int dash_datum	= 0x7f080302;
	public static final int dash_datumx	= 0x7f080303;
	public static final int dash_dbs	= 0x7f080304;
	public static final int dash_dbsx	= 0x7f080305;
	public static final int dash_dbt	= 0x7f080306;
	public static final int dash_dbtx	= 0x7f080307;
	public static final int dash_delay	= 0x7f080308;
	public static final int dash_delayx	= 0x7f080309;
	public static final int dash_distance_ant	= 0x7f08030a;
	public static final int dash_distance_antx	= 0x7f08030b;
	public static final int dash_distance_csc	= 0x7f08030c;
	public static final int dash_distance_cscx	= 0x7f08030d;
	public static final int dash_distance_to_target	= 0x7f08030e;
	public static final int dash_distance_to_target_tot	= 0x7f08030f;
	public static final int dash_distance_to_target_totx	= 0x7f080310;
	public static final int dash_distance_to_targetx	= 0x7f080311;
	public static final int dash_distwpt	= 0x7f080312;
	public static final int dash_distwptx	= 0x7f080313;
	/**
	 * "ete_totx" precedes "etewpt" because '_' is lower than 'w'. "etewptx" precedes "etex"
	 * because 'w' is lower than 'x'.
	 */
	public static final int dash_eta	= 0x7f080314;
	public static final int dash_eta_tot	= 0x7f080315;
	public static final int dash_eta_totx	= 0x7f080316;
	public static final int dash_etax	= 0x7f080317;
	public static final int dash_ete	= 0x7f080318;
	public static final int dash_ete_tot	= 0x7f080319;
	public static final int dash_ete_totx	= 0x7f08031a;
	public static final int dash_etewpt	= 0x7f08031b;
	public static final int dash_etewptx	= 0x7f08031c;
	public static final int dash_etex	= 0x7f08031d;
	public static final int dash_fat	= 0x7f08031e;
	public static final int dash_fatx	= 0x7f08031f;
	public static final int dash_fineza	= 0x7f080320;
	public static final int dash_finezax	= 0x7f080321;
	public static final int dash_gps_accurasy	= 0x7f080322;
	public static final int dash_gps_accurasyx	= 0x7f080323;
	public static final int dash_hdm	= 0x7f080324;
	public static final int dash_hdmx	= 0x7f080325;
	public static final int dash_heart_rate	= 0x7f080326;
	public static final int dash_heart_ratex	= 0x7f080327;
	public static final int dash_hum	= 0x7f080328;
	public static final int dash_humbt	= 0x7f080329;
	public static final int dash_humbtx	= 0x7f08032a;
	public static final int dash_humx	= 0x7f08032b;
	/**
	 * "lat" < "latlon" < "latlonx" < "latx" < "lon", so the bare "lat" and "latx" are three apart.
	 */
	public static final int dash_lat	= 0x7f08032c;
	public static final int dash_latlon	= 0x7f08032d;
	public static final int dash_latlonx	= 0x7f08032e;
	public static final int dash_latx	= 0x7f08032f;
	public static final int dash_lon	= 0x7f080330;
	public static final int dash_lonx	= 0x7f080331;
	public static final int dash_map_name	= 0x7f080332;
	public static final int dash_map_namex	= 0x7f080333;
	public static final int dash_max_heart	= 0x7f080334;
	public static final int dash_max_heartx	= 0x7f080335;
	public static final int dash_max_speed	= 0x7f080336;
	public static final int dash_max_speed_tot	= 0x7f080337;
	public static final int dash_max_speed_totx	= 0x7f080338;
	public static final int dash_max_speedx	= 0x7f080339;
	public static final int dash_min_heart	= 0x7f08033a;
	public static final int dash_min_heartx	= 0x7f08033b;
	public static final int dash_monitor_batery	= 0x7f08033c;
	public static final int dash_monitor_bateryx	= 0x7f08033d;
	public static final int dash_p1	= 0x7f08033e;
	public static final int dash_p1x	= 0x7f08033f;
	public static final int dash_p2	= 0x7f080340;
	public static final int dash_p2x	= 0x7f080341;
	public static final int dash_p3	= 0x7f080342;
	public static final int dash_p3x	= 0x7f080343;
	public static final int dash_p4	= 0x7f080344;
	public static final int dash_p4x	= 0x7f080345;
	public static final int dash_pies	= 0x7f080346;
	public static final int dash_pies_speed	= 0x7f080347;
	public static final int dash_pies_speedx	= 0x7f080348;
	public static final int dash_piesx	= 0x7f080349;
	public static final int dash_route_name	= 0x7f08034a;
	public static final int dash_route_namex	= 0x7f08034b;
	public static final int dash_sdm_batery	= 0x7f08034c;
	public static final int dash_sdm_bateryx	= 0x7f08034d;
	/**
	 * "sloope" precedes "slope" because the fourth character 'o' is lower than 'p'. That places
	 * both "sloope" names ahead of the ten "slope" names.
	 */
	public static final int dash_sloope_gps	= 0x7f08034e;
	public static final int dash_sloope_gpsx	= 0x7f08034f;
	public static final int dash_slope	= 0x7f080350;
	public static final int dash_slope_front	= 0x7f080351;
	public static final int dash_slope_frontx	= 0x7f080352;
	public static final int dash_slope_lat	= 0x7f080353;
	public static final int dash_slope_latx	= 0x7f080354;
	public static final int dash_slope_meta	= 0x7f080355;
	public static final int dash_slope_metax	= 0x7f080356;
	public static final int dash_slope_wpt	= 0x7f080357;
	public static final int dash_slope_wptx	= 0x7f080358;
	public static final int dash_slopex	= 0x7f080359;
	public static final int dash_speed	= 0x7f08035a;
	public static final int dash_speed_ant	= 0x7f08035b;
	public static final int dash_speed_antx	= 0x7f08035c;
	public static final int dash_speed_csc	= 0x7f08035d;
	public static final int dash_speed_cscx	= 0x7f08035e;
	public static final int dash_speed_v	= 0x7f08035f;
	public static final int dash_speed_vx	= 0x7f080360;
	public static final int dash_speedx	= 0x7f080361;
	public static final int dash_sunrise	= 0x7f080362;
	public static final int dash_sunrisex	= 0x7f080363;
	public static final int dash_sunset	= 0x7f080364;
	public static final int dash_sunsetx	= 0x7f080365;
	public static final int dash_surface	= 0x7f080366;
	public static final int dash_surfacex	= 0x7f080367;
	public static final int dash_t1	= 0x7f080368;
	public static final int dash_t1x	= 0x7f080369;
	public static final int dash_t2	= 0x7f08036a;
	public static final int dash_t2x	= 0x7f08036b;
	public static final int dash_t3	= 0x7f08036c;
	public static final int dash_t3x	= 0x7f08036d;
	public static final int dash_t4	= 0x7f08036e;
	public static final int dash_t4x	= 0x7f08036f;
	public static final int dash_target_wpt	= 0x7f080370;
	public static final int dash_target_wptx	= 0x7f080371;
	/**
	 * "temp" < "temp_ant…" < "temp_batery…" < "tempe" < "tempex" < "tempx", because '_' < 'e' <
	 * 'x'.
	 */
	public static final int dash_temp	= 0x7f080372;
	public static final int dash_temp_ant	= 0x7f080373;
	public static final int dash_temp_antx	= 0x7f080374;
	public static final int dash_temp_batery	= 0x7f080375;
	public static final int dash_temp_bateryx	= 0x7f080376;
	public static final int dash_tempe	= 0x7f080377;
	public static final int dash_tempex	= 0x7f080378;
	public static final int dash_tempx	= 0x7f080379;
	/**
	 * Eight names share the "time_recording_track" stem. The bare stem is first at 0x7f08037a and
	 * its 'x' form is last at 0x7f080381.
	 */
	public static final int dash_time_recording_track	= 0x7f08037a;
	public static final int dash_time_recording_track_mov	= 0x7f08037b;
	public static final int dash_time_recording_track_movx	= 0x7f08037c;
	public static final int dash_time_recording_track_tot	= 0x7f08037d;
	public static final int dash_time_recording_track_tot_mov	= 0x7f08037e;
	public static final int dash_time_recording_track_tot_movx	= 0x7f08037f;
	public static final int dash_time_recording_track_totx	= 0x7f080380;
	public static final int dash_time_recording_trackx	= 0x7f080381;
	public static final int dash_tmg	= 0x7f080382;
	public static final int dash_tmgx	= 0x7f080383;
	public static final int dash_twa	= 0x7f080384;
	public static final int dash_twax	= 0x7f080385;
	public static final int dash_tws	= 0x7f080386;
	public static final int dash_twsx	= 0x7f080387;
	public static final int dash_vert_speed	= 0x7f080388;
	public static final int dash_vert_speedx	= 0x7f080389;
	public static final int dash_vmg	= 0x7f08038a;
	public static final int dash_vmgx	= 0x7f08038b;
	public static final int dash_xte	= 0x7f08038c;
	public static final int dash_xtex	= 0x7f08038d;
	public static final int dash_zoom_level	= 0x7f08038e;
	public static final int dash_zoom_levelx	= 0x7f08038f;
	/**
	 * Follows every "dash_" name because the fifth character '_' is lower than 'e'.
	 */
	public static final int dashed_border	= 0x7f080390;
	public static final int design_bottom_navigation_item_background	= 0x7f080391;
	public static final int design_fab_background	= 0x7f080392;
	public static final int design_ic_visibility	= 0x7f080393;
	public static final int design_ic_visibility_off	= 0x7f080394;
	public static final int design_password_eye	= 0x7f080395;
	public static final int design_snackbar_background	= 0x7f080396;
	/**
	 * "dialog_bg" is a prefix of "dialog_bg_d", so it takes the lower value. "drag" follows
	 * because 'i' sorts before 'r'.
	 */
	public static final int dialog_bg	= 0x7f080397;
	public static final int dialog_bg_d	= 0x7f080398;
	public static final int drag	= 0x7f080399;
	public static final int drawable_aqui_s0	= 0x7f08039a;
	public static final int drawable_aqui_s1	= 0x7f08039b;
	public static final int drawable_aqui_s2	= 0x7f08039c;
	public static final int drawable_centro_view	= 0x7f08039d;
	public static final int drawable_ic_accept	= 0x7f08039e;
	public static final int drawable_ic_add	= 0x7f08039f;
	public static final int drawable_ic_minus	= 0x7f0803a0;
	public static final int drawable_ice_cancel	= 0x7f0803a1;
	public static final int escala_pendiente	= 0x7f0803a2;
	public static final int fondo_boton_click	= 0x7f0803a3;
	public static final int fondo_boton_select	= 0x7f0803a4;
	/**
	 * Digits precede '_', so select2, select3 and select4 come before "select_d", "select_l" and
	 * "select_r".
	 */
	public static final int fondo_boton_select2	= 0x7f0803a5;
	public static final int fondo_boton_select3	= 0x7f0803a6;
	public static final int fondo_boton_select4	= 0x7f0803a7;
	public static final int fondo_boton_select_d	= 0x7f0803a8;
	public static final int fondo_boton_select_l	= 0x7f0803a9;
	public static final int fondo_boton_select_r	= 0x7f0803aa;
	public static final int fondo_dash	= 0x7f0803ab;
	public static final int fondo_dash2	= 0x7f0803ac;
	/**
	 * "dash3_pressed" and "dash5_pressed" sort ahead of "dash_click" because digits are lower than
	 * '_'. "dash2" precedes "dash3" by its digit.
	 */
	public static final int fondo_dash3_pressed	= 0x7f0803ad;
	public static final int fondo_dash5_pressed	= 0x7f0803ae;
	public static final int fondo_dash_click	= 0x7f0803af;
	public static final int fondo_dash_click2	= 0x7f0803b0;
	public static final int fondo_dash_pressed	= 0x7f0803b1;
	public static final int fondo_orux_recuadro_rojo	= 0x7f0803b2;
	public static final int fondo_orux_recuadro_rojo_dt	= 0x7f0803b3;
	public static final int fondo_orux_recuadro_rojo_lt	= 0x7f0803b4;
	public static final int fondo_recuadro_rojo_nav	= 0x7f0803b5;
	public static final int fondo_status_bar	= 0x7f0803b6;
	public static final int fondo_status_bar2	= 0x7f0803b7;
	public static final int fondo_status_bar_d	= 0x7f0803b8;
	public static final int fondo_status_bar_d2	= 0x7f0803b9;
	public static final int fondo_trama_cl	= 0x7f0803ba;
	public static final int fondo_trama_claro	= 0x7f0803bb;
	public static final int fondo_trama_os	= 0x7f0803bc;
	public static final int fondo_trama_oscuro	= 0x7f0803bd;
	public static final int fondo_trama_rojo	= 0x7f0803be;
	public static final int gold_medal_64	= 0x7f0803bf;
	public static final int googleg_disabled_color_18	= 0x7f0803c0;
	public static final int googleg_standard_color_18	= 0x7f0803c1;
	public static final int gradiente	= 0x7f0803c2;
	public static final int header3	= 0x7f0803c3;
	/**
	 * "ic_ab" precedes "ic_action_overflow" because 'b' is lower than 'c'.
	 */
	public static final int ic_ab	= 0x7f0803c4;
	public static final int ic_action_overflow	= 0x7f0803c5;
	public static final int ic_action_overflowx	= 0x7f0803c6;
	public static final int ic_arrow_up	= 0x7f0803c7;
	public static final int ic_launcher	= 0x7f0803c8;
	public static final int ic_menu_refresh	= 0x7f0803c9;
	public static final int ic_mtrl_chip_checked_black	= 0x7f0803ca;
	public static final int ic_mtrl_chip_checked_circle	= 0x7f0803cb;
	public static final int ic_mtrl_chip_close_circle	= 0x7f0803cc;
	public static final int ic_stat_notificacion	= 0x7f0803cd;
	/**
	 * "icono" follows all "ic_" names because '_' (0x5F) is lower than 'o'.
	 */
	public static final int icono	= 0x7f0803ce;
	public static final int images	= 0x7f0803cf;
	/**
	 * "logo" < "logo_action_bar_claro" < "logo_action_bar_oscuro" < "logo_claro" < "logo_oscuro" <
	 * "logo_rojo".
	 */
	public static final int logo	= 0x7f0803d0;
	public static final int logo_action_bar_claro	= 0x7f0803d1;
	public static final int logo_action_bar_oscuro	= 0x7f0803d2;
	public static final int logo_claro	= 0x7f0803d3;
	public static final int logo_oscuro	= 0x7f0803d4;
	public static final int logo_rojo	= 0x7f0803d5;
	public static final int maps_online	= 0x7f0803d6;
	public static final int maps_onlinex	= 0x7f0803d7;
	/**
	 * "medal" < "medal2" < "medal2_b" < "medal2_s" < "medal_b" < "medal_s", because '2' is lower
	 * than '_'.
	 */
	public static final int medal	= 0x7f0803d8;
	public static final int medal2	= 0x7f0803d9;
	public static final int medal2_b	= 0x7f0803da;
	public static final int medal2_s	= 0x7f0803db;
	public static final int medal_b	= 0x7f0803dc;
	public static final int medal_s	= 0x7f0803dd;
	public static final int mtrl_snackbar_background	= 0x7f0803de;
	public static final int mtrl_tabs_default_indicator	= 0x7f0803df;
	public static final int navigation_empty_icon	= 0x7f0803e0;
	public static final int notification_action_background	= 0x7f0803e1;
	/**
	 * "notification_bg" prefixes the five longer bg names, and "low" precedes "normal". "notify_"
	 * comes after every "notification_" name because 'i' sorts before 'y'.
	 */
	public static final int notification_bg	= 0x7f0803e2;
	public static final int notification_bg_low	= 0x7f0803e3;
	public static final int notification_bg_low_normal	= 0x7f0803e4;
	public static final int notification_bg_low_pressed	= 0x7f0803e5;
	public static final int notification_bg_normal	= 0x7f0803e6;
	public static final int notification_bg_normal_pressed	= 0x7f0803e7;
	public static final int notification_icon_background	= 0x7f0803e8;
	public static final int notification_template_icon_bg	= 0x7f0803e9;
	public static final int notification_template_icon_low_bg	= 0x7f0803ea;
	public static final int notification_tile_bg	= 0x7f0803eb;
	public static final int notify_panel_notification_icon_bg	= 0x7f0803ec;
	public static final int null_db	= 0x7f0803ed;
	public static final int object_cylinder	= 0x7f0803ee;
	public static final int photo_file	= 0x7f0803ef;
	public static final int roj_trama_background	= 0x7f0803f0;
	public static final int scala100	= 0x7f0803f1;
	public static final int sd_card	= 0x7f0803f2;
	/**
	 * "sh_1" to "sh_4" take four consecutive values, 0x7f0803f3 to 0x7f0803f6. They precede
	 * "sicami" because 'h' sorts before 'i'.
	 */
	public static final int sh_1	= 0x7f0803f3;
	public static final int sh_2	= 0x7f0803f4;
	public static final int sh_3	= 0x7f0803f5;
	public static final int sh_4	= 0x7f0803f6;
	public static final int sicami_64	= 0x7f0803f7;
	public static final int sicami_64_d	= 0x7f0803f8;
	public static final int sicami_64_l	= 0x7f0803f9;
	public static final int silver_medal_64	= 0x7f0803fa;
	public static final int spw	= 0x7f0803fb;
	/**
	 * The "status_" block pairs names with either an 'x' form or an "_l" form, and each pair is
	 * adjacent here. No other name continues a base name with a character lower than the appended
	 * one.
	 */
	public static final int status_ais	= 0x7f0803fc;
	public static final int status_aisx	= 0x7f0803fd;
	public static final int status_aprs	= 0x7f0803fe;
	public static final int status_aprsx	= 0x7f0803ff;
	public static final int status_baro	= 0x7f080400;
	public static final int status_barox	= 0x7f080401;
	public static final int status_bell	= 0x7f080402;
	public static final int status_bell_l	= 0x7f080403;
	public static final int status_bk	= 0x7f080404;
	public static final int status_bkx	= 0x7f080405;
	public static final int status_box_s	= 0x7f080406;
	public static final int status_box_s_l	= 0x7f080407;
	public static final int status_brujula	= 0x7f080408;
	public static final int status_brujula_l	= 0x7f080409;
	public static final int status_direccion	= 0x7f08040a;
	public static final int status_direccion_l	= 0x7f08040b;
	public static final int status_envio_track	= 0x7f08040c;
	public static final int status_geofence	= 0x7f08040d;
	public static final int status_geofencex	= 0x7f08040e;
	public static final int status_gps	= 0x7f08040f;
	public static final int status_gps_l	= 0x7f080410;
	public static final int status_green	= 0x7f080411;
	public static final int status_green_l	= 0x7f080412;
	public static final int status_grid	= 0x7f080413;
	public static final int status_grid_utm	= 0x7f080414;
	public static final int status_grid_utmx	= 0x7f080415;
	public static final int status_gridx	= 0x7f080416;
	public static final int status_heart	= 0x7f080417;
	public static final int status_heart_l	= 0x7f080418;
	public static final int status_ic_capas	= 0x7f080419;
	public static final int status_ic_capas_l	= 0x7f08041a;
	public static final int status_ic_sos	= 0x7f08041b;
	public static final int status_ic_sos_l	= 0x7f08041c;
	public static final int status_ic_vario	= 0x7f08041d;
	public static final int status_ic_vario_l	= 0x7f08041e;
	public static final int status_map_scroll	= 0x7f08041f;
	public static final int status_map_scroll_l	= 0x7f080420;
	public static final int status_marker_arrow	= 0x7f080421;
	public static final int status_marker_arrow_l	= 0x7f080422;
	public static final int status_multitracking	= 0x7f080423;
	public static final int status_multitracking_l	= 0x7f080424;
	public static final int status_network_s	= 0x7f080425;
	public static final int status_network_s_l	= 0x7f080426;
	/**
	 * "red" < "red_l" < "redord" < "redord_l", because '_' sorts before 'o'.
	 */
	public static final int status_red	= 0x7f080427;
	public static final int status_red_l	= 0x7f080428;
	public static final int status_redord	= 0x7f080429;
	public static final int status_redord_l	= 0x7f08042a;
	public static final int status_route	= 0x7f08042b;
	public static final int status_route_l	= 0x7f08042c;
	public static final int status_shadows	= 0x7f08042d;
	public static final int status_shadowsx	= 0x7f08042e;
	public static final int status_st_ant	= 0x7f08042f;
	public static final int status_st_ant_l	= 0x7f080430;
	public static final int status_temp	= 0x7f080431;
	public static final int status_tempx	= 0x7f080432;
	public static final int status_track	= 0x7f080433;
	public static final int status_track_l	= 0x7f080434;
	/**
	 * "strava_64" follows every "status_" name because the third character 'a' is lower than 'r'.
	 */
	public static final int strava_64	= 0x7f080435;
	public static final int tab_indicator_ab_example	= 0x7f080436;
	public static final int tab_indicator_ab_example_l	= 0x7f080437;
	public static final int tab_selected_example	= 0x7f080438;
	public static final int tab_selected_example_l	= 0x7f080439;
	public static final int tab_selected_focused_example	= 0x7f08043a;
	public static final int tab_selected_pressed_example	= 0x7f08043b;
	public static final int tab_unselected_focused_example	= 0x7f08043c;
	public static final int tab_unselected_pressed_example	= 0x7f08043d;
	/**
	 * "text_file" precedes "texture" because '_' is lower than 'u'.
	 */
	public static final int text_file	= 0x7f08043e;
	public static final int texture	= 0x7f08043f;
	public static final int tooltip_frame_dark	= 0x7f080440;
	public static final int tooltip_frame_light	= 0x7f080441;
	public static final int transparent	= 0x7f080442;
	public static final int tuto1_img	= 0x7f080443;
	public static final int tuto2_img	= 0x7f080444;
	public static final int tuto3_img	= 0x7f080445;
	public static final int tuto4_img	= 0x7f080446;
	public static final int tuto5_img	= 0x7f080447;
	public static final int video_file	= 0x7f080448;
	/**
	 * 41 consecutive "w_" values, from 0x7f080449 to 0x7f080471, since 0x471 − 0x449 = 0x28 = 40.
	 */
	public static final int w_alarma	= 0x7f080449;
	public static final int w_ambulancia	= 0x7f08044a;
	public static final int w_antena	= 0x7f08044b;
	public static final int w_atm	= 0x7f08044c;
	public static final int w_barco	= 0x7f08044d;
	public static final int w_biblia	= 0x7f08044e;
	public static final int w_bici	= 0x7f08044f;
	public static final int w_bolera	= 0x7f080450;
	public static final int w_boya	= 0x7f080451;
	public static final int w_buceo	= 0x7f080452;
	public static final int w_bus	= 0x7f080453;
	/**
	 * "bus" follows "buceo" ('c' before 's'), and "caballo" precedes "cactus" ('b' before 'c').
	 */
	public static final int w_caballo	= 0x7f080454;
	public static final int w_cactus	= 0x7f080455;
	public static final int w_camion	= 0x7f080456;
	public static final int w_campana	= 0x7f080457;
	public static final int w_canyon	= 0x7f080458;
	public static final int w_casa	= 0x7f080459;
	public static final int w_castillo	= 0x7f08045a;
	public static final int w_cine	= 0x7f08045b;
	public static final int w_circo	= 0x7f08045c;
	public static final int w_discapaz	= 0x7f08045d;
	public static final int w_faro	= 0x7f08045e;
	public static final int w_globo	= 0x7f08045f;
	public static final int w_lavadora	= 0x7f080460;
	public static final int w_libro	= 0x7f080461;
	public static final int w_mail	= 0x7f080462;
	public static final int w_market	= 0x7f080463;
	public static final int w_mecanico	= 0x7f080464;
	public static final int w_moto	= 0x7f080465;
	public static final int w_muro	= 0x7f080466;
	public static final int w_musica	= 0x7f080467;
	public static final int w_pajaro	= 0x7f080468;
	public static final int w_personas	= 0x7f080469;
	public static final int w_police	= 0x7f08046a;
	public static final int w_quad	= 0x7f08046b;
	public static final int w_skate	= 0x7f08046c;
	public static final int w_submarino	= 0x7f08046d;
	public static final int w_target	= 0x7f08046e;
	public static final int w_tranvia	= 0x7f08046f;
	public static final int w_vaca	= 0x7f080470;
	public static final int w_viento	= 0x7f080471;
	/**
	 * "warn0" follows every "w_" name because '_' is lower than 'a'. "warn0" and "warn1" order by
	 * their last digit.
	 */
	public static final int warn0	= 0x7f080472;
	public static final int warn1	= 0x7f080473;
	public static final int widget_preview	= 0x7f080474;
	/**
	 * 76 consecutive "wpts_" values, from 0x7f080475 to 0x7f0804c0, since 0x4c0 − 0x475 = 0x4b =
	 * 75.
	 */
	public static final int wpts_agua	= 0x7f080475;
	public static final int wpts_airplane	= 0x7f080476;
	public static final int wpts_aparcamiento	= 0x7f080477;
	public static final int wpts_area_bano	= 0x7f080478;
	public static final int wpts_bano	= 0x7f080479;
	public static final int wpts_bar	= 0x7f08047a;
	public static final int wpts_bosque	= 0x7f08047b;
	public static final int wpts_cache	= 0x7f08047c;
	public static final int wpts_campgroupd	= 0x7f08047d;
	public static final int wpts_car	= 0x7f08047e;
	public static final int wpts_caza	= 0x7f08047f;
	public static final int wpts_centro_comercial	= 0x7f080480;
	public static final int wpts_city	= 0x7f080481;
	public static final int wpts_cruce	= 0x7f080482;
	public static final int wpts_cumbre	= 0x7f080483;
	public static final int wpts_dog	= 0x7f080484;
	public static final int wpts_ducha	= 0x7f080485;
	public static final int wpts_escuela	= 0x7f080486;
	public static final int wpts_fish	= 0x7f080487;
	public static final int wpts_flag_ini	= 0x7f080488;
	public static final int wpts_flag_meta	= 0x7f080489;
	public static final int wpts_foto	= 0x7f08048a;
	public static final int wpts_gas	= 0x7f08048b;
	public static final int wpts_golf	= 0x7f08048c;
	public static final int wpts_helicopter	= 0x7f08048d;
	public static final int wpts_hotel	= 0x7f08048e;
	public static final int wpts_info	= 0x7f08048f;
	public static final int wpts_km	= 0x7f080490;
	public static final int wpts_marina	= 0x7f080491;
	public static final int wpts_mina	= 0x7f080492;
	/**
	 * "paraca" < "parapente" ('c' before 'p'), and both precede "parque" ('a' before 'q').
	 */
	public static final int wpts_paraca	= 0x7f080493;
	public static final int wpts_parapente	= 0x7f080494;
	public static final int wpts_parque	= 0x7f080495;
	public static final int wpts_peligro	= 0x7f080496;
	public static final int wpts_persona	= 0x7f080497;
	public static final int wpts_phone	= 0x7f080498;
	public static final int wpts_picnic	= 0x7f080499;
	public static final int wpts_pin1	= 0x7f08049a;
	public static final int wpts_pin2	= 0x7f08049b;
	public static final int wpts_playa	= 0x7f08049c;
	public static final int wpts_poligon	= 0x7f08049d;
	public static final int wpts_presa	= 0x7f08049e;
	public static final int wpts_puente	= 0x7f08049f;
	public static final int wpts_punto_azul	= 0x7f0804a0;
	public static final int wpts_punto_rojo	= 0x7f0804a1;
	public static final int wpts_punto_rojo2	= 0x7f0804a2;
	public static final int wpts_punto_verde	= 0x7f0804a3;
	public static final int wpts_residencia	= 0x7f0804a4;
	public static final int wpts_rest	= 0x7f0804a5;
	/**
	 * "rot1" to "rot5" take five consecutive values, 0x7f0804a6 to 0x7f0804aa, in digit order.
	 */
	public static final int wpts_rot1	= 0x7f0804a6;
	public static final int wpts_rot2	= 0x7f0804a7;
	public static final int wpts_rot3	= 0x7f0804a8;
	public static final int wpts_rot4	= 0x7f0804a9;
	public static final int wpts_rot5	= 0x7f0804aa;
	public static final int wpts_sharp_der	= 0x7f0804ab;
	public static final int wpts_sharp_izq	= 0x7f0804ac;
	public static final int wpts_sky	= 0x7f0804ad;
	public static final int wpts_tren	= 0x7f0804ae;
	public static final int wpts_tunel	= 0x7f0804af;
	public static final int wpts_ultraligero	= 0x7f0804b0;
	public static final int wpts_ver	= 0x7f0804b1;
	/**
	 * "wpts_ver" precedes this run because 'v' sorts before 'w'. "wpts_waitpoint" follows it
	 * because '_' is lower than 'a'.
	 */
	public static final int wpts_w_der	= 0x7f0804b2;
	public static final int wpts_w_der_recto	= 0x7f0804b3;
	public static final int wpts_w_izq	= 0x7f0804b4;
	public static final int wpts_w_izq_recto	= 0x7f0804b5;
	public static final int wpts_w_k_der	= 0x7f0804b6;
	public static final int wpts_w_k_izq	= 0x7f0804b7;
	public static final int wpts_w_recto	= 0x7f0804b8;
	public static final int wpts_w_recto_der	= 0x7f0804b9;
	public static final int wpts_w_recto_izq	= 0x7f0804ba;
	public static final int wpts_w_recto_izq_der	= 0x7f0804bb;
	public static final int wpts_w_rotonda	= 0x7f0804bc;
	public static final int wpts_w_s_der	= 0x7f0804bd;
	public static final int wpts_w_s_izq	= 0x7f0804be;
	public static final int wpts_w_volver	= 0x7f0804bf;
	public static final int wpts_waitpoint	= 0x7f0804c0;
	/**
	 * Digits sort before letters, so "zoom_1" comes first, followed by "zoom_in" and "zoom_out".
	 */
	public static final int zoom_1	= 0x7f0804c1;
	public static final int zoom_in	= 0x7f0804c2;
	/**
	 * Last and highest value. 0x7f0804c3 − 0x7f080006 + 1 = 0x4be = 1214, which matches the number
	 * of fields, so the values have no gaps or repeats. In decimal this value is 2131231939, still
	 * below Integer.MAX_VALUE, so every constant is a positive int.
	 */
	public static final int zoom_out	= 0x7f0804c3;
}
