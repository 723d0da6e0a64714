/*
 * Holds a flat table of named int values read statically by name, with no methods and no mutable
 * state. All fields but one are initialized constants, which the compiler copies into each reader.
 * candidate_divider_line is a blank final set in the trailing static block, so readers fetch it
 * from this class at run time, and it cannot serve as a switch case label. Values rise in
 * declaration order, and none repeats within the class or matches a value in DrawableResources.
 * Several names also appear in DrawableResources with different values, so the class qualifier is
 * what tells them apart.
 */
package com.welralin.candidateview2;

/**
 * Abstract so it cannot be created with new; all members are static, and access always goes
 * through the class name.
 */
public abstract class ViewIdResources {
    /**
     * The first 33 fields, this one plus the 32 numbered actions, occupy the contiguous values
     * 2131296346 through 2131296378.
     */
    public static final int accessibility_action_clickable_span = 2131296346;

    /**
     * The numbered actions are laid out in string order, not numeric order: _1 is 2131296348, _10
     * is 2131296349 and _2 is 2131296359. So action n is not action_0 plus n, and code that needs
     * the nth one must list the fields explicitly, for example in an array indexed by n.
     */
    public static final int accessibility_custom_action_0 = 2131296347;

    public static final int accessibility_custom_action_1 = 2131296348;

    public static final int accessibility_custom_action_10 = 2131296349;

    public static final int accessibility_custom_action_11 = 2131296350;

    public static final int accessibility_custom_action_12 = 2131296351;

    public static final int accessibility_custom_action_13 = 2131296352;

    public static final int accessibility_custom_action_14 = 2131296353;

    public static final int accessibility_custom_action_15 = 2131296354;

    public static final int accessibility_custom_action_16 = 2131296355;

    public static final int accessibility_custom_action_17 = 2131296356;

    public static final int accessibility_custom_action_18 = 2131296357;

    /**
     * _19 is 2131296358 and the next field, _2, is 2131296359, which confirms the string-order
     * layout.
     */
    public static final int accessibility_custom_action_19 = 2131296358;

    public static final int accessibility_custom_action_2 = 2131296359;

    public static final int accessibility_custom_action_20 = 2131296360;

    public static final int accessibility_custom_action_21 = 2131296361;

    public static final int accessibility_custom_action_22 = 2131296362;

    public static final int accessibility_custom_action_23 = 2131296363;

    public static final int accessibility_custom_action_24 = 2131296364;

    public static final int accessibility_custom_action_25 = 2131296365;

    public static final int accessibility_custom_action_26 = 2131296366;

    public static final int accessibility_custom_action_27 = 2131296367;

    public static final int accessibility_custom_action_28 = 2131296368;

    public static final int accessibility_custom_action_29 = 2131296369;

    public static final int accessibility_custom_action_3 = 2131296370;

    public static final int accessibility_custom_action_30 = 2131296371;

    public static final int accessibility_custom_action_31 = 2131296372;

    public static final int accessibility_custom_action_4 = 2131296373;

    public static final int accessibility_custom_action_5 = 2131296374;

    public static final int accessibility_custom_action_6 = 2131296375;

    public static final int accessibility_custom_action_7 = 2131296376;

    public static final int accessibility_custom_action_8 = 2131296377;

    public static final int accessibility_custom_action_9 = 2131296378;

    /**
     * The contiguous run ends here: accessibility_custom_action_9 is 2131296378 and this is
     * 2131296385, a gap of seven. No arithmetic between neighbouring fields is reliable past this
     * point.
     */
    public static final int action_bar = 2131296385;

    public static final int action_bar_activity_content = 2131296386;

    public static final int action_bar_container = 2131296387;

    public static final int action_bar_root = 2131296388;

    public static final int action_bar_spinner = 2131296389;

    public static final int action_bar_subtitle = 2131296390;

    public static final int action_bar_title = 2131296391;

