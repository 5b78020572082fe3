/*
 * Holds fixed int values under symbolic names, grouped into four static nested classes: Strings,
 * Layouts, Ids and Anims. Nothing reads or changes them at run time; other code refers to a number
 * through a qualified name such as R2.Strings.app_name. Most fields have initializers and so are
 * compile-time constants. A few in each class are blank finals, which that class's static block
 * fills in once when the class is initialized. Each class uses its own numeric band, and the four
 * bands do not overlap, so a value alone shows which class it belongs to.
 */
package com.miberen.resource;

/**
 * R2 is only a namespace: it declares no fields of its own, and its constructor does nothing.
 * Callers always go through a nested class. For example, R2.Strings.app_name yields 2131755088 and
 * R2.Layouts.about yields 2131427355. Because the class is final, no subclass can add members
 * under the same qualified names. The bands from lowest to highest are Anims (2130771968 to
 * 2130772002), Ids (2131296259 to 2131296993), Layouts (2131427328 to 2131427649) and Strings
 * (2131755008 to 2131755749), so no value appears in two classes.
 */
public final class R2 {

    /**
     * Strings uses the band from 2131755008 (Default) to 2131755749 (zoomlevel_out_of_range),
     * which is 742 possible values. There are 726 fields, so 16 values inside the band are left
     * unassigned; the gaps are noted where they occur. Values mostly rise in the character-code
     * order of the names. Uppercase letters come before '_', and '_' comes before lowercase
     * letters, which puts the capitalized names at the top. A few entries further down break that
     * order.
     */
    public static final class Strings {
        /**
         * Default holds the lowest string value. Any field added to this class needs a number in
         * the band that no other field here uses. If two names shared a value, code holding only
         * the int could not tell them apart.
         */
        public static final int Default = 2131755008;
        public static final int Goto = 2131755009;
        public static final int Help = 2131755010;
        public static final int Import = 2131755011;
        /**
         * The O_ names hold 2131755012 through 2131755018, ahead of every lowercase name, because
         * 'O' is an uppercase letter. The first lowercase name, abc_action_bar_home_description,
         * follows directly at 2131755019. The digits and underscores inside these names play no
         * part in the numbering.
         */
        public static final int O_already_existing = 2131755012;
        public static final int O_can_not_be_used_with_1 = 2131755013;
        public static final int O_does_not_exist = 2131755014;
        public static final int O_selected = 2131755015;
        public static final int O_trackpoints = 2131755016;
        public static final int O_tracks = 2131755017;
        public static final int O_waypoints = 2131755018;
        /**
         * The abc_ names run without a gap from 2131755019 to 2131755049
         * (abc_toolbar_collapse_description). about follows at 2131755050 because "abo" sorts
         * after "abc". Within the group, shorter names that are a prefix of longer ones come
         * first. For example, abc_action_bar_home_description (2131755019) comes before
         * abc_action_bar_home_description_format (2131755020).
         */
        public static final int abc_action_bar_home_description = 2131755019;
        public static final int abc_action_bar_home_description_format = 2131755020;
        public static final int abc_action_bar_home_subtitle_description_format = 2131755021;
        public static final int abc_action_bar_up_description = 2131755022;
        public static final int abc_action_menu_overflow_description = 2131755023;
        public static final int abc_action_mode_done = 2131755024;
        public static final int abc_activity_chooser_view_see_all = 2131755025;
        public static final int abc_activitychooserview_choose_application = 2131755026;
        public static final int abc_capital_off = 2131755027;
        public static final int abc_capital_on = 2131755028;
        public static final int abc_font_family_body_1_material = 2131755029;
        public static final int abc_font_family_body_2_material = 2131755030;
        public static final int abc_font_family_button_material = 2131755031;
        public static final int abc_font_family_caption_material = 2131755032;
        public static final int abc_font_family_display_1_material = 2131755033;
        public static final int abc_font_family_display_2_material = 2131755034;
        public static final int abc_font_family_display_3_material = 2131755035;
        public static final int abc_font_family_display_4_material = 2131755036;
        public static final int abc_font_family_headline_material = 2131755037;
        public static final int abc_font_family_menu_material = 2131755038;
        public static final int abc_font_family_subhead_material = 2131755039;
        public static final int abc_font_family_title_material = 2131755040;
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
         * Strings.about (2131755050) has a namesake in Layouts at 2131427355. The two are
         * unrelated fields in separate namespaces. The qualified name decides which one a caller
         * gets, and changing one has no effect on the other.
         */
        public static final int about = 2131755050;
        public static final int ac_save_track = 2131755051;
        public static final int acc_high = 2131755052;
        public static final int acc_low = 2131755053;
        public static final int acc_medium = 2131755054;
        public static final int acc_unreliable = 2131755055;
        public static final int acceleration = 2131755056;
        public static final int access_constraints = 2131755057;
        public static final int access_constraints_agree = 2131755058;
        public static final int accuracies = 2131755059;
        public static final int active = 2131755060;
        public static final int activity = 2131755061;
        /**
         * Between activity (2131755061) and add (2131755065), the values 2131755062 to 2131755064
         * are not assigned in this class. This is a gap in the numbering, not a reordering, and it
         * does not shift any later value.
         */
        public static final int add = 2131755065;
        /**
         * Here the numbers leave name order. add_miberen_map holds 2131755066, one below
         * add_garmin_map at 2131755067, although by name it would come after add_mapsforge_map
         * (2131755070). The rest of the add_ group, from add_garmin_map to add_wms_layer, follows
         * name order. Code that takes these values to be sorted by name would place this entry
         * wrongly.
         */
        public static final int add_miberen_map = 2131755066;
        public static final int add_garmin_map = 2131755067;
        public static final int add_local_map = 2131755068;
        public static final int add_map = 2131755069;
        public static final int add_mapsforge_map = 2131755070;
        public static final int add_ozi_map = 2131755071;
        public static final int add_raster_map = 2131755072;
        public static final int add_route_point = 2131755073;
        public static final int add_waypoint = 2131755074;
        public static final int add_wms_layer = 2131755075;
        public static final int aerial_distance = 2131755076;
        /**
         * after_purchase_msg has no initializer, so it is a blank final rather than a compile-time
         * constant. The static block at the end of Strings assigns it 2131755077, the single
         * number between aerial_distance (2131755076) and altitude (2131755078). Because it is not
         * a constant expression, it cannot be a switch case label or an annotation argument.
         * Reading it from another class starts Strings' static initialization first.
         */
        public static final int after_purchase_msg;
        public static final int altitude = 2131755078;
        public static final int altitude_max = 2131755079;
        public static final int altitude_min = 2131755080;
        public static final int altitude_min_max = 2131755081;
        public static final int altitudes = 2131755082;
        /**
         * an_error_occurred is another blank final. The static block gives it 2131755083, between
         * altitudes (2131755082) and analyzing (2131755084). Like every blank final, it must be
         * assigned exactly once before the static initializer finishes; with no assignment, or
         * with two, the class does not compile.
         */
        public static final int an_error_occurred;
        public static final int analyzing = 2131755084;
        public static final int anno_opentopo = 2131755085;
        /**
         * The values 2131755086 and 2131755087 are not assigned here: anno_opentopo holds
         * 2131755085 and app_name holds 2131755088. From app_name onward the numbers rise by one
         * per line until the next gap.
         */
        public static final int app_name = 2131755088;
        public static final int appbar_scrolling_view_behavior = 2131755089;
        public static final int append = 2131755090;
        public static final int append_waypoint = 2131755091;
        public static final int apply = 2131755092;
        public static final int arabic = 2131755093;
        public static final int area = 2131755094;
        public static final int attraction = 2131755095;
        public static final int available_shortform = 2131755096;
        public static final int back = 2131755097;
        public static final int backup = 2131755098;
        public static final int base_layer = 2131755099;
        public static final int base_url = 2131755100;
        public static final int bbox = 2131755101;
        public static final int bearing = 2131755102;
        public static final int bicycle = 2131755103;
        public static final int billing_model_one_time = 2131755104;
        public static final int billing_model_subscription = 2131755105;
        /**
         * The digit runs in these names, such as the 0_0_0 in blk_prg_msg_0_0_0, are just part of
         * the identifiers. The four blk_ fields take 2131755106 through 2131755109 in name order.
         */
        public static final int blk_desc_0_0 = 2131755106;
        public static final int blk_prg_msg_0_0_0 = 2131755107;
        public static final int blk_prg_msg_size_0_0 = 2131755108;
        public static final int blk_tilecount_estsize_0_0 = 2131755109;
        public static final int blue = 2131755110;
        public static final int bottom_sheet_behavior = 2131755111;
        public static final int breadcrumb = 2131755112;
        public static final int browse = 2131755113;
        public static final int bt_copy = 2131755114;
        public static final int bt_go_pro = 2131755115;
        public static final int bt_parse = 2131755116;
        public static final int bt_pause = 2131755117;
        public static final int built_in = 2131755118;
        public static final int buy = 2131755119;
        public static final int buy_button = 2131755120;
        public static final int buy_printed_map = 2131755121;
        public static final int cache_coverage = 2131755122;
        public static final int cache_data = 2131755123;
        public static final int cache_map = 2131755124;
        public static final int cached_maps = 2131755125;
        public static final int caching_map = 2131755126;
        public static final int camp = 2131755127;
        public static final int car = 2131755128;
        public static final int car_shortest = 2131755129;
        public static final int caravan = 2131755130;
        public static final int center = 2131755131;
        public static final int changes_saved = 2131755132;
        public static final int character_counter_pattern = 2131755133;
        public static final int chinese = 2131755134;
        public static final int choose_an_app_to_send_your_data = 2131755135;
        public static final int choose_map = 2131755136;
        public static final int clear_map = 2131755137;
        public static final int clear_route = 2131755138;
        public static final int close = 2131755139;
        public static final int colors_and_styles = 2131755140;
        public static final int common_google_play_services_unknown_issue = 2131755141;
        public static final int compass = 2131755142;
        public static final int compass_flat = 2131755143;
        public static final int configure_map = 2131755144;
        public static final int confirm_restore = 2131755145;
        public static final int contact = 2131755146;
        public static final int contact_mail = 2131755147;
        public static final int contact_website = 2131755148;
        public static final int continue_anyway = 2131755149;
        public static final int coord_format_specified_by_ref_system = 2131755150;
        public static final int coordinates = 2131755151;
        /**
         * The coords_latlon names show the prefix rule: coords_latlon (2131755152) comes before
         * coords_latlon_dm (2131755153), which comes before coords_latlon_dms (2131755154).
         * coords_mgrs follows at 2131755155 because 'm' sorts after 'l'.
         */
        public static final int coords_latlon = 2131755152;
        public static final int coords_latlon_dm = 2131755153;
        public static final int coords_latlon_dms = 2131755154;
        public static final int coords_mgrs = 2131755155;
        public static final int coords_nztm = 2131755156;
        public static final int coords_utm = 2131755157;
        public static final int copy_of_0 = 2131755158;
        public static final int copyright = 2131755159;
        public static final int danish = 2131755160;
        public static final int data_contained = 2131755161;
        public static final int data_fields = 2131755162;
        public static final int date = 2131755163;
        public static final int default_value_cb_units_list = 2131755164;
        public static final int default_value_pref_def_coord_format = 2131755165;
        /**
         * The value 2131755166 is skipped: default_value_pref_def_coord_format holds 2131755165
         * and degrees holds 2131755167.
         */
        public static final int degrees = 2131755167;
        public static final int delete = 2131755168;
        public static final int delete_0_item = 2131755169;
        public static final int delete_0_waypoints = 2131755170;
        public static final int delete_cache_confirm = 2131755171;
        public static final int delete_cached_data = 2131755172;
        public static final int delete_layer = 2131755173;
        public static final int delete_route_confirm = 2131755174;
        public static final int delete_route_point = 2131755175;
        public static final int delete_track_confirm = 2131755176;
        public static final int deleting_0 = 2131755177;
        public static final int deleting_cache = 2131755178;
        public static final int desc = 2131755179;
        public static final int description = 2131755180;
        public static final int direction = 2131755181;
        public static final int disable = 2131755182;
        public static final int disabled = 2131755183;
        public static final int disabled_items = 2131755184;
        public static final int discard = 2131755185;
        public static final int disconnect = 2131755186;
        public static final int dist_interval = 2131755187;
        public static final int distance = 2131755188;
        /**
         * The dlg_ group starts at 2131755193, not 2131755189. The four dlg_wrn_sdcard_ names
         * further down hold 2131755189 to 2131755192, although by name they come after
         * dlg_wrn_nogps_title (2131755227). So the lowest dlg_ value is dlg_wrn_sdcard_msg and the
         * highest is dlg_wrn_nogps_title. Reading the group top to bottom does not give rising
         * numbers.
         */
        public static final int dlg_bulkdownload_data_roaming_msg = 2131755193;
        public static final int dlg_bulkdownload_no_wifi_msg = 2131755194;
        public static final int dlg_delete_confirm_msg = 2131755195;
        public static final int dlg_discard_recorded_track_msg = 2131755196;
        public static final int dlg_feature_not_available_in_free_version_msg = 2131755197;
        public static final int dlg_first_start_help_hint_button = 2131755198;
        public static final int dlg_first_start_help_hint_msg = 2131755199;
        public static final int dlg_free_version_restricted_to_0_tracks_msg = 2131755200;
        public static final int dlg_free_version_restricted_to_0_waypoints_msg = 2131755201;
        public static final int dlg_layer_not_cacheable = 2131755202;
        public static final int dlg_map_out_of_bounds_msg = 2131755203;
        public static final int dlg_map_out_of_bounds_title = 2131755204;
        public static final int dlg_no_data_connection_msg = 2131755205;
        public static final int dlg_no_network_connection_msg = 2131755206;
        public static final int dlg_no_network_connection_title = 2131755207;
        public static final int dlg_pro_version_feature_title = 2131755208;
        public static final int dlg_rate_msg = 2131755209;
        public static final int dlg_restart_msg = 2131755210;
        public static final int dlg_save_changes_msg = 2131755211;
        public static final int dlg_save_changes_title = 2131755212;
        public static final int dlg_sd_root_msg = 2131755213;
        public static final int dlg_stop_goto_msg = 2131755214;
        public static final int dlg_stop_goto_title = 2131755215;
        public static final int dlg_stop_routing_msg = 2131755216;
        public static final int dlg_stop_routing_title = 2131755217;
        public static final int dlg_trackdata_present_msg = 2131755218;
        public static final int dlg_trackdata_present_title = 2131755219;
        public static final int dlg_warning_unsaved_changes_msg = 2131755220;
        public static final int dlg_waypoint_selected = 2131755221;
        public static final int dlg_wrn_cached_maps_intersects = 2131755222;
        public static final int dlg_wrn_kitkat_sdcard_0_0 = 2131755223;
        public static final int dlg_wrn_no_loc_provider_msg = 2131755224;
        public static final int dlg_wrn_no_loc_provider_title = 2131755225;
        public static final int dlg_wrn_nogps_msg = 2131755226;
        public static final int dlg_wrn_nogps_title = 2131755227;
        /**
         * These four dlg_wrn_sdcard_ fields are out of sequence. Their values, 2131755189 to
         * 2131755192, sit just after distance (2131755188) and below every other dlg_ field. The
         * next line, do_not_show_again, continues at 2131755228, one past dlg_wrn_nogps_title, so
         * no number is lost or duplicated around them.
         */
        public static final int dlg_wrn_sdcard_msg = 2131755189;
        public static final int dlg_wrn_sdcard_space_msg = 2131755190;
        public static final int dlg_wrn_sdcard_space_title = 2131755191;
        public static final int dlg_wrn_sdcard_title = 2131755192;
        public static final int do_not_show_again = 2131755228;
        public static final int do_nothing = 2131755229;
        public static final int download = 2131755230;
        public static final int download_mapsforge_map = 2131755231;
        public static final int duplicate_0_confirm = 2131755232;
        public static final int duration = 2131755233;
        public static final int easting = 2131755234;
        public static final int edit = 2131755235;
        public static final int edit_coordinates = 2131755236;
        public static final int edit_name = 2131755237;
        public static final int edit_on_map = 2131755238;
        public static final int edit_route_hint = 2131755239;
        public static final int edit_route_points = 2131755240;
        public static final int elevation = 2131755241;
        public static final int elevation_gain = 2131755242;
        public static final int elevation_gain_loss = 2131755243;
        public static final int elevation_loss = 2131755244;
        public static final int elevation_profile = 2131755245;
        public static final int empty_folder = 2131755246;
        public static final int enable = 2131755247;
        public static final int enabled = 2131755248;
        public static final int end = 2131755249;
        public static final int english = 2131755250;
        /**
         * The err_ names fill 2131755251 to 2131755256. error follows at 2131755257 because '_'
         * sorts before 'o': "err_" compares lower than "erro". error_occurred then comes at
         * 2131755258.
         */
        public static final int err_dir_0_already_exists = 2131755251;
        public static final int err_field_must_not_be_empty = 2131755252;
        public static final int err_invalid_format = 2131755253;
        public static final int err_no_input = 2131755254;
        public static final int err_out_of_range = 2131755255;
        public static final int err_service_not_idle = 2131755256;
        public static final int error = 2131755257;
        public static final int error_occurred = 2131755258;
        public static final int exit = 2131755259;
        public static final int exit_without_saving = 2131755260;
        public static final int experimental = 2131755261;
        public static final int export = 2131755262;
        public static final int export_all = 2131755263;
        public static final int export_to_0 = 2131755264;
        public static final int exported_to_0 = 2131755265;
        public static final int external = 2131755266;
        public static final int fetch_height_data = 2131755267;
        public static final int file = 2131755268;
        public static final int file_ext = 2131755269;
        public static final int files = 2131755270;
        public static final int filter = 2131755271;
        public static final int filter_active = 2131755272;
        /**
         * The value 2131755273 is not assigned: filter_active holds 2131755272 and the field on
         * this line holds 2131755274.
         */
        public static final int firebase_status_fmt = 2131755274;
        public static final int folder = 2131755275;
        public static final int folder_0_not_existing = 2131755276;
        public static final int follow_position = 2131755277;
        public static final int food = 2131755278;
        public static final int foot = 2131755279;
        public static final int french = 2131755280;
        public static final int from = 2131755281;
        /**
         * The value 2131755282 is skipped between from (2131755281) and this field (2131755283).
         */
        public static final int ge_not_installed = 2131755283;
        public static final int german = 2131755284;
        public static final int go_pro_banner_msg = 2131755285;
        public static final int go_pro_banner_title = 2131755286;
        /**
         * The values 2131755287 and 2131755288 are unassigned between go_pro_banner_title
         * (2131755286) and this field (2131755289).
         */
        public static final int google_cloud_print = 2131755289;
        /**
         * The value 2131755290 is skipped just before this field, which holds 2131755291.
         */
        public static final int google_iab_not_avail = 2131755291;
        public static final int google_status_fmt = 2131755292;
        /**
         * The value 2131755293 is skipped; goto_active holds 2131755294, and
         * goto_and_routing_active follows at 2131755295.
         */
        public static final int goto_active = 2131755294;
        public static final int goto_and_routing_active = 2131755295;
        public static final int green = 2131755296;
        public static final int grid = 2131755297;
        /**
         * By name, these two would come first among the hint_ entries, since 'a' sorts before 'c'.
         * Instead they hold 2131755314 and 2131755315, after hint_map_track_record_title at
         * 2131755313. Any ordering by value therefore puts them last in the hint_ group.
         */
        public static final int hint_add_waypoint_format_lat = 2131755314;
        public static final int hint_add_waypoint_format_lon = 2131755315;
        /**
         * Apart from the two hint_add_waypoint_ fields above, the hint_ entries run without a gap
         * from 2131755298 here to 2131755313. The group starts straight after grid at 2131755297.
         */
        public static final int hint_continue_msg = 2131755298;
        public static final int hint_et_enter_a_name = 2131755299;
        public static final int hint_long_press_entry_to_select = 2131755300;
        public static final int hint_map_add_waypoint = 2131755301;
        public static final int hint_map_add_waypoint_title = 2131755302;
        public static final int hint_map_datafields = 2131755303;
        public static final int hint_map_datafields_title = 2131755304;
        public static final int hint_map_end = 2131755305;
        public static final int hint_map_end_pro = 2131755306;
        public static final int hint_map_locate_me = 2131755307;
        public static final int hint_map_locate_me_title = 2131755308;
        public static final int hint_map_start = 2131755309;
        public static final int hint_map_toggle_layers = 2131755310;
        public static final int hint_map_toggle_layers_title = 2131755311;
        public static final int hint_map_track_record = 2131755312;
        public static final int hint_map_track_record_title = 2131755313;
        /**
         * historic resumes at 2131755316, one past hint_add_waypoint_format_lon (2131755315). The
         * out-of-order pair takes the two numbers that come before it, so no value is skipped.
         */
        public static final int historic = 2131755316;
        public static final int i_accept = 2131755317;
        public static final int i_do_not_accept = 2131755318;
        public static final int icon = 2131755319;
        public static final int image = 2131755320;
        public static final int img_file_ext = 2131755321;
        public static final int img_file_suffix = 2131755322;
        public static final int img_format = 2131755323;
        public static final int imperial = 2131755324;
        public static final int import_route = 2131755325;
        public static final int import_track = 2131755326;
        public static final int import_waypoints = 2131755327;
        public static final int imported = 2131755328;
        public static final int index = 2131755329;
        public static final int internal = 2131755330;
        public static final int italian = 2131755331;
        /**
         * item_already_owned is a blank final. The static block sets it to 2131755332, between
         * italian (2131755331) and japanese (2131755333).
         */
        public static final int item_already_owned;
        public static final int japanese = 2131755333;
        public static final int knots = 2131755334;
        public static final int korean = 2131755335;
        public static final int label = 2131755336;
        /**
         * The label_ names fill 2131755337 to 2131755350, and the plain label takes 2131755336
         * just before them. label_course comes before label_course_numeric because a name that is
         * a prefix sorts first. language follows at 2131755351.
         */
        public static final int label_acc = 2131755337;
        public static final int label_alt = 2131755338;
        public static final int label_course = 2131755339;
        public static final int label_course_numeric = 2131755340;
        public static final int label_last_fix = 2131755341;
        public static final int label_lat = 2131755342;
        public static final int label_latlon = 2131755343;
        public static final int label_lon = 2131755344;
        public static final int label_odometer = 2131755345;
        public static final int label_speed = 2131755346;
        public static final int label_speed_avg = 2131755347;
        public static final int label_speed_max = 2131755348;
        public static final int label_speedometer = 2131755349;
        public static final int label_time_on_track = 2131755350;
        public static final int language = 2131755351;
        public static final int large = 2131755352;
        public static final int last_known_location = 2131755353;
        public static final int last_known_location_0 = 2131755354;
        public static final int later = 2131755355;
        public static final int latitude = 2131755356;
        public static final int layer = 2131755357;
        public static final int layer_0_added_switch_to_it = 2131755358;
        public static final int layer_contains_no_data_at_location = 2131755359;
        public static final int layer_details = 2131755360;
        public static final int layer_in_use_not_deactivatable = 2131755361;
        public static final int layer_name_bing_aerial = 2131755362;
        public static final int layer_name_bing_road = 2131755363;
        public static final int layer_name_bing_sat = 2131755364;
        public static final int layer_name_earth_at_night = 2131755365;
        public static final int layer_name_esri_aerial = 2131755366;
        public static final int layer_name_esri_street = 2131755367;
        public static final int layer_name_esri_topo = 2131755368;
        public static final int layer_name_google_road = 2131755369;
        public static final int layer_name_google_sat = 2131755370;
        public static final int layer_name_google_terrain = 2131755371;
        public static final int layer_name_ocm = 2131755372;
        public static final int layer_name_opentopo = 2131755373;
        public static final int layer_name_osm = 2131755374;
        public static final int layer_name_rendered_composed = 2131755375;
        public static final int layer_name_tf_landscape = 2131755376;
        public static final int layer_name_tf_outdoors = 2131755377;
        public static final int layer_name_tf_spinal_map = 2131755378;
        public static final int layer_name_tf_transport = 2131755379;
        /**
         * The values 2131755380 to 2131755382 are unassigned between the last layer_name_ entry
         * (2131755379) and this field. The same name appears in Layouts with 2131427467.
         * R2.Strings.lc_failed and R2.Layouts.lc_failed are separate fields with separate values.
         */
        public static final int lc_failed = 2131755383;
        public static final int length_0 = 2131755384;
        public static final int lens = 2131755385;
        public static final int license_agreement = 2131755386;
        public static final int license_check_failed = 2131755387;
        public static final int license_check_successful = 2131755388;
        public static final int line_width = 2131755389;
        public static final int loading_please_wait = 2131755390;
        public static final int local_cache_name = 2131755391;
        public static final int location = 2131755392;
        public static final int longitude = 2131755393;
        public static final int manage = 2131755394;
        public static final int manage_layers = 2131755395;
        public static final int manage_storage = 2131755396;
        public static final int map = 2131755397;
        public static final int map_center_coords = 2131755398;
        public static final int map_layer_no_longer_exists = 2131755399;
        public static final int map_legend = 2131755400;
        public static final int map_legend_overlay = 2131755401;
        public static final int map_ref_epsg4267 = 2131755402;
        public static final int map_ref_wgs84 = 2131755403;
        public static final int maps = 2131755404;
        public static final int marker = 2131755405;
        public static final int max = 2131755406;
        public static final int max_zoom_level = 2131755407;
        public static final int measure = 2131755408;
        public static final int metric = 2131755409;
        public static final int mgrs_coordinates = 2131755410;
        public static final int mgrs_string = 2131755411;
        public static final int min = 2131755412;
        public static final int min_zoom_level = 2131755413;
        public static final int minutes = 2131755414;
        public static final int more_info = 2131755415;
        public static final int move = 2131755416;
        public static final int msg_body_share_location_0 = 2131755417;
        public static final int mtb = 2131755418;
        public static final int my_location = 2131755419;
        public static final int name = 2131755420;
        public static final int nautical = 2131755421;
        public static final int nav_actions = 2131755422;
        public static final int network_only = 2131755423;
        public static final int network_only_sum = 2131755424;
        public static final int never = 2131755425;
        public static final int new_folder = 2131755426;
        public static final int new_layer = 2131755427;
        public static final int new_route = 2131755428;
        public static final int new_waypoint = 2131755429;
        public static final int nexrad_animation = 2131755430;
        public static final int next = 2131755431;
        public static final int no_activity_found_to_open_0 = 2131755432;
        public static final int no_base_layers = 2131755433;
        public static final int no_cache = 2131755434;
        public static final int no_cached_maps = 2131755435;
        public static final int no_data = 2131755436;
        public static final int no_disabled_layers = 2131755437;
        public static final int no_items = 2131755438;
        public static final int no_items_matching_filter = 2131755439;
        public static final int no_known_last_location = 2131755440;
        /**
         * no_network_connection is a blank final. The static block assigns it 2131755441, the
         * value between no_known_last_location (2131755440) and no_overlays (2131755442).
         */
        public static final int no_network_connection;
        public static final int no_overlays = 2131755442;
        public static final int no_purchase = 2131755443;
        public static final int no_results = 2131755444;
        public static final int no_routes_yet = 2131755445;
        public static final int no_tasks_running = 2131755446;
        public static final int no_track_recorded = 2131755447;
        public static final int no_tracks_yet = 2131755448;
        public static final int no_waypoints_yet = 2131755449;
        public static final int normal = 2131755450;
        public static final int north_up = 2131755451;
        public static final int northing = 2131755452;
        public static final int not_a_bitmap = 2131755453;
        public static final int not_available = 2131755454;
        public static final int note = 2131755455;
        public static final int note_routes_0_points_limitation = 2131755456;
        public static final int nothing_found = 2131755457;
        public static final int nothing_found_for_0 = 2131755458;
        public static final int on_goto_or_track_record = 2131755459;
        public static final int on_long_click = 2131755460;
        public static final int op_cancelled = 2131755461;
        public static final int op_finished_successfully = 2131755462;
        public static final int op_finished_with_errors = 2131755463;
        public static final int op_in_progress = 2131755464;
        public static final int opacity = 2131755465;
        public static final int open = 2131755466;
        public static final int open_in_browser = 2131755467;
        public static final int open_settings = 2131755468;
        public static final int orange = 2131755469;
        public static final int order_by___ = 2131755470;
        public static final int overlay = 2131755471;
        public static final int overlay_grid_latlon = 2131755472;
        public static final int overlay_grid_mgrs = 2131755473;
        public static final int overlay_grid_utm = 2131755474;
        public static final int overlay_name_atl_hillshading = 2131755475;
        public static final int overlay_name_open_sea = 2131755476;
        public static final int overlays = 2131755477;
        public static final int overzoom = 2131755478;
        public static final int overzoom_active = 2131755479;
        public static final int overzoom_note = 2131755480;
        public static final int overzoom_pref_summary = 2131755481;
        public static final int password_toggle_content_description = 2131755482;
        public static final int path = 2131755483;
        public static final int path_folder = 2131755484;
        public static final int path_password_eye = 2131755485;
        public static final int path_password_eye_mask_strike_through = 2131755486;
        public static final int path_password_eye_mask_visible = 2131755487;
        public static final int path_password_strike_through = 2131755488;
        public static final int pedestrian = 2131755489;
        public static final int permission_ext_storage_note = 2131755490;
        public static final int permission_ext_storage_title = 2131755491;
        public static final int permission_location_note = 2131755492;
        public static final int permission_location_title = 2131755493;
        public static final int pgr_calculating = 2131755494;
        public static final int pgr_exporting = 2131755495;
        public static final int pgr_saving = 2131755496;
        public static final int pgr_searching = 2131755497;
        public static final int photo = 2131755498;
        public static final int play_in_ge = 2131755499;
        public static final int please_select_an_item = 2131755500;
        public static final int please_select_track = 2131755501;
        public static final int please_stop_it_and_try_again = 2131755502;
        public static final int pointer = 2131755503;
        public static final int points = 2131755504;
        /**
         * preferences (2131755505) comes before all the prefs_ names. The two names share "pref",
         * and the next characters are 'e' and 's'. The prefs_ entries then run without a gap from
         * 2131755506 to 2131755549 (prefs_tablet_waypoint_list_on_map).
         */
        public static final int preferences = 2131755505;
        public static final int prefs_activity_colors_and_styles = 2131755506;
        public static final int prefs_activity_common = 2131755507;
        public static final int prefs_activity_locate_me = 2131755508;
        public static final int prefs_activity_map = 2131755509;
        public static final int prefs_activity_map_datafields = 2131755510;
        public static final int prefs_activity_map_gridoverlays = 2131755511;
        public static final int prefs_activity_map_marker = 2131755512;
        public static final int prefs_activity_tablet = 2131755513;
        public static final int prefs_activity_units_and_formats = 2131755514;
        public static final int prefs_activity_workflow = 2131755515;
        public static final int prefs_cat_common = 2131755516;
        public static final int prefs_cat_map = 2131755517;
        public static final int prefs_cat_power = 2131755518;
        public static final int prefs_cat_power_settings = 2131755519;
        public static final int prefs_cat_vmaps = 2131755520;
        public static final int prefs_cat_workflow = 2131755521;
        public static final int prefs_def_coord_ref = 2131755522;
        public static final int prefs_def_coords = 2131755523;
        public static final int prefs_def_map_datum = 2131755524;
        public static final int prefs_key_basescale = 2131755525;
        public static final int prefs_key_beep_on_fix = 2131755526;
        public static final int prefs_key_draw_overlays_on_zoom = 2131755527;
        public static final int prefs_key_goto_stop_dist = 2131755528;
        public static final int prefs_key_keep_display_active = 2131755529;
        public static final int prefs_key_livetrack_type = 2131755530;
        public static final int prefs_key_locoverlay_size = 2131755531;
        public static final int prefs_key_map_orientation = 2131755532;
        public static final int prefs_key_map_pinch_rotate = 2131755533;
        public static final int prefs_key_mapscale = 2131755534;
        public static final int prefs_key_onmap_dfields = 2131755535;
        public static final int prefs_key_overzoom = 2131755536;
        public static final int prefs_key_scale = 2131755537;
        public static final int prefs_key_sd_cache_root = 2131755538;
        public static final int prefs_key_show_tut_action = 2131755539;
        public static final int prefs_key_tap_zoom = 2131755540;
        public static final int prefs_key_units = 2131755541;
        public static final int prefs_key_vmaps_textscale = 2131755542;
        public static final int prefs_key_wf_track_save = 2131755543;
        public static final int prefs_key_zoom_animation = 2131755544;
        public static final int prefs_locate_me_auto_stop = 2131755545;
        public static final int prefs_tablet = 2131755546;
        public static final int prefs_tablet_route_list_on_map = 2131755547;
        public static final int prefs_tablet_track_list_on_map = 2131755548;
        public static final int prefs_tablet_waypoint_list_on_map = 2131755549;
        public static final int press_back_once_more_to_finish = 2131755550;
        public static final int preview = 2131755551;
        public static final int print = 2131755552;
        /**
         * The value 2131755553 is unassigned between print (2131755552) and this field
         * (2131755554). The pt_epsg fields follow the character order of their digits, not their
         * numeric size. For example, pt_epsg26918 (2131755557) comes before pt_epsg3006
         * (2131755558), because '2' sorts before '3'.
         */
        public static final int pt_epsg2030 = 2131755554;
        public static final int pt_epsg2193 = 2131755555;
        public static final int pt_epsg2263 = 2131755556;
        public static final int pt_epsg26918 = 2131755557;
        public static final int pt_epsg3006 = 2131755558;
        public static final int pt_epsg32118 = 2131755559;
        public static final int pt_epsg32618 = 2131755560;
        public static final int pt_epsg3347 = 2131755561;
        public static final int pt_epsg3348 = 2131755562;
        public static final int pt_epsg4326 = 2131755563;
        public static final int pt_us_cconic = 2131755564;
        public static final int purchase = 2131755565;
        public static final int qst_delete_0 = 2131755566;
        public static final int quest_open_file_0 = 2131755567;
        public static final int quest_select_0 = 2131755568;
        public static final int quit = 2131755569;
        public static final int radar = 2131755570;
        public static final int rate = 2131755571;
        public static final int rate_msg = 2131755572;
        public static final int ready_for_import = 2131755573;
        public static final int record_track = 2131755574;
        public static final int recording_track = 2131755575;
        public static final int red = 2131755576;
        public static final int redo = 2131755577;
        public static final int removing_empty_folder = 2131755578;
        public static final int rename = 2131755579;
        public static final int replace_0_with___ = 2131755580;
        public static final int replace_with = 2131755581;
        public static final int request_0 = 2131755582;
        public static final int requests_0 = 2131755583;
        public static final int reset = 2131755584;
        public static final int reset_layout = 2131755585;
        public static final int reset_value = 2131755586;
        public static final int reset_values = 2131755587;
        public static final int resolution = 2131755588;
        public static final int restart = 2131755589;
        public static final int restart_now = 2131755590;
        public static final int restore = 2131755591;
        public static final int restore_purchases = 2131755592;
        public static final int retry = 2131755593;
        public static final int reverse_geocoding = 2131755594;
        public static final int reverse_route = 2131755595;
        public static final int reversed = 2131755596;
        public static final int revision = 2131755597;
        public static final int route = 2131755598;
        public static final int route_deleted = 2131755599;
        public static final int route_dist_on_route_to_end = 2131755600;
        public static final int route_saved = 2131755601;
        public static final int route_started = 2131755602;
        public static final int route_updated = 2131755603;
        public static final int routepoints = 2131755604;
        public static final int routes = 2131755605;
        public static final int routing_active = 2131755606;
        public static final int ruler = 2131755607;
        public static final int run_in_bg = 2131755608;
        public static final int russian = 2131755609;
        /**
         * s1 to s6 hold the consecutive values 2131755610 to 2131755615, so adding 1 to one gives
         * the next, and s1 + 5 equals s6. They stay adjacent only while no field whose name sorts
         * between them is numbered in.
         */
        public static final int s1 = 2131755610;
        public static final int s2 = 2131755611;
        public static final int s3 = 2131755612;
        public static final int s4 = 2131755613;
        public static final int s5 = 2131755614;
        public static final int s6 = 2131755615;
        public static final int save = 2131755616;
        public static final int save_anyway = 2131755617;
        public static final int save_as_img = 2131755618;
        public static final int save_as_waypoint = 2131755619;
        public static final int scaling = 2131755620;
        public static final int search = 2131755621;
        public static final int search_menu_title = 2131755622;
        public static final int search_results = 2131755623;
        public static final int seconds = 2131755624;
        public static final int segments = 2131755625;
        public static final int select = 2131755626;
        public static final int select_a_folder = 2131755627;
        public static final int select_all = 2131755628;
        public static final int select_cache_root = 2131755629;
        public static final int select_icon = 2131755630;
        public static final int select_route = 2131755631;
        public static final int select_waypoint = 2131755632;
        public static final int selected_folder_not_writable = 2131755633;
        public static final int service_started = 2131755634;
        public static final int service_stopped = 2131755635;
        public static final int set = 2131755636;
        public static final int set_map_to_bounds = 2131755637;
        public static final int settings = 2131755638;
        public static final int share = 2131755639;
        public static final int share_location = 2131755640;
        public static final int shelter = 2131755641;
        /**
         * shop is a blank final. The static block gives it 2131755642, between shelter
         * (2131755641) and show_bbox (2131755643).
         */
        public static final int shop;
        public static final int show_bbox = 2131755643;
        public static final int show_details = 2131755644;
        public static final int show_on_map = 2131755645;
        public static final int sign_in = 2131755646;
        public static final int sign_out = 2131755647;
        public static final int signed_out = 2131755648;
        public static final int size = 2131755649;
        public static final int small = 2131755650;
        public static final int software_licenses = 2131755651;
        public static final int sorting = 2131755652;
        public static final int spanish = 2131755653;
        public static final int specify_bbox = 2131755654;
        public static final int speed_max = 2131755655;
        public static final int speeds = 2131755656;
        public static final int start = 2131755657;
        public static final int start_google_navigation = 2131755658;
        public static final int start_route = 2131755659;
        public static final int state = 2131755660;
        public static final int status_bar_notification_info_overflow = 2131755661;
        public static final int stop = 2131755662;
        public static final int stop_all = 2131755663;
        public static final int stop_and_quit = 2131755664;
        public static final int stopped_due_to_network_change = 2131755665;
        public static final int suggestions = 2131755666;
        public static final int sunrise = 2131755667;
        public static final int sunrise_sunset = 2131755668;
        public static final int sunset = 2131755669;
        public static final int swedish = 2131755670;
        public static final int switch_map = 2131755671;
        public static final int synchronize = 2131755672;
        public static final int synchronize_folder = 2131755673;
        public static final int targetPackage = 2131755674;
        public static final int test = 2131755675;
        public static final int text = 2131755676;
        public static final int text_size = 2131755677;
        public static final int the_following_operations_are_running = 2131755678;
        public static final int tile_server = 2131755679;
        public static final int tiled_overlays = 2131755680;
        public static final int time = 2131755681;
        public static final int time_interval = 2131755682;
        public static final int times = 2131755683;
        public static final int title = 2131755684;
        public static final int to = 2131755685;
        /**
         * The two toast_ fields hold 2131755686 and 2131755687 in name order. toolbar_bottom
         * follows at 2131755688 because 'o' sorts after 'a'.
         */
        public static final int toast_end_of_route_reached = 2131755686;
        public static final int toast_goto_target_reached = 2131755687;
        public static final int toolbar_bottom = 2131755688;
        public static final int total = 2131755689;
        public static final int track = 2131755690;
        public static final int track_back = 2131755691;
        public static final int track_deleted = 2131755692;
        public static final int track_details = 2131755693;
        public static final int track_record = 2131755694;
        public static final int track_saved = 2131755695;
        public static final int track_up = 2131755696;
        public static final int tracks = 2131755697;
        public static final int transparency = 2131755698;
        public static final int trip = 2131755699;
        public static final int tripmaster = 2131755700;
        public static final int tut_action_more_overflow = 2131755701;
        public static final int tut_in_app_nav_msg = 2131755702;
        public static final int tut_in_app_nav_title = 2131755703;
        public static final int tut_maplegend_msg = 2131755704;
        public static final int tut_nav_msg = 2131755705;
        public static final int tut_nav_title = 2131755706;
        public static final int tut_scaling_msg = 2131755707;
        public static final int tut_scaling_title = 2131755708;
        public static final int tut_whats_new_msg = 2131755709;
        public static final int tut_whats_new_title = 2131755710;
        public static final int tutorial = 2131755711;
        public static final int type = 2131755712;
        /**
         * type_one_time_fee and type_subscription are both blank finals. The static block fills
         * them with 2131755713 and 2131755714, the two numbers between type (2131755712) and undo
         * (2131755715). Both names begin with type, so they follow it in prefix order.
         */
        public static final int type_one_time_fee;
        public static final int type_subscription;
        public static final int undo = 2131755715;
        public static final int units_and_formats = 2131755716;
        public static final int unknown = 2131755717;
        public static final int unknown_type = 2131755718;
        public static final int unlicensed_dialog_body = 2131755719;
        public static final int unlicensed_dialog_title = 2131755720;
        public static final int updating = 2131755721;
        public static final int url_scheme = 2131755722;
        public static final int use_with_other_apps = 2131755723;
        public static final int user_defined = 2131755724;
        public static final int utm_coordinates = 2131755725;
        public static final int utm_zone = 2131755726;
        public static final int value_out_of_range = 2131755727;
        public static final int vehicle = 2131755728;
        public static final int version = 2131755729;
        public static final int view = 2131755730;
        public static final int visible = 2131755731;
        public static final int waiting_for_gps_fix = 2131755732;
        public static final int waiting_for_layer_ready = 2131755733;
        public static final int waiting_for_location = 2131755734;
        public static final int warning_powersave_mode = 2131755735;
        public static final int waypoint = 2131755736;
        public static final int waypoint_0_created = 2131755737;
        public static final int waypoint_0_removed = 2131755738;
        public static final int waypoints = 2131755739;
        public static final int waypoints_search_hint = 2131755740;
        public static final int whats_new = 2131755741;
        public static final int wms_server_url = 2131755742;
        public static final int wmst_layers_need_network = 2131755743;
        public static final int world = 2131755744;
        public static final int yellow = 2131755745;
        public static final int zoom_in = 2131755746;
        public static final int zoom_out = 2131755747;
        public static final int zoomlevel = 2131755748;
        /**
         * zoomlevel_out_of_range holds 2131755749, the highest string value. Layouts, Ids and
         * Anims all use numbers below 2131755008, so no Strings value equals a value in another
         * nested class.
         */
        public static final int zoomlevel_out_of_range = 2131755749;

