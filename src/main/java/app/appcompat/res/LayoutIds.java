/*
 * Maps each layout name to a fixed int id, in the same way as the drawable class. Fields with an
 * initializer are compile-time constants whose numbers are copied into callers. Blank finals are
 * filled in by the static block, once, when the class is initialized. Both kinds share one
 * numbering that rises in declaration order.
 */
package app.appcompat.res;

public final class LayoutIds {
    /**
     * Blank final set in the static block to 2131427328. This is the smallest value here, one
     * below the constant abc_action_bar_up_container.
     */
    public static final int abc_action_bar_title_item;

    public static final int abc_action_bar_up_container = 2131427329;

    public static final int abc_action_menu_item_layout;
    public static final int abc_action_menu_layout;

    public static final int abc_action_mode_bar = 2131427332;
    public static final int abc_action_mode_close_item_material;
    public static final int abc_activity_chooser_view = 2131427334;
    public static final int abc_activity_chooser_view_list_item = 2131427335;
    public static final int abc_alert_dialog_button_bar_material = 2131427336;
    public static final int abc_alert_dialog_material = 2131427337;
    public static final int abc_alert_dialog_title_material = 2131427338;
    /**
     * This line starts a run of nine blank finals, 2131427339 to 2131427347. They follow the alert
     * dialog constants, which end at 2131427338.
     */
    public static final int abc_cascading_menu_item_layout;
    public static final int abc_dialog_title_material;
    public static final int abc_expanded_menu_layout;
    public static final int abc_list_menu_item_checkbox;
    public static final int abc_list_menu_item_icon;
    public static final int abc_list_menu_item_layout;
    public static final int abc_list_menu_item_radio;
    public static final int abc_popup_menu_header_item_layout;
    public static final int abc_popup_menu_item_layout;

    public static final int abc_screen_content_include = 2131427348;
    public static final int abc_screen_simple;
    public static final int abc_screen_simple_overlay_action_mode;
    public static final int abc_screen_toolbar;
    public static final int abc_search_dropdown_item_icons_2line;
    public static final int abc_search_view;
    public static final int abc_select_dialog_material = 2131427354;
    public static final int abc_tooltip;
    /**
     * The values jump from 2131427355 (abc_tooltip) to 2131427361 here, and then to 2131427440 for
     * the notification layouts. Ids cannot be derived from one another by offset.
     */
    public static final int custom_dialog = 2131427361;
    public static final int notification_action = 2131427440;
    public static final int notification_action_tombstone = 2131427441;
    public static final int notification_template_custom_big = 2131427442;
    public static final int notification_template_icon_group = 2131427443;
    public static final int notification_template_part_chronometer = 2131427444;
    public static final int notification_template_part_time = 2131427445;
    /**
     * The three select dialog layouts hold consecutive values, 2131427463 to 2131427465.
     */
    public static final int select_dialog_item_material = 2131427463;
    public static final int select_dialog_multichoice_material = 2131427464;
    public static final int select_dialog_singlechoice_material = 2131427465;
    /**
     * The last field, and a blank final: its 2131427466 is assigned in the static block, one above
     * the constant before it.
     */
    public static final int support_simple_spinner_dropdown_item;

    static {
        // Gives each blank final declared above its one required assignment. Grouping by blank
        // lines does not change the order of any result, since no line reads another field.
        abc_action_bar_title_item = 2131427328;
        abc_action_menu_item_layout = 2131427330;
        abc_action_menu_layout = 2131427331;
        abc_action_mode_close_item_material = 2131427333;

        abc_cascading_menu_item_layout = 2131427339;
        abc_dialog_title_material = 2131427340;
        abc_expanded_menu_layout = 2131427341;
        abc_list_menu_item_checkbox = 2131427342;
        abc_list_menu_item_icon = 2131427343;
        abc_list_menu_item_layout = 2131427344;
        abc_list_menu_item_radio = 2131427345;

        abc_popup_menu_header_item_layout = 2131427346;
        abc_popup_menu_item_layout = 2131427347;

        abc_screen_simple = 2131427349;
        abc_screen_simple_overlay_action_mode = 2131427350;
        abc_screen_toolbar = 2131427351;

        abc_search_dropdown_item_icons_2line = 2131427352;
        abc_search_view = 2131427353;
        abc_tooltip = 2131427355;

        support_simple_spinner_dropdown_item = 2131427466;
    }


}