    public static final int action_container = 2131296392;

    public static final int action_context_bar = 2131296393;

    public static final int action_divider = 2131296394;

    public static final int action_image = 2131296395;

    public static final int action_menu_divider = 2131296396;

    public static final int action_menu_presenter = 2131296397;

    public static final int action_mode_bar = 2131296398;

    public static final int action_mode_bar_stub = 2131296399;

    public static final int action_mode_close_button = 2131296400;

    public static final int action_text = 2131296401;

    public static final int actions = 2131296402;

    public static final int activity_chooser_view_content = 2131296405;

    public static final int add = 2131296406;

    public static final int alertTitle = 2131296409;

    public static final int async = 2131296415;

    public static final int auto = 2131296420;

    public static final int barrier = 2131296423;

    public static final int baseline = 2131296424;

    public static final int blocking = 2131296430;

    public static final int bottom = 2131296432;

    public static final int buttonPanel = 2131296435;

    /**
     * Blank final assigned 2131296442 in the static block, which sits between buttonPanel
     * (2131296435) and candidate_kind (2131296443) and keeps the ascending order. Unlike its
     * neighbours, it is read from this class at run time, and switch statements cannot use it as a
     * case label; compare it with if or equals instead.
     */
    public static final int candidate_divider_line;

    /**
     * An initialized constant one above candidate_divider_line; it can appear in a switch case,
     * and it is inlined into readers.
     */
    public static final int candidate_kind = 2131296443;

    public static final int center = 2131296445;

    public static final int character_kind = 2131296459;

    public static final int checkbox = 2131296461;

    public static final int chronometer = 2131296462;

    public static final int column = 2131296471;

    public static final int column_reverse = 2131296472;

    public static final int content = 2131296481;

    public static final int contentPanel = 2131296484;

    public static final int custom = 2131296501;

    public static final int customPanel = 2131296502;

    public static final int decor_content_parent = 2131296505;

    public static final int default_activity_button = 2131296506;

    public static final int dialog_button = 2131296512;

    public static final int edit_query = 2131296525;

    public static final int end = 2131296533;

    public static final int expand_activities_button = 2131296548;

    public static final int expanded_menu = 2131296549;

    public static final int flex_end = 2131296557;

    public static final int flex_start = 2131296558;

    public static final int forever = 2131296562;

    public static final int gone = 2131296577;

    public static final int group_divider = 2131296578;

    public static final int home = 2131296586;

    public static final int hyoki = 2131296588;

    public static final int icon = 2131296589;

    public static final int icon_group = 2131296591;

    public static final int image = 2131296595;

    public static final int info = 2131296599;

    public static final int invisible = 2131296604;

    public static final int italic = 2131296605;

    public static final int item_touch_helper_previous_elevation = 2131296606;

    public static final int left = 2131296623;

    public static final int line1 = 2131296626;

    public static final int line3 = 2131296627;

    public static final int listMode = 2131296630;

    public static final int list_item = 2131296631;

    /**
     * DrawableResources also has mark_pointer, with value 2131231178. If both classes' members are
     * imported on demand with static imports, an unqualified mark_pointer is ambiguous and fails
     * to compile where used, so write ViewIdResources.mark_pointer.
     */
    public static final int mark_pointer = 2131296656;

    public static final int message = 2131296661;

    public static final int multiply = 2131296670;

    public static final int none = 2131296680;

    public static final int normal = 2131296681;

    public static final int notification_background = 2131296691;

    public static final int notification_main_column = 2131296692;

    public static final int notification_main_column_container = 2131296693;

    public static final int nowrap = 2131296695;

    public static final int packed = 2131296714;

    public static final int parent = 2131296717;

    public static final int parentPanel = 2131296718;

    public static final int percent = 2131296724;

    public static final int progress_circular = 2131296733;

    public static final int progress_horizontal = 2131296734;

    public static final int radio = 2131296738;