        static {
            // This block runs once, when Strings is first initialized, and assigns the seven blank
            // finals declared above. Each must be assigned exactly once; leaving one out or
            // assigning it twice stops the class from compiling. Because these seven are read at
            // run time, a change here reaches callers without recompiling them. Fields with
            // initializers, by contrast, are copied into calling code when that code is compiled.
            after_purchase_msg = 2131755077;
            an_error_occurred = 2131755083;
            item_already_owned = 2131755332;
            no_network_connection = 2131755441;
            shop = 2131755642;
            type_one_time_fee = 2131755713;
            // The order of the assignments in this block does not matter. Each line sets one
            // independent field, and no assignment reads another field.
            type_subscription = 2131755714;
        }
    }

    /**
     * Layouts uses the band from 2131427328 (abc_action_bar_title_item) to 2131427649
     * (zoomslider_fragment), which is 322 values. The band is dense: 321 fields use every value
     * except 2131427374. Apart from that one gap, the numbers rise by exactly one per field in
     * name order. That includes the two blank finals that the static block sets.
     */
    public static final class Layouts {
        /**
         * The abc_ layout names fill 2131427328 to 2131427354 without a gap, ending with
         * abc_select_dialog_material. about follows at 2131427355.
         */
        public static final int abc_action_bar_title_item = 2131427328;
        public static final int abc_action_bar_up_container = 2131427329;
        public static final int abc_action_bar_view_list_nav_layout = 2131427330;
        public static final int abc_action_menu_item_layout = 2131427331;
        public static final int abc_action_menu_layout = 2131427332;
        public static final int abc_action_mode_bar = 2131427333;
        public static final int abc_action_mode_close_item_material = 2131427334;
        public static final int abc_activity_chooser_view = 2131427335;
        public static final int abc_activity_chooser_view_list_item = 2131427336;
        public static final int abc_alert_dialog_button_bar_material = 2131427337;
        public static final int abc_alert_dialog_material = 2131427338;
        public static final int abc_alert_dialog_title_material = 2131427339;
        public static final int abc_dialog_title_material = 2131427340;
        public static final int abc_expanded_menu_layout = 2131427341;
        public static final int abc_list_menu_item_checkbox = 2131427342;
        public static final int abc_list_menu_item_icon = 2131427343;
        public static final int abc_list_menu_item_layout = 2131427344;
        public static final int abc_list_menu_item_radio = 2131427345;
        public static final int abc_popup_menu_header_item_layout = 2131427346;
        public static final int abc_popup_menu_item_layout = 2131427347;
        public static final int abc_screen_content_include = 2131427348;
        public static final int abc_screen_simple = 2131427349;
        public static final int abc_screen_simple_overlay_action_mode = 2131427350;
        public static final int abc_screen_toolbar = 2131427351;
        public static final int abc_search_dropdown_item_icons_2line = 2131427352;
        public static final int abc_search_view = 2131427353;
        public static final int abc_select_dialog_material = 2131427354;
        /**
         * Layouts.about shares its name with Strings.about (2131755050) but not its value. Each
         * nested class resolves names on its own, so a change to one leaves the other untouched.
         */
        public static final int about = 2131427355;
        public static final int abstract_clabel_label = 2131427356;
        public static final int abstract_clabel_more_overflow = 2131427357;
        public static final int abstract_clabel_unit = 2131427358;
        public static final int abstract_clabel_value_text = 2131427359;
        public static final int actionmode_editroute_routing = 2131427360;
        public static final int actionmode_measure_type = 2131427361;
        public static final int actionview_measure = 2131427362;
        public static final int actionview_p2peditroute = 2131427363;
        public static final int activity_tripmaster = 2131427364;
        public static final int add_layer_group_zoomlevel1 = 2131427365;
        public static final int add_local_cache_archive = 2131427366;
        public static final int add_local_cache_layer = 2131427367;
        public static final int add_wms_layer = 2131427368;
        public static final int add_wms_layer_0_enter_url = 2131427369;
        public static final int add_wms_layer_1_desc = 2131427370;
        public static final int add_wms_layer_2_layer_selection = 2131427371;
        public static final int add_wms_layer_3_preview = 2131427372;
        /**
         * adfree holds 2131427373. The next value, 2131427374, is the only one in the Layouts band
         * with no field; banner_gopro takes 2131427375. Ids has its own adfree field with
         * 2131296290.
         */
        public static final int adfree = 2131427373;
        public static final int banner_gopro = 2131427375;
        public static final int bulkdownload_list_activity = 2131427376;
        public static final int cache_coverage_activity = 2131427377;
        public static final int cache_coverage_fragment = 2131427378;
        public static final int cache_coverage_on_map_fragment = 2131427379;
        public static final int cfg_surfaceimg = 2131427380;
        public static final int cp_panel_visible_and_center = 2131427381;
        public static final int cpanel_new_route = 2131427382;
        public static final int cpanel_track = 2131427383;
        public static final int cpanel_waypoint = 2131427384;
        public static final int createcachezip = 2131427385;
        public static final int datafield_ccompassview = 2131427386;
        public static final int datafield_cdirectionview = 2131427387;
        public static final int datafield_cflatcompassview = 2131427388;
        public static final int datafield_clabel = 2131427389;
        public static final int datafield_cspeedometerview = 2131427390;
        public static final int datafield_multiline_clabel = 2131427391;
        /**
         * The design_ group runs from 2131427392 to 2131427405 without a gap.
         * design_menu_item_action_area (2131427398) has a namesake in Ids at 2131296437; they are
         * in separate bands and unrelated.
         */
        public static final int design_bottom_navigation_item = 2131427392;
        public static final int design_bottom_sheet_dialog = 2131427393;
        public static final int design_layout_snackbar = 2131427394;
        public static final int design_layout_snackbar_include = 2131427395;
        public static final int design_layout_tab_icon = 2131427396;
        public static final int design_layout_tab_text = 2131427397;
        public static final int design_menu_item_action_area = 2131427398;
        public static final int design_navigation_item = 2131427399;
        public static final int design_navigation_item_header = 2131427400;
        public static final int design_navigation_item_separator = 2131427401;
        public static final int design_navigation_item_subheader = 2131427402;
        public static final int design_navigation_menu = 2131427403;
        public static final int design_navigation_menu_item = 2131427404;
        public static final int design_text_input_password_icon = 2131427405;
        /**
         * The dlg_ layout names fill 2131427406 to 2131427425 in strict name order. Unlike the
         * dlg_ strings, none of them is out of place. dlg_list_cache_root (2131427418) comes
         * before dlg_listitem_cache_root (2131427419) because '_' sorts before 'i'.
         */
        public static final int dlg_add_waypoint = 2131427406;
        public static final int dlg_annotation = 2131427407;
        public static final int dlg_cache_on_path = 2131427408;
        public static final int dlg_checkbox = 2131427409;
        public static final int dlg_configure_layers = 2131427410;
        public static final int dlg_configure_layers_expandable = 2131427411;
        public static final int dlg_edit_coordinates = 2131427412;
        public static final int dlg_edit_wp_icon = 2131427413;
        public static final int dlg_export_result = 2131427414;
        public static final int dlg_layer_about = 2131427415;
        public static final int dlg_layer_filter = 2131427416;
        public static final int dlg_layer_toggle_tabs = 2131427417;
        public static final int dlg_list_cache_root = 2131427418;
        public static final int dlg_listitem_cache_root = 2131427419;
        public static final int dlg_print = 2131427420;
        public static final int dlg_progress = 2131427421;
        public static final int dlg_single_textview = 2131427422;
        public static final int dlg_wms_server_selection = 2131427423;
        public static final int dlg_wms_server_selection_details = 2131427424;
        public static final int dlg_zoomslider = 2131427425;
        public static final int drawer_list_item_sep = 2131427426;
        public static final int drawer_list_item_text = 2131427427;
        public static final int entermultitext_item = 2131427428;
        public static final int expand_collapse_test = 2131427429;
        public static final int filebrowser = 2131427430;
        public static final int folder_views = 2131427431;
        public static final int frag_bulkdownload = 2131427432;
        public static final int frag_bulkdownload_with_dfields = 2131427433;
        public static final int frag_bulkdownload_with_dfields_progress = 2131427434;
        public static final int frag_dlg_task = 2131427435;
        public static final int frag_feature_details = 2131427436;
        public static final int frag_list_item_select = 2131427437;
        public static final int frag_map_legend = 2131427438;
        public static final int frag_nav_drawer2 = 2131427439;
        public static final int frag_overlays = 2131427440;
        public static final int frag_progress = 2131427441;
        public static final int frag_specify_bbox_on_map = 2131427442;
        public static final int frag_sync_state = 2131427443;
        public static final int frag_tab_list_expandable = 2131427444;
        public static final int frag_tiledoverlay_state = 2131427445;
        public static final int frg_embedded_list_with_toolbar = 2131427446;
        public static final int frg_maplayertoggle_embedded = 2131427447;
        public static final int frg_nav_drawer = 2131427448;
        public static final int globalsearch = 2131427449;
        public static final int globalsearch_result = 2131427450;
        public static final int grid_instructions = 2131427451;
        public static final int grid_items = 2131427452;
        public static final int griditem_waypoint = 2131427453;
        /**
         * The lowercase help (2131427454) is a different identifier from Strings.Help
         * (2131755010), because Java names are case-sensitive. Even inside one class the two
         * spellings could both exist; here they also sit in separate classes and bands.
         */
        public static final int help = 2131427454;
        public static final int iab_item_details = 2131427455;
        public static final int iconselect_gridview = 2131427456;
        public static final int iconselect_gridview_item = 2131427457;
        public static final int import_bottom_buttons = 2131427458;
        public static final int import_data = 2131427459;
        public static final int import_data2 = 2131427460;
        public static final int import_data_buttons = 2131427461;
        public static final int import_data_feature_item = 2131427462;
        public static final int import_type_radiogroup = 2131427463;
        public static final int item_2_fields = 2131427464;
        public static final int item_active_cache_task = 2131427465;
        public static final int item_whatsnew = 2131427466;
        /**
         * Layouts.lc_failed is 2131427467, unrelated to Strings.lc_failed at 2131755383.
         */
        public static final int lc_failed = 2131427467;
        public static final int legend = 2131427468;
        public static final int legend_item = 2131427469;
        public static final int legend_overlay = 2131427470;
        public static final int list_basic = 2131427471;
        public static final int list_cached_maps = 2131427472;
        public static final int list_exitnotidle = 2131427473;
        public static final int list_items = 2131427474;
        public static final int list_layers = 2131427475;
        public static final int list_tasks = 2131427476;
        public static final int list_whatsnew = 2131427477;
        public static final int listitem_cached_maps = 2131427478;
        public static final int listitem_datafield = 2131427479;
        public static final int listitem_exitnotidle = 2131427480;
        public static final int listitem_file = 2131427481;
        public static final int listitem_layer_debug = 2131427482;
        public static final int listitem_mapoverlay = 2131427483;
        public static final int listitem_mapoverlay2 = 2131427484;
        public static final int listitem_mapoverlay_group = 2131427485;
        public static final int listitem_overlay = 2131427486;
        public static final int listitem_raw_db = 2131427487;
        public static final int listitem_route_instruction = 2131427488;
        public static final int listitem_routepoint = 2131427489;
        public static final int listitem_searchresult = 2131427490;
        public static final int listitem_task = 2131427491;
        public static final int listitem_wms_server = 2131427492;
        public static final int manage_layer_cache = 2131427493;
        public static final int map_activity_bottom_toolbar_and_status_bottom = 2131427494;
        public static final int map_activity_toolbar = 2131427495;
        public static final int map_activity_toolbar_and_status = 2131427496;
        public static final int map_activity_toolbar_bottom = 2131427497;
        public static final int map_attribution = 2131427498;
        public static final int map_datafields = 2131427499;
        public static final int map_fragment = 2131427500;
        public static final int map_legend = 2131427501;
        public static final int map_legend_group = 2131427502;
        public static final int map_legend_item = 2131427503;
        public static final int map_legend_maplegend = 2131427504;
        public static final int map_legend_maplegend_local_asset = 2131427505;
        public static final int map_legend_maplegend_txt = 2131427506;
        public static final int map_legend_opacity = 2131427507;
        public static final int map_preview_with_seekbar = 2131427508;
        public static final int menu_dlg_frag = 2131427509;
        public static final int multiline_textview = 2131427510;
        public static final int northupbutton = 2131427511;
        /**
         * The notification_ names fill 2131427512 to 2131427526, ending with
         * notification_template_part_time. The ns_ group continues at 2131427527, since "no" sorts
         * before "ns".
         */
        public static final int notification_action = 2131427512;
        public static final int notification_action_tombstone = 2131427513;
        public static final int notification_media_action = 2131427514;
        public static final int notification_media_cancel_action = 2131427515;
        public static final int notification_template_big_media = 2131427516;
        public static final int notification_template_big_media_custom = 2131427517;
        public static final int notification_template_big_media_narrow = 2131427518;
        public static final int notification_template_big_media_narrow_custom = 2131427519;
        public static final int notification_template_custom_big = 2131427520;
        public static final int notification_template_icon_group = 2131427521;
        public static final int notification_template_lines_media = 2131427522;
        public static final int notification_template_media = 2131427523;
        public static final int notification_template_media_custom = 2131427524;
        public static final int notification_template_part_chronometer = 2131427525;
        public static final int notification_template_part_time = 2131427526;
        /**
         * The ns_ names make up the longest run in Layouts, 2131427527 to 2131427606
         * (ns_zoomcontrols), without a gap. Inside it, ns_add_local_cache_layer comes before
         * ns_add_local_cache_layer_activity by the prefix rule.
         */
        public static final int ns_actionmode_add_wp = 2131427527;
        public static final int ns_actionmode_add_wp_save_fab = 2131427528;
        public static final int ns_actionprovider_fontsize = 2131427529;
        public static final int ns_actionview_edittext = 2131427530;
        public static final int ns_add_local_cache_layer = 2131427531;
        public static final int ns_add_local_cache_layer_activity = 2131427532;
        public static final int ns_add_local_map = 2131427533;
        public static final int ns_add_local_map_group1 = 2131427534;
        public static final int ns_add_local_map_group2 = 2131427535;
        public static final int ns_add_tiled_layer = 2131427536;
        public static final int ns_add_tiled_layer_activity = 2131427537;
        public static final int ns_add_wms_layer_activity = 2131427538;
        public static final int ns_backup = 2131427539;
        public static final int ns_cache_coverage_list = 2131427540;
        public static final int ns_cache_coverage_listitem = 2131427541;
        public static final int ns_calc_route_activity = 2131427542;
        public static final int ns_calc_route_fragment = 2131427543;
        public static final int ns_calc_route_fragment_input = 2131427544;
        public static final int ns_calc_route_fragment_input_start_end = 2131427545;
        public static final int ns_calc_route_fragment_mapview = 2131427546;
        public static final int ns_dlg_enter_name = 2131427547;
        public static final int ns_dlg_img_scale = 2131427548;
        public static final int ns_dlg_toggle_layers = 2131427549;
        public static final int ns_edittext_dlg = 2131427550;
        public static final int ns_elevation_profile = 2131427551;
        public static final int ns_embedded_elevation_profile = 2131427552;
        public static final int ns_embedded_fragment_container = 2131427553;
        public static final int ns_folder_select_buttons = 2131427554;
        public static final int ns_folder_select_list = 2131427555;
        public static final int ns_folder_select_title = 2131427556;
        public static final int ns_frag_activity_tasks = 2131427557;
        public static final int ns_georeference = 2131427558;
        public static final int ns_georeference_viewswitcher = 2131427559;
        public static final int ns_help = 2131427560;
        public static final int ns_help_index_item = 2131427561;
        public static final int ns_help_index_item_level_2 = 2131427562;
        public static final int ns_list_routepoints = 2131427563;
        public static final int ns_listitem_db = 2131427564;
        public static final int ns_listitem_folder = 2131427565;
        public static final int ns_listitem_layer = 2131427566;
        public static final int ns_listitem_route = 2131427567;
        public static final int ns_listitem_track = 2131427568;
        public static final int ns_listitem_waypoint = 2131427569;
        public static final int ns_manage_layers_detail = 2131427570;
        public static final int ns_manage_layers_list = 2131427571;
        public static final int ns_manage_layers_list_activity = 2131427572;
        public static final int ns_manage_layers_twopane = 2131427573;
        public static final int ns_map_app_start = 2131427574;
        public static final int ns_map_datafields_container = 2131427575;
        public static final int ns_map_preview = 2131427576;
        public static final int ns_navigation_spinner_dropdown_item = 2131427577;
        public static final int ns_onmap_datafield_item = 2131427578;
        public static final int ns_preferences_list_item = 2131427579;
        public static final int ns_restore = 2131427580;
        public static final int ns_route_details_elev_profile = 2131427581;
        public static final int ns_route_details_fragment = 2131427582;
        public static final int ns_route_details_numerics = 2131427583;
        public static final int ns_searchresults_fragment = 2131427584;
        public static final int ns_software_licenses = 2131427585;
        public static final int ns_tasks_list = 2131427586;
        public static final int ns_track_details_activity = 2131427587;
        public static final int ns_track_details_fragment = 2131427588;
        public static final int ns_track_save_dialog = 2131427589;
        public static final int ns_tracks_twopane = 2131427590;
        public static final int ns_tripmaster = 2131427591;
        public static final int ns_tripmaster_fragment = 2131427592;
        public static final int ns_tripmaster_fragment_activity = 2131427593;
        public static final int ns_tripmaster_fragment_edit = 2131427594;
        public static final int ns_tripmaster_fragment_item = 2131427595;
        public static final int ns_tripmaster_fragment_item_add = 2131427596;
        public static final int ns_tutorial = 2131427597;
        public static final int ns_tutorial_dlg_fragment = 2131427598;
        public static final int ns_tutorial_item = 2131427599;
        public static final int ns_waypoint_add = 2131427600;
        public static final int ns_waypoint_add_parse_button = 2131427601;
        public static final int ns_waypoint_add_parse_button_fab = 2131427602;
        public static final int ns_waypoints_grid = 2131427603;
        public static final int ns_waypoints_grid_activity = 2131427604;
        public static final int ns_webview = 2131427605;
        public static final int ns_zoomcontrols = 2131427606;
        /**
         * p2proute_details takes 2131427607, straight after ns_zoomcontrols. It comes ahead of
         * pgr_cache_map (2131427608) because the digit '2' sorts before the letter 'g'.
         */
        public static final int p2proute_details = 2131427607;
        public static final int pgr_cache_map = 2131427608;
        public static final int pgr_cache_map_button = 2131427609;
        public static final int pref_float_seekbar = 2131427610;
        public static final int pref_line_style = 2131427611;
        public static final int pref_track_live_style = 2131427612;
        public static final int prgbar_centered = 2131427613;
        public static final int route_calc_list = 2131427614;
        public static final int route_edit = 2131427615;
        public static final int select_dialog_item_material = 2131427616;
        public static final int select_dialog_multichoice_material = 2131427617;
        public static final int select_dialog_singlechoice_material = 2131427618;
        /**
         * shop_grid and shop_item are blank finals. The static block below fills them with
         * 2131427619 and 2131427620, the values between select_dialog_singlechoice_material
         * (2131427618) and shop_item_old (2131427621). Since they are not constant expressions, a
         * switch on a Layouts value cannot use them as case labels. shop_item_old has an
         * initializer, so it can be a case label.
         */
        public static final int shop_grid;
        public static final int shop_item;
        /**
         * shop_item_old comes after shop_item because it starts with the same characters and is
         * longer. Its value is 2131427621.
         */
        public static final int shop_item_old = 2131427621;
        public static final int suggest_item = 2131427622;
        public static final int support_simple_spinner_dropdown_item = 2131427623;
        public static final int text_with_more = 2131427624;
        public static final int tooltip = 2131427625;
        public static final int track_details = 2131427626;
        public static final int track_details_numerics = 2131427627;
        public static final int track_details_numerics_2_columns = 2131427628;
        public static final int track_edit = 2131427629;
        public static final int track_save_buttons = 2131427630;
        public static final int tripmaster_status = 2131427631;
        public static final int tripmaster_status_active_multi = 2131427632;
        public static final int tripmaster_status_waiting = 2131427633;
        public static final int tutorial_fragment = 2131427634;
        public static final int tv_debug = 2131427635;
        public static final int waypoint_add_input_viewflipper = 2131427636;
        public static final int waypoint_add_result = 2131427637;
        public static final int waypoint_add_result_fixed_size = 2131427638;
        public static final int waypoint_details = 2131427639;
        public static final int waypoint_details_activity = 2131427640;
        public static final int waypoint_edit = 2131427641;
        public static final int waypoint_edit_activity = 2131427642;
        public static final int whats_new_view_full_message = 2131427643;
        public static final int whats_news_list_activity = 2131427644;
        public static final int whatsnew_message_action_button = 2131427645;
        public static final int whatsnew_message_listitem = 2131427646;
        public static final int wms_layer_toggle_item = 2131427647;
        public static final int zoomcontrols = 2131427648;
        /**
         * zoomslider_fragment holds 2131427649, the top of the Layouts band, which stays below the
         * lowest Strings value (2131755008).
         */
        public static final int zoomslider_fragment = 2131427649;

