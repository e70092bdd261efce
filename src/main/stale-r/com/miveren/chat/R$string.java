/*
 * Gives each string resource name a fixed int identifier, exposed as public static final fields
 * that callers read through the class without creating an instance. Each field is initialised with
 * a literal, which makes it a compile-time constant: code compiled against it copies the number
 * into its own bytecode, so editing a value here changes nothing for those callers until they are
 * recompiled too. The 101 values run from 2131427328 to 2131427428 and are listed by name rather
 * than by number.
 */
package com.miveren.chat;

/**
 * Field order is alphabetical and unrelated to numeric order: abc_action_mode_done holds the
 * lowest value, 2131427328, yet appears fourth, and title_activity_link_email holds the highest,
 * 2131427428, near the end.
 */
public final class R$string {
    /**
     * The abc_ entries occupy the low block 2131427328 through 2131427340, and the names that
     * follow numerically start right after it, with app_name at 2131427341 and search at
     * 2131427342.
     */
    public static final int abc_action_bar_home_description = 2131427329;
    public static final int abc_action_bar_up_description = 2131427330;
    public static final int abc_action_menu_overflow_description = 2131427331;
    public static final int abc_action_mode_done = 2131427328;
    public static final int abc_activity_chooser_view_see_all = 2131427338;
    public static final int abc_activitychooserview_choose_application = 2131427337;
    public static final int abc_searchview_description_clear = 2131427334;
    public static final int abc_searchview_description_query = 2131427333;
    public static final int abc_searchview_description_search = 2131427332;
    public static final int abc_searchview_description_submit = 2131427335;
    public static final int abc_searchview_description_voice = 2131427336;
    public static final int abc_shareactionprovider_share_with = 2131427340;
    public static final int abc_shareactionprovider_share_with_application = 2131427339;
    /**
     * Neighbouring names need not have neighbouring values: action_search is 2131427356 while
     * action_settings, one line below, is 2131427346.
     */
    public static final int action_search = 2131427356;
    public static final int action_settings = 2131427346;
    public static final int activity_profile_title = 2131427357;
    public static final int app_name = 2131427341;
    public static final int block_user = 2131427405;
    public static final int button_description = 2131427344;
    public static final int call = 2131427371;
    public static final int calling_user = 2131427375;
    public static final int cancel_invite_users = 2131427395;
    public static final int capture_image = 2131427391;
    public static final int change_language = 2131427416;
    public static final int chatroom_name = 2131427389;
    public static final int chatroom_type = 2131427397;
    public static final int chatroom_type_select_prompt = 2131427398;
    public static final int clear_conversation = 2131427367;
    public static final int com_crashlytics_android_build_id = 2131427348;
    public static final int countries = 2131427343;
    public static final int create = 2131427399;
    public static final int create_chatroom = 2131427396;
    public static final int default_status_message = 2131427411;
    public static final int dialogue_default_hint = 2131427366;
    public static final int dialogue_default_title = 2131427365;
    public static final int emoji_size_actual = 2131427345;
    public static final int enter_user_name = 2131427425;
    public static final int hello_world = 2131427347;
    public static final int image_preview = 2131427387;
    public static final int image_upload = 2131427386;
    public static final int incoming_call = 2131427373;
    public static final int invite = 2131427393;
    public static final int invite_label = 2131427394;
    public static final int invite_users = 2131427382;
    public static final int invite_users_button_text = 2131427383;
    public static final int leave_chatroom = 2131427381;
    public static final int login_button_text = 2131427354;
    public static final int login_with_email = 2131427418;
    public static final int login_with_number = 2131427417;
    public static final int logout_button_text = 2131427359;
    public static final int message = 2131427376;
    public static final int name_text = 2131427378;
    public static final int no_announcements_avaliable = 2131427403;
    public static final int no_blocked_users = 2131427408;
    public static final int no_chatrooms_available = 2131427362;
    public static final int no_users_available = 2131427361;
    public static final int password_hint = 2131427352;
    public static final int phone_number = 2131427380;
    public static final int readmore = 2131427404;
    public static final int refresh_list = 2131427427;
    public static final int register_user_link_text = 2131427402;
    public static final int remember_me_text = 2131427353;
    public static final int report_conversation = 2131427368;
    public static final int room_password_text = 2131427364;
    public static final int search = 2131427342;
    public static final int search_hint = 2131427392;
    public static final int sender_name = 2131427363;
    public static final int set_status_button_text = 2131427385;
    public static final int set_status_message_button_text = 2131427384;
    public static final int set_user_name_button_text = 2131427426;
    public static final int settings_button_text = 2131427360;
    public static final int splash_content_description = 2131427349;
    /**
     * The four status_ states available, busy, invisible and offline sit at consecutive values
     * 2131427412 to 2131427415, though status_message, listed among them, is 2131427379.
     */
    public static final int status_available = 2131427412;
    public static final int status_busy = 2131427413;
    public static final int status_invisible = 2131427414;
    public static final int status_message = 2131427379;
    public static final int status_offline = 2131427415;
    public static final int submit = 2131427419;
    public static final int time_stamp = 2131427377;
    /**
     * The title_activity_ names are scattered across the range, from title_activity_login at
     * 2131427350 to title_activity_link_email at 2131427428, so the prefix says nothing about
     * where a value lies.
     */
    public static final int title_activity_buddy_profile = 2131427423;
    public static final int title_activity_chat = 2131427358;
    public static final int title_activity_createProfile = 2131427421;
    public static final int title_activity_invite_via_sms = 2131427410;
    public static final int title_activity_link_email = 2131427428;
    public static final int title_activity_login = 2131427350;
    public static final int title_activity_outgoing_call = 2131427374;
    public static final int title_activity_select_country = 2131427422;
    public static final int title_activity_unblockuser = 2131427409;
    public static final int title_activity_verficiation = 2131427420;
    public static final int title_activity_video_chat = 2131427370;
    public static final int title_activity_video_chat_popup = 2131427372;
    public static final int title_change_profile_hint = 2131427424;
    /**
     * unblock_user is 2131427406 and unblock_button_text 2131427407, directly after block_user at
     * 2131427405, although alphabetical order puts block_user many lines away from them.
     */
    public static final int unblock_button_text = 2131427407;
    public static final int unblock_user = 2131427406;
    public static final int unread_count = 2131427388;
    public static final int url_field_text = 2131427355;
    public static final int username_hint = 2131427351;
    public static final int users_online = 2131427390;
    public static final int video_capture = 2131427401;
    public static final int video_upload = 2131427400;
    public static final int view_profile = 2131427369;

    /**
     * The public no-argument constructor permits instances, but they carry no state; every field
     * is static, so reading through an instance yields the same value as reading through the
     * class.
     */
    public R$string() {
    }
}
