package com.adobe.ultimatesuccess;

public final class R {
    private R() {}
    public static final class color {
        public static int account_manager_color = 0x7f060023;
        public static int ae_color = 0x7f06008f;
        public static int black = 0x7f060096;
        public static int black_opacity_70 = 0x7f060097;
        public static int black_transparent = 0x7f060098;
        public static int case_background_color = 0x7f0600ab;
        public static int case_box_color = 0x7f0600ac;
        public static int chat_box_color = 0x7f0600ad;
        public static int color_black_opacity = 0x7f0600ae;
        public static int color_dark_gray_2 = 0x7f0600af;
        public static int color_gradient_end_color = 0x7f0600b0;
        public static int color_gradient_start_color = 0x7f0600b1;
        public static int color_gray_closed = 0x7f0600b2;
        public static int color_green = 0x7f0600b3;
        public static int color_green_2 = 0x7f0600b4;
        public static int color_light_black = 0x7f0600b5;
        public static int color_red_error = 0x7f0600b6;
        public static int color_yellow = 0x7f0600b7;
        public static int community_box_color = 0x7f0600c3;
        public static int customer_manager_color = 0x7f0600c4;
        public static int dark_gray = 0x7f0600c5;
        public static int destination_color = 0x7f0600ec;
        public static int feedback_color = 0x7f060105;
        public static int hint_foreground_material_dark = 0x7f06010a;
        public static int hint_foreground_material_light = 0x7f06010b;
        public static int ic_launcher_background = 0x7f06010c;
        public static int light_blue = 0x7f06010d;
        public static int light_gray = 0x7f06010e;
        public static int major_issue_color = 0x7f0602c2;
        public static int minor_issue_color = 0x7f060367;
        public static int mycase_box_color = 0x7f06039f;
        public static int name_color = 0x7f0603a0;
        public static int primary = 0x7f0603aa;
        public static int primaryBlue = 0x7f0603ab;
        public static int products_bg_color = 0x7f0603ac;
        public static int purple_200 = 0x7f0603ad;
        public static int purple_500 = 0x7f0603ae;
        public static int purple_700 = 0x7f0603af;
        public static int solution_status_color = 0x7f0603b6;
        public static int switch_blue = 0x7f060903;
        public static int teal_200 = 0x7f06090a;
        public static int teal_700 = 0x7f06090b;
        public static int text_color = 0x7f06090c;
        public static int white = 0x7f060912;
        public static int white_FAFAFA = 0x7f060913;
        private color() {}
    }
    public static final class drawable {
        public static int adobe_header = 0x7f08008c;
        public static int attachment = 0x7f080124;
        public static int back_arrow = 0x7f080128;
        public static int calendar_icon = 0x7f080131;
        public static int cases_icon = 0x7f080132;
        public static int chat_icon_white = 0x7f080133;
        public static int check_icon = 0x7f080134;
        public static int cheveron = 0x7f080135;
        public static int close_icon = 0x7f080138;
        public static int contact_icon = 0x7f08014c;
        public static int create_ticket_icon_white = 0x7f08014d;
        public static int edit_icon = 0x7f080157;
        public static int gradient = 0x7f0801b9;
        public static int gradient_background = 0x7f0801ba;
        public static int gradient_background_case_creation = 0x7f0801bb;
        public static int gradient_header = 0x7f0801bc;
        public static int home_icon = 0x7f0801bd;
        public static int ic_launcher_background = 0x7f0801d0;
        public static int ic_launcher_foreground = 0x7f0801d1;
        public static int ic_notification = 0x7f0801d9;
        public static int info_icon = 0x7f0801eb;
        public static int minor_issue_indicator = 0x7f080201;
        public static int my_cases_icon_white = 0x7f080227;
        public static int open_new_tab = 0x7f08023b;
        public static int outside_link_white = 0x7f08023c;
        public static int play_button = 0x7f08023d;
        public static int search = 0x7f080241;
        public static int status_icon = 0x7f0802eb;
        public static int tick_icon = 0x7f0802ed;
        public static int ultimate_success_onboarding_video_section_1_thumbnail_v2 = 0x7f0802f8;
        public static int ultimate_success_onboarding_video_section_2_thumbnail_v2 = 0x7f0802f9;
        public static int ultimate_success_onboarding_video_section_3_thumbnail_v2 = 0x7f0802fa;
        public static int ultimate_success_onboarding_video_section_4_thumbnail_v2 = 0x7f0802fb;
        private drawable() {}
    }
    public static final class font {
        public static int adobe_clean_bold = 0x7f090000;
        public static int adobe_clean_it = 0x7f090001;
        public static int adobe_clean_medium = 0x7f090003;
        public static int adobe_clean_regular = 0x7f090004;
        private font() {}
    }
    public static final class mipmap {
        public static int adobe_logo_white = 0x7f100000;
        public static int feedback_image_contact = 0x7f100001;
        public static int feedback_image_home = 0x7f100002;
        public static int feedback_image_notification_settings = 0x7f100003;
        public static int ic_launcher = 0x7f100004;
        public static int ic_launcher_foreground = 0x7f100005;
        public static int ic_launcher_round = 0x7f100006;
        private mipmap() {}
    }
    public static final class raw {
        public static int app_bg_dark_15sec_low_qual = 0x7f120000;
        private raw() {}
    }
    public static final class string {
        public static int access_restriction_txt = 0x7f13001b;
        public static int admin_txt = 0x7f13001c;
        public static int all_members_txt = 0x7f130041;
        public static int all_memebers_btn_txt = 0x7f130042;
        public static int app_name = 0x7f130044;
        public static int business_imp_txt = 0x7f13004d;
        public static int call_adobe_txt = 0x7f13004e;
        public static int case_description_txt = 0x7f130056;
        public static int case_title_txt = 0x7f130057;
        public static int case_txt = 0x7f130058;
        public static int circle_events_txt = 0x7f13005c;
        public static int console_build_txt = 0x7f130072;
        public static int contact_adobe_txt = 0x7f130073;
        public static int contact_case_txt = 0x7f130074;
        public static int contact_team_txt = 0x7f130075;
        public static int create_case_txt = 0x7f130077;
        public static int description_txt = 0x7f13007a;
        public static int email_txt = 0x7f130083;
        public static int environment_txt = 0x7f130086;
        public static int events_content_txt = 0x7f1300a4;
        public static int experience_league_txt = 0x7f1300db;
        public static int experience_products_title_txt = 0x7f1300dc;
        public static int feedback_txt = 0x7f1300e0;
        public static int feedback_type_txt = 0x7f1300e1;
        public static int get_started_video_section_txt = 0x7f1300e2;
        public static int goto_cases_txt = 0x7f1300e3;
        public static int goto_community_txt = 0x7f1300e4;
        public static int hello_txt = 0x7f1300e5;
        public static int help_txt = 0x7f1300e6;
        public static int home_start_chat_txt = 0x7f1300e8;
        public static int how_ultimate_txt = 0x7f1300e9;
        public static int improve_exp_txt = 0x7f1300ec;
        public static int instance_url_txt = 0x7f1300ef;
        public static int learn_more_txt = 0x7f1300f1;
        public static int login_btn_txt = 0x7f1300f2;
        public static int login_help_txt = 0x7f1300f5;
        public static int logout_txt = 0x7f1300f6;
        public static int looking_documentation_txt = 0x7f1300f7;
        public static int my_ultimate_team_txt = 0x7f13019e;
        public static int need_something_txt = 0x7f1301a0;
        public static int next_txt = 0x7f1301a1;
        public static int notification_channel = 0x7f1301a3;
        public static int notification_channel_description = 0x7f1301a4;
        public static int phone_number_content_txt = 0x7f1301aa;
        public static int phone_number_txt = 0x7f1301ab;
        public static int priority_txt = 0x7f1301b1;
        public static int product_offering_txt = 0x7f1301b2;
        public static int product_ver_txt = 0x7f1301b3;
        public static int project_txt = 0x7f1301b4;
        public static int restriction_content_txt = 0x7f1301be;
        public static int restriction_learn_txt = 0x7f1301bf;
        public static int send_feedback_txt = 0x7f1301c5;
        public static int server_build_txt = 0x7f1301c6;
        public static int share_experience_txt = 0x7f1301c7;
        public static int solution_status_txt = 0x7f1301ce;
        public static int start_chat_txt = 0x7f1301dc;
        public static int status_title_txt = 0x7f1301e5;
        public static int stay_loop_txt = 0x7f1301e6;
        public static int submit_app_feedback_txt = 0x7f1301e7;
        public static int submit_feedback_txt = 0x7f1301e8;
        public static int subscribe_content_txt = 0x7f1301e9;
        public static int subscribe_txt = 0x7f1301ea;
        public static int success_experience = 0x7f1301eb;
        public static int support_chat_txt = 0x7f1301ec;
        public static int switch_org_txt = 0x7f1301ed;
        public static int talk_to_sales = 0x7f1301ee;
        public static int ultimate_success_team_txt = 0x7f1301f3;
        public static int view_all_events_txt = 0x7f1301f6;
        public static int watcher_boxt_txt = 0x7f1301f7;
        public static int watcher_content_txt = 0x7f1301f8;
        public static int welcome_video_section_txt = 0x7f1301f9;
        public static int working_hours_content_txt = 0x7f1301fa;
        public static int working_hours_txt = 0x7f1301fb;
        private string() {}
    }
    public static final class style {
        public static int Theme_UltimateSuccess = 0x7f140346;
        private style() {}
    }
    public static final class xml {
        public static int backup_rules = 0x7f160002;
        public static int data_extraction_rules = 0x7f160004;
        private xml() {}
    }
}