        static {
            // This block runs on the first initialization of Layouts and fills its two blank
            // finals. Reading Layouts.shop_grid from another class triggers it. Reading a constant
            // field such as Layouts.about does not, because the compiler puts the value itself
            // into the calling code.
            shop_grid = 2131427619;
            shop_item = 2131427620;
        }
    }

    /**
     * Ids uses the band from 2131296259 (ListView_Maps) to 2131296993 (zoomlevel_val), which is
     * 735 possible values. There are 708 fields, so 27 values in the band are unassigned; each gap
     * is noted where it falls. Names here mix camelCase and snake_case, but the numbering still
     * follows character codes: digits, then uppercase letters, then '_', then lowercase letters.
     */
    public static final class Ids {
        /**
         * The capital L puts ListView_Maps first, at 2131296259. The values 2131296260 to
         * 2131296262 are unassigned before abs__titleDivider at 2131296263.
         */
        public static final int ListView_Maps = 2131296259;
        public static final int abs__titleDivider = 2131296263;
        public static final int action0 = 2131296264;
        public static final int action_bar = 2131296265;
        public static final int action_bar_activity_content = 2131296266;
        public static final int action_bar_container = 2131296267;
        public static final int action_bar_root = 2131296268;
        public static final int action_bar_spinner = 2131296269;
        public static final int action_bar_subtitle = 2131296270;
        public static final int action_bar_title = 2131296271;
        public static final int action_container = 2131296272;
        public static final int action_context_bar = 2131296273;
        public static final int action_divider = 2131296274;
        public static final int action_image = 2131296275;
        public static final int action_menu_divider = 2131296276;
        public static final int action_menu_presenter = 2131296277;
        public static final int action_mode_bar = 2131296278;
        public static final int action_mode_bar_stub = 2131296279;
        public static final int action_mode_close_button = 2131296280;
        public static final int action_text = 2131296281;
        public static final int actions = 2131296282;
        public static final int activity = 2131296283;
        public static final int activity_chooser_view_content = 2131296284;
        public static final int activity_parent = 2131296285;
        public static final int actv_activity = 2131296286;
        public static final int adView = 2131296287;
        public static final int adView_viewstub = 2131296288;
        public static final int add = 2131296289;
        public static final int adfree = 2131296290;
        public static final int adj_tv = 2131296291;
        public static final int adview_container = 2131296292;
        public static final int agridlayout = 2131296293;
        public static final int agridlayout_edit = 2131296294;
        public static final int agridlayout_hidden = 2131296295;
        public static final int alertTitle = 2131296296;
        public static final int alignBounds = 2131296297;
        public static final int alignMargins = 2131296298;
        /**
         * The value 2131296299 is skipped after alignMargins (2131296298). Another, 2131296301, is
         * skipped after this field (2131296300) and before app_bar_layout (2131296302).
         */
        public static final int alt_and_dist = 2131296300;
        public static final int app_bar_layout = 2131296302;
        public static final int app_icon = 2131296303;
        public static final int app_name = 2131296304;
        public static final int async = 2131296305;
        public static final int attribution_container = 2131296306;
        public static final int auto = 2131296307;
        public static final int axisview = 2131296308;
        public static final int axisview_acc = 2131296309;
        public static final int axisview_speed = 2131296310;
        /**
         * The value 2131296311 is unassigned between axisview_speed (2131296310) and blk_desc
         * (2131296312).
         */
        public static final int blk_desc = 2131296312;
        public static final int blocking = 2131296313;
        public static final int bottom = 2131296314;
        public static final int bottom_container = 2131296315;
        public static final int bottom_divider = 2131296316;
        public static final int bt_action = 2131296317;
        /**
         * The bt_ names cover 2131296317 to 2131296367. Reading down the list, the numbers seem to
         * jump from bt_restore (2131296352) to bt_route (2131296354). The missing slot,
         * 2131296353, belongs to bt_retry, which the static block fills.
         */
        public static final int bt_add = 2131296318;
        public static final int bt_back = 2131296319;
        public static final int bt_backup = 2131296320;
        public static final int bt_bbox_set = 2131296321;
        public static final int bt_browse = 2131296322;
        public static final int bt_buy = 2131296323;
        public static final int bt_cancel = 2131296324;
        public static final int bt_center = 2131296325;
        public static final int bt_clear_map = 2131296326;
        public static final int bt_close = 2131296327;
        public static final int bt_container = 2131296328;
        public static final int bt_create_zip = 2131296329;
        public static final int bt_delete = 2131296330;
        public static final int bt_details = 2131296331;
        public static final int bt_discard = 2131296332;
        public static final int bt_edit = 2131296333;
        public static final int bt_expand_collapse = 2131296334;
        public static final int bt_expand_collapse_walk = 2131296335;
        public static final int bt_favorite = 2131296336;
        public static final int bt_fetch_elev_profile = 2131296337;
        public static final int bt_font_dec = 2131296338;
        public static final int bt_font_inc = 2131296339;
        public static final int bt_from = 2131296340;
        public static final int bt_icon = 2131296341;
        public static final int bt_import = 2131296342;
        public static final int bt_info = 2131296343;
        public static final int bt_manage = 2131296344;
        public static final int bt_new_folder = 2131296345;
        public static final int bt_next = 2131296346;
        public static final int bt_parse = 2131296347;
        public static final int bt_pick_file = 2131296348;
        public static final int bt_play_speed_multiply = 2131296349;
        public static final int bt_play_walk = 2131296350;
        public static final int bt_read_more = 2131296351;
        public static final int bt_restore = 2131296352;
        /**
         * bt_retry is a blank final. The static block assigns it 2131296353, keeping the bt_ run
         * without a gap.
         */
        public static final int bt_retry;
        public static final int bt_route = 2131296354;
        public static final int bt_route_inverse = 2131296355;
        public static final int bt_run_in_bg = 2131296356;
        public static final int bt_save = 2131296357;
        public static final int bt_select = 2131296358;
        public static final int bt_set = 2131296359;
        public static final int bt_share = 2131296360;
        public static final int bt_stop = 2131296361;
        public static final int bt_sync = 2131296362;
        public static final int bt_test = 2131296363;
        public static final int bt_to = 2131296364;
        public static final int bt_undo = 2131296365;
        public static final int bt_ys_minus = 2131296366;
        public static final int bt_ys_plus = 2131296367;
        public static final int btn_location_sync = 2131296368;
        public static final int build_time = 2131296369;
        public static final int bulkdownloadprogressview = 2131296370;
        public static final int buttonPanel = 2131296371;
        public static final int button_container = 2131296372;
        public static final int buttons = 2131296373;
        public static final int calc_route = 2131296374;
        public static final int cancel_action = 2131296375;
        public static final int caption = 2131296376;
        public static final int cardview_features = 2131296377;
        public static final int cardview_import_type = 2131296378;
        public static final int cardview_mapview = 2131296379;
        public static final int cb_base_layers = 2131296380;
        public static final int cb_cache = 2131296381;
        public static final int cb_calc_route = 2131296382;
        public static final int cb_hidden = 2131296383;
        public static final int cb_layer_active = 2131296384;
        public static final int cb_overlay = 2131296385;
        public static final int cb_overlays = 2131296386;
        public static final int cb_restore_routes = 2131296387;
        public static final int cb_restore_tracks = 2131296388;
        public static final int cb_restore_waypoints = 2131296389;
        public static final int cb_routes = 2131296390;
        public static final int cb_show_bbox = 2131296391;
        public static final int cb_tracks = 2131296392;
        public static final int cb_visible = 2131296393;
        public static final int cb_waypoints = 2131296394;
        public static final int center = 2131296395;
        /**
         * The values 2131296396 and 2131296397 are unassigned between center (2131296395) and
         * checkbox (2131296398).
         */
        public static final int checkbox = 2131296398;
        public static final int chronometer = 2131296399;
        /**
         * The values 2131296400 to 2131296402 are unassigned between chronometer (2131296399) and
         * collapsing_toolbar (2131296403).
         */
        public static final int collapsing_toolbar = 2131296403;
        public static final int color_palette_view = 2131296404;
        public static final int configpanel_root = 2131296405;
        public static final int contact = 2131296406;
        public static final int contact_mail = 2131296407;
        public static final int contact_website = 2131296408;
        public static final int container = 2131296409;
        public static final int container_error = 2131296410;
        public static final int container_expand_collapse_walk = 2131296411;
        public static final int container_info = 2131296412;
        public static final int container_input = 2131296413;
        public static final int container_numerics = 2131296414;
        public static final int container_opacity = 2131296415;
        public static final int container_progress = 2131296416;
        public static final int container_text = 2131296417;
        public static final int containter_pgr = 2131296418;
        public static final int contentPanel = 2131296419;
        public static final int coordinator = 2131296420;
        public static final int coords = 2131296421;
        public static final int coords_container = 2131296422;
        public static final int copyright = 2131296423;
        public static final int crash_reporting_present = 2131296424;
        public static final int custom = 2131296425;
        public static final int customPanel = 2131296426;
        public static final int datafields = 2131296427;
        public static final int datafields_container = 2131296428;
        public static final int date = 2131296429;
        public static final int date_and_activity = 2131296430;
        public static final int decor_content_parent = 2131296431;
        public static final int default_activity_button = 2131296432;
        public static final int definition = 2131296433;
        public static final int desc = 2131296434;
        public static final int desc_parent = 2131296435;
        public static final int design_bottom_sheet = 2131296436;
        public static final int design_menu_item_action_area = 2131296437;
        public static final int design_menu_item_action_area_stub = 2131296438;
        public static final int design_menu_item_text = 2131296439;
        public static final int design_navigation_view = 2131296440;
        public static final int details = 2131296441;
        public static final int details2 = 2131296442;
        public static final int details3 = 2131296443;
        public static final int df_tiles_existing = 2131296444;
        public static final int df_tiles_failed = 2131296445;
        public static final int df_tiles_loaded = 2131296446;
        public static final int dirsize = 2131296447;
        /**
         * The value 2131296448 is skipped between dirsize (2131296447) and dist (2131296449).
         */
        public static final int dist = 2131296449;
        public static final int distance = 2131296450;
        public static final int divider = 2131296451;
        /**
         * The drawer_item_ names fill 2131296452 to 2131296461 in name order. drawer_layout
         * follows at 2131296462, since 'i' sorts before 'l'.
         */
        public static final int drawer_item_help = 2131296452;
        public static final int drawer_item_manage_maps = 2131296453;
        public static final int drawer_item_maps = 2131296454;
        public static final int drawer_item_preferences = 2131296455;
        public static final int drawer_item_quit = 2131296456;
        public static final int drawer_item_routes = 2131296457;
        public static final int drawer_item_tracks = 2131296458;
        public static final int drawer_item_tripmaster = 2131296459;
        public static final int drawer_item_tutorial = 2131296460;
        public static final int drawer_item_waypoints = 2131296461;
        public static final int drawer_layout = 2131296462;
        public static final int duration = 2131296463;
        public static final int edit_query = 2131296464;
        public static final int edittext = 2131296465;
        public static final int elev_container = 2131296466;
        public static final int elev_profile = 2131296467;
        /**
         * empty is a blank final. The static block assigns it 2131296468, between elev_profile
         * (2131296467) and end (2131296469).
         */
        public static final int empty;
        public static final int end = 2131296469;
        public static final int end_padder = 2131296470;
        /**
         * The values 2131296471 and 2131296472 are unassigned between end_padder (2131296470) and
         * et_base_url (2131296473). The et_ run then continues without a gap to et_wp_name at
         * 2131296503.
         */
        public static final int et_base_url = 2131296473;
        public static final int et_cache_name = 2131296474;
        public static final int et_desc = 2131296475;
        public static final int et_easting = 2131296476;
        public static final int et_from = 2131296477;
        public static final int et_label = 2131296478;
        public static final int et_lat = 2131296479;
        /**
         * et_lat (2131296479) comes before et_lat_deg (2131296480), because a name that is a
         * prefix of another sorts first. The lon group repeats the pattern: et_lon 2131296486,
         * et_lon_deg 2131296487.
         */
        public static final int et_lat_deg = 2131296480;
        public static final int et_lat_min = 2131296481;
        public static final int et_lat_sec = 2131296482;
        public static final int et_layer_name = 2131296483;
        public static final int et_lcname = 2131296484;
        public static final int et_local_cache = 2131296485;
        public static final int et_lon = 2131296486;
        public static final int et_lon_deg = 2131296487;
        public static final int et_lon_min = 2131296488;
        public static final int et_lon_sec = 2131296489;
        public static final int et_max_zoom = 2131296490;
        public static final int et_mgrs = 2131296491;
        public static final int et_min_zoom = 2131296492;
        public static final int et_name = 2131296493;
        public static final int et_northing = 2131296494;
        public static final int et_paste = 2131296495;
        public static final int et_path = 2131296496;
        public static final int et_source_srs = 2131296497;
        public static final int et_to = 2131296498;
        public static final int et_url_suffix = 2131296499;
        public static final int et_utm_zone = 2131296500;
        public static final int et_wms_url = 2131296501;
        public static final int et_wp_desc = 2131296502;
        public static final int et_wp_name = 2131296503;
        /**
         * The value 2131296504 is unassigned between et_wp_name (2131296503) and
         * expand_activities_button (2131296505).
         */
        public static final int expand_activities_button = 2131296505;
        public static final int expand_container = 2131296506;
        public static final int expandable_listview = 2131296507;
        public static final int expanded_menu = 2131296508;
        public static final int extras_container = 2131296509;
        public static final int fdesc = 2131296510;
        public static final int fill = 2131296511;
        /**
         * The values 2131296512 and 2131296513 are unassigned between fill (2131296511) and fixed
         * (2131296514).
         */
        public static final int fixed = 2131296514;
        public static final int flist = 2131296515;
        public static final int folder_header_container = 2131296516;
        public static final int folder_header_tv = 2131296517;
        public static final int folder_left_border = 2131296518;
        public static final int forever = 2131296519;
        public static final int frag_map_preview = 2131296520;
        public static final int fragment_add_local_cache_layer = 2131296521;
        public static final int fragment_add_tile_layer = 2131296522;
        public static final int fragment_add_wms_layer = 2131296523;
        public static final int fragment_blk_list = 2131296524;
        public static final int fragment_container = 2131296525;
        public static final int fragment_routes = 2131296526;
        public static final int fragment_tasks = 2131296527;
        public static final int fragment_waypoints = 2131296528;
        public static final int framelayout_map = 2131296529;
        public static final int ghost_view = 2131296530;
        public static final int grid = 2131296531;
        public static final int gridview = 2131296532;
        public static final int gridview_detected_features = 2131296533;
        public static final int group1 = 2131296534;
        public static final int group2 = 2131296535;
        public static final int group3 = 2131296536;
        public static final int group4 = 2131296537;
        public static final int group_layer_desc = 2131296538;
        public static final int group_layer_license = 2131296539;
        public static final int group_preview = 2131296540;
        public static final int group_render_config = 2131296541;
        public static final int group_results = 2131296542;
        public static final int group_sublayers = 2131296543;
        public static final int header_container = 2131296544;
        public static final int home = 2131296545;
        /**
         * The value 2131296546 is skipped between home (2131296545) and horizontal (2131296547).
         */
        public static final int horizontal = 2131296547;
        public static final int ib_overflow = 2131296548;
        public static final int icon = 2131296549;
        public static final int icon_cloud_sync = 2131296550;
        public static final int icon_group = 2131296551;
        public static final int iconselect_gridview = 2131296552;
        public static final int iconselect_root = 2131296553;
        /**
         * The value 2131296554 is unassigned between iconselect_root (2131296553) and image
         * (2131296555).
         */
        public static final int image = 2131296555;
        public static final int imageView_list = 2131296556;
        public static final int imgScaleView = 2131296557;
        public static final int img_poweredby = 2131296558;
        public static final int imgview = 2131296559;
        public static final int import_desc = 2131296560;
        public static final int import_name = 2131296561;
        public static final int import_root = 2131296562;
        public static final int import_status = 2131296563;
        public static final int import_type = 2131296564;
        public static final int import_type_viewflipper = 2131296565;
        public static final int index_list = 2131296566;
        public static final int info = 2131296567;
        public static final int inner = 2131296568;
        public static final int inner_container = 2131296569;
        public static final int italic = 2131296570;
        /**
         * item0 to item9 hold the consecutive values 2131296571 to 2131296580, so itemN equals
         * item0 + N for N from 0 to 9. For example, item0 + 4 = 2131296575 = item4.
         * item_detail_container follows at 2131296581 because digits sort before '_'.
         */
        public static final int item0 = 2131296571;
        public static final int item1 = 2131296572;
        public static final int item2 = 2131296573;
        public static final int item3 = 2131296574;
        public static final int item4 = 2131296575;
        public static final int item5 = 2131296576;
        public static final int item6 = 2131296577;
        public static final int item7 = 2131296578;
        public static final int item8 = 2131296579;
        public static final int item9 = 2131296580;
        public static final int item_detail_container = 2131296581;
        public static final int item_list = 2131296582;
        public static final int item_touch_helper_previous_elevation = 2131296583;
        public static final int iv_back = 2131296584;
        /**
         * iv_check is a blank final. The static block gives it 2131296585, between iv_back
         * (2131296584) and iv_config_back (2131296586).
         */
        public static final int iv_check;
        public static final int iv_config_back = 2131296586;
        public static final int iv_folder = 2131296587;
        public static final int iv_hint = 2131296588;
        /**
         * iv_icon is a blank final. The static block gives it 2131296589, between iv_hint
         * (2131296588) and iv_layer_type (2131296590).
         */
        public static final int iv_icon;
        public static final int iv_layer_type = 2131296590;
        public static final int iv_legend = 2131296591;
        public static final int iv_minimap = 2131296592;
        public static final int iv_op = 2131296593;
        public static final int iv_preview = 2131296594;
        public static final int iv_recycle = 2131296595;
        public static final int iv_route_arrow = 2131296596;
        public static final int iv_unread = 2131296597;
        public static final int iv_up = 2131296598;
        public static final int label = 2131296599;
        public static final int label_location = 2131296600;
        public static final int label_path = 2131296601;
        public static final int largeLabel = 2131296602;
        public static final int latLon = 2131296603;
        public static final int layout_root = 2131296604;
        public static final int left = 2131296605;
        public static final int legendRoot = 2131296606;
        public static final int length = 2131296607;
        public static final int line1 = 2131296608;
        public static final int line3 = 2131296609;
        public static final int list = 2131296610;
        /**
         * listMode (2131296611) falls between list (2131296610) and list_item (2131296612),
         * because 'M' sorts before '_'. listview comes after list_layers at 2131296614, because
         * '_' sorts before 'v'.
         */
        public static final int listMode = 2131296611;
        public static final int list_item = 2131296612;
        public static final int list_layers = 2131296613;
        public static final int listview = 2131296614;
        public static final int ll_item_root = 2131296615;
        public static final int ll_mapview = 2131296616;
        public static final int location = 2131296617;
        public static final int main = 2131296618;
        public static final int mainlayout = 2131296619;
        public static final int map = 2131296620;
        public static final int map_container = 2131296621;
        public static final int map_legend = 2131296622;
        public static final int map_preview = 2131296623;
        public static final int maplegendview = 2131296624;
        public static final int mapview = 2131296625;
        public static final int masked = 2131296626;
        public static final int max = 2131296627;
        public static final int media_actions = 2131296628;
        public static final int message = 2131296629;
        /**
         * The value 2131296630 is unassigned between message (2131296629) and min (2131296631).
         */
        public static final int min = 2131296631;
        public static final int mini = 2131296632;
        public static final int mltv = 2131296633;
        public static final int multiply = 2131296634;
        public static final int name = 2131296635;
        public static final int nav_drawer = 2131296636;
        public static final int nav_list = 2131296637;
        public static final int nav_view = 2131296638;
        public static final int navigation_header_container = 2131296639;
        /**
         * The value 2131296640 is skipped between navigation_header_container (2131296639) and
         * none (2131296641).
         */
        public static final int none = 2131296641;
        public static final int normal = 2131296642;
        public static final int northup = 2131296643;
        public static final int notification_background = 2131296644;
        public static final int notification_main_column = 2131296645;
        public static final int notification_main_column_container = 2131296646;
        public static final int pager = 2131296647;
        public static final int parallax = 2131296648;
        public static final int parentPanel = 2131296649;
        public static final int parent_matrix = 2131296650;
        public static final int path = 2131296651;
        public static final int pb_calc_route = 2131296652;
        public static final int percent = 2131296653;
        public static final int pgr_bar = 2131296654;
        public static final int pgr_root = 2131296655;
        public static final int pgr_waiting = 2131296656;
        public static final int pin = 2131296657;
        public static final int points = 2131296658;
        public static final int pos = 2131296659;
        public static final int progress = 2131296660;
        public static final int progress_bar = 2131296661;
        public static final int progress_bar_horizontal = 2131296662;
        public static final int progress_circular = 2131296663;
        public static final int progress_horizontal = 2131296664;
        public static final int progress_text = 2131296665;
        public static final int progress_text_pgr0 = 2131296666;
        public static final int progress_text_pgr1 = 2131296667;
        public static final int progressbar = 2131296668;
        public static final int progressbar_analyze = 2131296669;
        public static final int progressbar_container = 2131296670;
        public static final int progressbar_import = 2131296671;
        public static final int provider = 2131296672;
        public static final int radio = 2131296673;
        public static final int rb_route = 2131296674;
        public static final int rb_track = 2131296675;
        public static final int rb_waypoints = 2131296676;
        public static final int revision = 2131296677;
        public static final int rg_import_type = 2131296678;
        public static final int right = 2131296679;
        public static final int right_icon = 2131296680;
        public static final int right_side = 2131296681;
        public static final int root = 2131296682;
        public static final int rot_container = 2131296683;
        public static final int rot_desc = 2131296684;
        public static final int rot_val = 2131296685;
        public static final int route_length = 2131296686;
        public static final int route_name = 2131296687;
        public static final int route_preference = 2131296688;
        public static final int route_source = 2131296689;
        public static final int routesignview = 2131296690;
        /**
         * row0 to row4 hold the consecutive values 2131296691 to 2131296695, so rowN equals row0 +
         * N for N from 0 to 4.
         */
        public static final int row0 = 2131296691;
        public static final int row1 = 2131296692;
        public static final int row2 = 2131296693;
        public static final int row3 = 2131296694;
        public static final int row4 = 2131296695;
        public static final int save_image_matrix = 2131296696;
        public static final int save_non_transition_alpha = 2131296697;
        public static final int save_scale_type = 2131296698;
        public static final int sb_alpha = 2131296699;
        public static final int sb_line_width = 2131296700;
        public static final int sb_opacity = 2131296701;
        public static final int sb_rot = 2131296702;
        public static final int sb_scale = 2131296703;
        public static final int sb_zoom = 2131296704;
        public static final int scale_container = 2131296705;
        public static final int scale_desc = 2131296706;
        public static final int scale_val = 2131296707;
        public static final int screen = 2131296708;
        public static final int scroll = 2131296709;
        public static final int scrollIndicatorDown = 2131296710;
        public static final int scrollIndicatorUp = 2131296711;
        public static final int scrollView = 2131296712;
        public static final int scrollable = 2131296713;
        public static final int scrollview = 2131296714;
        public static final int search_badge = 2131296715;
        public static final int search_bar = 2131296716;
        public static final int search_button = 2131296717;
        public static final int search_close_btn = 2131296718;
        public static final int search_edit_frame = 2131296719;
        public static final int search_go_btn = 2131296720;
        public static final int search_mag_icon = 2131296721;
        public static final int search_plate = 2131296722;
        public static final int search_src_text = 2131296723;
        public static final int search_voice_btn = 2131296724;
        /**
         * The seekBar names (2131296725 to 2131296727) come before seekbar (2131296728), because
         * uppercase 'B' sorts before lowercase 'b'.
         */
        public static final int seekBarContainer = 2131296725;
        public static final int seekBarPrefUnitsRight = 2131296726;
        public static final int seekBarPrefValue = 2131296727;
        public static final int seekbar = 2131296728;
        public static final int seekbar_stop_zoom = 2131296729;
        public static final int seekbar_walk = 2131296730;
        public static final int select_dialog_listview = 2131296731;
        public static final int sep = 2131296732;
        public static final int separator = 2131296733;
        public static final int shortcut = 2131296734;
        /**
         * The values 2131296735 to 2131296737 are unassigned between shortcut (2131296734) and
         * smallLabel (2131296738). Another value, 2131296741, is unassigned between snackbar_text
         * (2131296740) and sp_cache_img_format (2131296742).
         */
        public static final int smallLabel = 2131296738;
        public static final int snackbar_action = 2131296739;
        public static final int snackbar_text = 2131296740;
        public static final int sp_cache_img_format = 2131296742;
        public static final int sp_calc_route = 2131296743;
        public static final int sp_img_ext = 2131296744;
        public static final int sp_tiling_scheme = 2131296745;
        public static final int sp_type = 2131296746;
        public static final int spacer = 2131296747;
        public static final int spinner = 2131296748;
        public static final int spinner_crs = 2131296749;
        public static final int spinner_img_format = 2131296750;
        public static final int spinner_latlon_refsystem = 2131296751;
        public static final int spinner_route_type = 2131296752;
        public static final int spinner_type = 2131296753;
        public static final int split_action_bar = 2131296754;
        public static final int src_atop = 2131296755;
        public static final int src_in = 2131296756;
        public static final int src_over = 2131296757;
        public static final int start = 2131296758;
        public static final int start_end_container = 2131296759;
        public static final int status_bar_latest_event_content = 2131296760;
        public static final int status_multi = 2131296761;
        public static final int status_textview_multi_main = 2131296762;
        public static final int status_textview_multi_sub = 2131296763;
        public static final int status_title = 2131296764;
        public static final int status_viewflipper = 2131296765;
        public static final int status_waiting = 2131296766;
        public static final int status_waiting_progressBar = 2131296767;
        public static final int status_waiting_textview = 2131296768;
        public static final int submenuarrow = 2131296769;
        public static final int submit_area = 2131296770;
        public static final int super_root = 2131296771;
        public static final int tabMode = 2131296772;
        public static final int tablayout = 2131296773;
        public static final int tb_lat_n_s = 2131296774;
        public static final int tb_lon_e_w = 2131296775;
        public static final int text = 2131296776;
        public static final int text2 = 2131296777;
        /**
         * Here the four character classes meet in one place. text2 is 2131296777,
         * textSpacerNoButtons 2131296778, text_input_password_toggle 2131296780 and
         * textinput_counter 2131296781. Digit, uppercase letter, '_' and lowercase letter follow
         * "text" in that order.
         */
        public static final int textSpacerNoButtons = 2131296778;
        public static final int textSpacerNoTitle = 2131296779;
        public static final int text_input_password_toggle = 2131296780;
        public static final int textinput_counter = 2131296781;
        public static final int textinput_error = 2131296782;
        public static final int textinputlayout = 2131296783;
        public static final int textview = 2131296784;
        public static final int tilecount = 2131296785;
        public static final int tiles = 2131296786;
        public static final int time = 2131296787;
        public static final int title = 2131296788;
        public static final int titleDividerNoCustom = 2131296789;
        public static final int title_container = 2131296790;
        public static final int title_template = 2131296791;
        public static final int tm_item_edit_existing = 2131296792;
        public static final int toolbar = 2131296793;
        public static final int toolbar_container = 2131296794;
        public static final int top = 2131296795;
        public static final int topPanel = 2131296796;
        public static final int top_container = 2131296797;
        public static final int touch_outside = 2131296798;
        public static final int track_alt_gain_loss = 2131296799;
        public static final int track_alt_min_max = 2131296800;
        public static final int track_distance = 2131296801;
        public static final int track_duration = 2131296802;
        public static final int track_max_speed = 2131296803;
        public static final int track_points = 2131296804;
        public static final int track_points_label = 2131296805;
        public static final int track_speed_avg = 2131296806;
        public static final int track_start_time = 2131296807;
        public static final int transition_current_scene = 2131296808;
        public static final int transition_layout_save = 2131296809;
        public static final int transition_position = 2131296810;
        public static final int transition_scene_layoutid_cache = 2131296811;
        public static final int transition_transform = 2131296812;
        public static final int tripmaster_main = 2131296813;
        public static final int tut_view = 2131296814;
        /**
         * tv (2131296815) comes before tvDesc (2131296816), which comes before tv_abstract
         * (2131296817). The bare prefix sorts first, and uppercase 'D' sorts before '_'.
         */
        public static final int tv = 2131296815;
        public static final int tvDesc = 2131296816;
        public static final int tv_abstract = 2131296817;
        public static final int tv_activity = 2131296818;
        public static final int tv_adr = 2131296819;
        public static final int tv_alt = 2131296820;
        public static final int tv_alt_min_max = 2131296821;
        public static final int tv_alts = 2131296822;
        public static final int tv_analyze_label = 2131296823;
        public static final int tv_anno = 2131296824;
        public static final int tv_attribution = 2131296825;
        public static final int tv_backup_app = 2131296826;
        public static final int tv_backup_time = 2131296827;
        public static final int tv_backup_version = 2131296828;
        public static final int tv_bbox = 2131296829;
        public static final int tv_body = 2131296830;
        public static final int tv_cache_path = 2131296831;
        public static final int tv_cache_root_value = 2131296832;
        public static final int tv_cb_restore_routes = 2131296833;
        public static final int tv_cb_restore_tracks = 2131296834;
        public static final int tv_cb_restore_waypoints = 2131296835;
        public static final int tv_complete = 2131296836;
        public static final int tv_config_title = 2131296837;
        public static final int tv_coord = 2131296838;
        public static final int tv_coords = 2131296839;
        public static final int tv_copyright = 2131296840;
        public static final int tv_crs = 2131296841;
        public static final int tv_date = 2131296842;
        public static final int tv_dbg0 = 2131296843;
        public static final int tv_debug = 2131296844;
        /**
         * tv_desc is a blank final. The static block gives it 2131296845, between tv_debug
         * (2131296844) and tv_details (2131296846).
         */
        public static final int tv_desc;
        public static final int tv_details = 2131296846;
        public static final int tv_details_analyze = 2131296847;
        public static final int tv_dirsize = 2131296848;
        public static final int tv_dist = 2131296849;
        public static final int tv_distance = 2131296850;
        public static final int tv_distance_walk = 2131296851;
        public static final int tv_dump = 2131296852;
        public static final int tv_elev = 2131296853;
        public static final int tv_elev_gain = 2131296854;
        public static final int tv_elev_gain_loss = 2131296855;
        public static final int tv_elev_loss = 2131296856;
        public static final int tv_end = 2131296857;
        public static final int tv_error = 2131296858;
        public static final int tv_et0 = 2131296859;
        public static final int tv_et1 = 2131296860;
        public static final int tv_et2 = 2131296861;
        public static final int tv_feature = 2131296862;
        public static final int tv_fext = 2131296863;
        public static final int tv_files = 2131296864;
        public static final int tv_filter = 2131296865;
        public static final int tv_font_size = 2131296866;
        public static final int tv_formats = 2131296867;
        public static final int tv_free_space = 2131296868;
        public static final int tv_gdalinfo_json = 2131296869;
        public static final int tv_hint = 2131296870;
        public static final int tv_import_items = 2131296871;
        public static final int tv_import_label = 2131296872;
        public static final int tv_import_percent = 2131296873;
        public static final int tv_info = 2131296874;
        public static final int tv_info_on_map = 2131296875;
        public static final int tv_interval = 2131296876;
        /**
         * tv_label is a blank final. The static block gives it 2131296877, between tv_interval
         * (2131296876) and tv_label_av_elev (2131296878).
         */
        public static final int tv_label;
        public static final int tv_label_av_elev = 2131296878;
        public static final int tv_label_et0 = 2131296879;
        public static final int tv_label_et1 = 2131296880;
        public static final int tv_label_et2 = 2131296881;
        public static final int tv_label_lat_secs = 2131296882;
        public static final int tv_label_lon_secs = 2131296883;
        public static final int tv_label_zoomlevel = 2131296884;
        public static final int tv_layer_name = 2131296885;
        public static final int tv_layer_type = 2131296886;
        public static final int tv_legend_desc = 2131296887;
        public static final int tv_legend_label = 2131296888;
        public static final int tv_lic_check_failed_help = 2131296889;
        public static final int tv_line_width = 2131296890;
        public static final int tv_local_cache_path = 2131296891;
        public static final int tv_location = 2131296892;
        public static final int tv_ls = 2131296893;
        public static final int tv_msg = 2131296894;
        public static final int tv_name = 2131296895;
        public static final int tv_no = 2131296896;
        public static final int tv_no_item = 2131296897;
        public static final int tv_no_items = 2131296898;
        public static final int tv_note = 2131296899;
        public static final int tv_op = 2131296900;
        public static final int tv_overzoom = 2131296901;
        public static final int tv_path = 2131296902;
        public static final int tv_pgr = 2131296903;
        public static final int tv_pgr_msg = 2131296904;
        public static final int tv_pgr_num = 2131296905;
        public static final int tv_points = 2131296906;
        public static final int tv_pos = 2131296907;
        public static final int tv_prg_desc = 2131296908;
        public static final int tv_prg_msg = 2131296909;
        /**
         * tv_price is a blank final. The static block gives it 2131296910, between tv_prg_msg
         * (2131296909) and tv_progress (2131296911).
         */
        public static final int tv_price;
        public static final int tv_progress = 2131296911;
        public static final int tv_region_and_area = 2131296912;
        public static final int tv_res = 2131296913;
        public static final int tv_rot_max = 2131296914;
        public static final int tv_rot_min = 2131296915;
        public static final int tv_route_data = 2131296916;
        public static final int tv_route_dist = 2131296917;
        public static final int tv_route_end = 2131296918;
        public static final int tv_route_name = 2131296919;
        public static final int tv_route_start = 2131296920;
        public static final int tv_routes = 2131296921;
        public static final int tv_s = 2131296922;
        public static final int tv_scale_max = 2131296923;
        public static final int tv_scale_min = 2131296924;
        public static final int tv_segments_or_points = 2131296925;
        public static final int tv_size = 2131296926;
        public static final int tv_space_avail_value = 2131296927;
        /**
         * tv_state is a blank final. The static block gives it 2131296928, between
         * tv_space_avail_value (2131296927) and tv_status (2131296929).
         */
        public static final int tv_state;
        public static final int tv_status = 2131296929;
        public static final int tv_stop = 2131296930;
        public static final int tv_subject = 2131296931;
        public static final int tv_sum = 2131296932;
        public static final int tv_summary = 2131296933;
        public static final int tv_tcname = 2131296934;
        public static final int tv_terms = 2131296935;
        public static final int tv_text = 2131296936;
        public static final int tv_tilecount = 2131296937;
        public static final int tv_time = 2131296938;
        public static final int tv_time_value = 2131296939;
        public static final int tv_title = 2131296940;
        public static final int tv_tracks = 2131296941;
        /**
         * tv_type is a blank final. The static block gives it 2131296942, between tv_tracks
         * (2131296941) and tv_type_base_or_overlay (2131296943).
         */
        public static final int tv_type;
        public static final int tv_type_base_or_overlay = 2131296943;
        public static final int tv_url_preview = 2131296944;
        public static final int tv_url_scheme = 2131296945;
        public static final int tv_vehicle = 2131296946;
        public static final int tv_version_value = 2131296947;
        public static final int tv_warning = 2131296948;
        public static final int tv_waypoints = 2131296949;
        public static final int tv_wms_layer_desc = 2131296950;
        public static final int tv_wms_layer_title = 2131296951;
        public static final int tv_wms_license = 2131296952;
        public static final int tv_xy_scale = 2131296953;
        public static final int tv_ys = 2131296954;
        public static final int tv_zoom = 2131296955;
        public static final int tv_zoom_max = 2131296956;
        public static final int tv_zoom_min = 2131296957;
        public static final int tv_zoom_stop = 2131296958;
        public static final int tv_zoomlevels = 2131296959;
        public static final int tv_zoomscale = 2131296960;
        public static final int uniform = 2131296961;
        public static final int up = 2131296962;
        /**
         * The value 2131296963 is unassigned between up (2131296962) and version (2131296964).
         */
        public static final int version = 2131296964;
        public static final int version_iab = 2131296965;
        public static final int vertical = 2131296966;
        public static final int view_offset_helper = 2131296967;
        /**
         * viewflipper is a blank final. The static block gives it 2131296968, between
         * view_offset_helper (2131296967) and viewflipper_elev_profile (2131296969).
         */
        public static final int viewflipper;
        public static final int viewflipper_elev_profile = 2131296969;
        public static final int viewflipper_import = 2131296970;
        public static final int viewflipper_input = 2131296971;
        public static final int viewpager = 2131296972;
        public static final int viewstub_optional_info = 2131296973;
        public static final int viewswitcher = 2131296974;
        public static final int viewswitcher_bottom = 2131296975;
        public static final int viewswitcher_list = 2131296976;
        public static final int viewswitcher_root = 2131296977;
        public static final int visible = 2131296978;
        public static final int webview = 2131296979;
        /**
         * The value 2131296980 is unassigned between webview (2131296979) and word (2131296981).
         */
        public static final int word = 2131296981;
        public static final int wp_activity = 2131296982;
        public static final int wp_desc = 2131296983;
        public static final int wp_name = 2131296984;
        public static final int wrap_content = 2131296985;
        public static final int wv_body = 2131296986;
        /**
         * zoomIn, zoomLevel and zoomOut (2131296987 to 2131296989) come before zoom_container
         * (2131296990), because uppercase letters sort before '_'.
         */
        public static final int zoomIn = 2131296987;
        public static final int zoomLevel = 2131296988;
        public static final int zoomOut = 2131296989;
        public static final int zoom_container = 2131296990;
        public static final int zoom_controls = 2131296991;
        public static final int zoomlevel_desc = 2131296992;
        /**
         * zoomlevel_val holds 2131296993, the top of the Ids band, which stays below the lowest
         * Layouts value (2131427328).
         */
        public static final int zoomlevel_val = 2131296993;