    public static final int right = 2131296751;

    public static final int right_icon = 2131296752;

    public static final int right_side = 2131296753;

    public static final int row = 2131296755;

    public static final int row_reverse = 2131296756;

    public static final int ruby = 2131296757;

    public static final int screen = 2131296762;

    public static final int scrollIndicatorDown = 2131296764;

    public static final int scrollIndicatorUp = 2131296765;

    public static final int scrollView = 2131296766;

    public static final int search_badge = 2131296769;

    public static final int search_bar = 2131296770;

    public static final int search_button = 2131296771;

    public static final int search_close_btn = 2131296772;

    public static final int search_edit_frame = 2131296773;

    public static final int search_go_btn = 2131296774;

    public static final int search_mag_icon = 2131296775;

    public static final int search_plate = 2131296776;

    public static final int search_src_text = 2131296777;

    public static final int search_voice_btn = 2131296778;

    public static final int select_dialog_listview = 2131296784;

    /**
     * Gaps vary widely: shortcut is 2131296795 and space_around is 2131296814, nineteen apart,
     * while the four space_ and spacer fields that follow are consecutive.
     */
    public static final int shortcut = 2131296795;

    public static final int space_around = 2131296814;

    public static final int space_between = 2131296815;

    public static final int space_evenly = 2131296816;

    public static final int spacer = 2131296817;

    public static final int split_action_bar = 2131296822;

    public static final int spread = 2131296823;

    public static final int spread_inside = 2131296824;

    public static final int src_atop = 2131296825;

    public static final int src_in = 2131296826;

    public static final int src_over = 2131296827;

    public static final int start = 2131296829;

    public static final int stretch = 2131296838;

    public static final int submenuarrow = 2131296843;

    public static final int submit_area = 2131296844;

    public static final int tabMode = 2131296847;

    /**
     * The tag_ fields are not all adjacent: tag_accessibility_pane_title is 2131296853 but
     * tag_screen_reader_focusable is 2131296857.
     */
    public static final int tag_accessibility_actions = 2131296850;

    public static final int tag_accessibility_clickable_spans = 2131296851;

    public static final int tag_accessibility_heading = 2131296852;

    public static final int tag_accessibility_pane_title = 2131296853;

    public static final int tag_screen_reader_focusable = 2131296857;

    public static final int tag_transition_group = 2131296859;

    public static final int tag_unhandled_key_event_manager = 2131296860;

    public static final int tag_unhandled_key_listeners = 2131296861;

    public static final int text = 2131296863;

    public static final int text2 = 2131296864;

    public static final int textSpacerNoButtons = 2131296868;

    public static final int textSpacerNoTitle = 2131296869;

    /**
     * Another wide gap: textSpacerNoTitle is 2131296869 and time is 2131296894.
     */
    public static final int time = 2131296894;

    public static final int title = 2131296895;

    public static final int titleDividerNoCustom = 2131296896;

    public static final int title_template = 2131296897;

    public static final int top = 2131296899;

    public static final int topPanel = 2131296900;

    public static final int uniform = 2131296935;

    public static final int up = 2131296937;

    /**
     * Same name as DrawableResources.window_marker (2131231248) but a different value, 2131296958;
     * qualify by class to pick the intended one.
     */
    public static final int window_marker = 2131296958;

    public static final int wrap = 2131296962;

    public static final int wrap_content = 2131296963;

    /**
     * The largest value in the class, 2131296964; every initialized value and the static one fall
     * between 2131296346 and this.
     */
    public static final int wrap_reverse = 2131296964;

    // Assigned at class initialization, so it is not inlined as a compile-time constant
    static {
        // Runs when this class is first initialized. Any read of candidate_divider_line from
        // another class triggers that, whereas reads of the initialized constants do not, so a
        // changed value here reaches callers without recompiling them.
        candidate_divider_line = 2131296442;
    }
}