        static {
            // This block runs once, when Ids is first initialized, and fills the ten blank finals
            // declared above, each exactly once. Any new blank final added to Ids needs its own
            // line here, or the class will not compile. Switch statements and annotations cannot
            // use these ten fields, because none of them is a constant expression.
            bt_retry = 2131296353;
            empty = 2131296468;
            iv_check = 2131296585;
            iv_icon = 2131296589;
            tv_desc = 2131296845;
            tv_label = 2131296877;
            tv_price = 2131296910;
            tv_state = 2131296928;
            tv_type = 2131296942;
            viewflipper = 2131296968;
        }
    }

    /**
     * Anims uses the lowest of the four bands, 2130771968 to 2130772002. The band is fully dense:
     * 35 values and 35 fields, including the one blank final, with no gaps and no duplicates.
     */
    public static final class Anims {
        /**
         * The abc_ names take 2130771968 to 2130771977. The design_ names follow at 2130771978 to
         * 2130771981, then fab_anim at 2130771982.
         */
        public static final int abc_fade_in = 2130771968;
        public static final int abc_fade_out = 2130771969;
        public static final int abc_grow_fade_in_from_bottom = 2130771970;
        public static final int abc_popup_enter = 2130771971;
        public static final int abc_popup_exit = 2130771972;
        public static final int abc_shrink_fade_out_from_bottom = 2130771973;
        public static final int abc_slide_in_bottom = 2130771974;
        public static final int abc_slide_in_top = 2130771975;
        public static final int abc_slide_out_bottom = 2130771976;
        public static final int abc_slide_out_top = 2130771977;
        public static final int design_bottom_sheet_slide_in = 2130771978;
        public static final int design_bottom_sheet_slide_out = 2130771979;
        public static final int design_snackbar_in = 2130771980;
        public static final int design_snackbar_out = 2130771981;
        public static final int fab_anim = 2130771982;
        /**
         * fade_in is a blank final. The static block gives it 2130771983, between fab_anim
         * (2130771982) and fade_in_500 (2130771984). fade_in sorts before fade_in_500 because it
         * is a prefix of that name.
         */
        public static final int fade_in;
        public static final int fade_in_500 = 2130771984;
        public static final int fade_out = 2130771985;
        public static final int fade_out_500 = 2130771986;
        public static final int folder_title_left_in = 2130771987;
        public static final int folder_title_left_out = 2130771988;
        public static final int folder_title_top_in = 2130771989;
        public static final int folder_title_top_out = 2130771990;
        public static final int from_behind_to_front = 2130771991;
        public static final int from_front_to_behind = 2130771992;
        public static final int none = 2130771993;
        /**
         * The push_ names run without a gap from 2130771994 to 2130772000, ending with
         * push_top_out. The two tooltip_ fields then close the band.
         */
        public static final int push_bottom_in = 2130771994;
        public static final int push_bottom_out = 2130771995;
        public static final int push_left_in = 2130771996;
        public static final int push_left_out = 2130771997;
        public static final int push_right_in = 2130771998;
        public static final int push_right_out = 2130771999;
        public static final int push_top_out = 2130772000;
        public static final int tooltip_enter = 2130772001;
        /**
         * tooltip_exit holds 2130772002, the highest Anims value, still well below the start of
         * the Ids band at 2131296259.
         */
        public static final int tooltip_exit = 2130772002;

        static {
            // This block assigns fade_in, the only blank final in Anims. It runs when Anims is
            // first initialized, which reading fade_in from another class triggers. Reading any of
            // the other 34 fields does not, because they are constants.
            fade_in = 2130771983;
        }
    }

    /**
     * This public no-argument constructor has an empty body. An R2 instance holds no data, because
     * every value lives in static fields of the nested classes. The nested classes declare no
     * constructors, so each gets Java's default public no-argument constructor.
     */
    public R2() {
    }
}
