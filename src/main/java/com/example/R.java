package com.example;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int background_color = 2131099680;
        public static int black = 2131099681;
        public static int card_color = 2131099688;
        public static int gold_color = 2131099700;
        public static int primary_color = 2131099703;
        public static int secondary_color = 2131099704;
        public static int text_muted_color = 2131099705;
        public static int text_primary_color = 2131099706;
        public static int white = 2131099709;
    }

    public static final class drawable {
        private drawable() {}

        public static int app_logo = 2131230779;
        public static int google_pay_logo = 2131230886;
        public static int gpay_logo = 2131230889;
        public static int ic_apple = 2131230890;
        public static int ic_facebook = 2131230897;
        public static int ic_google = 2131230898;
        public static int ic_launcher_background = 2131230899;
        public static int ic_launcher_foreground = 2131230900;
        public static int paypal_logo = 2131230919;
        public static int razorpay_logo = 2131230920;
        public static int stripe_logo = 2131230921;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
    }

    public static final class string {
        private string() {}

        public static int action_cannot_undone = 2131820544;
        public static int active_digital_balance = 2131820545;
        public static int activity_context_error = 2131820546;
        public static int all_series = 2131820601;
        public static int all_tasks_completed = 2131820602;
        public static int already_have_account = 2131820603;
        public static int and_conjunction = 2131820604;
        public static int app_name = 2131820608;
        public static int apple_sign_in = 2131820609;
        public static int auto_unlock_desc = 2131820621;
        public static int auto_unlock_title = 2131820622;
        public static int awarded_balance_msg = 2131820623;
        public static int awesome = 2131820624;
        public static int back_to_options = 2131820625;
        public static int balance_coins_label = 2131820626;
        public static int billing_conn_failed = 2131820627;
        public static int by_continuing_agree = 2131820628;
        public static int cache_cleared_msg = 2131820629;
        public static int cancel = 2131820637;
        public static int cast_crew = 2131820638;
        public static int categories = 2131820639;
        public static int choose_option_to_watch = 2131820640;
        public static int choose_payment_method = 2131820641;
        public static int claim = 2131820642;
        public static int claim_bonus = 2131820643;
        public static int claimed_coins_msg = 2131820644;
        public static int clear = 2131820645;
        public static int clear_cache = 2131820646;
        public static int clear_history = 2131820647;
        public static int close = 2131820648;
        public static int coin_balance_title = 2131820651;
        public static int coin_rewards_title = 2131820652;
        public static int coins = 2131820653;
        public static int coins_count_label = 2131820654;
        public static int coins_pack = 2131820655;
        public static int coins_suffix = 2131820656;
        public static int complete_payment_browser_msg = 2131820675;
        public static int confirm_password = 2131820676;
        public static int connecting_payment_gateway = 2131820677;
        public static int connection_error_msg = 2131820678;
        public static int continue_email = 2131820679;
        public static int continue_watching = 2131820680;
        public static int could_not_open_ad = 2131820682;
        public static int current_balance = 2131820683;
        public static int daily_check_in = 2131820684;
        public static int day_x = 2131820685;
        public static int default_web_client_id = 2131820688;
        public static int delete_account = 2131820689;
        public static int delete_account_checkbox = 2131820690;
        public static int delete_account_confirm = 2131820691;
        public static int delete_account_title = 2131820692;
        public static int delete_account_warning = 2131820693;
        public static int delete_my_account_permanently = 2131820694;
        public static int deleting_account_progress = 2131820695;
        public static int dont_have_account = 2131820696;
        public static int earn_rewards = 2131820698;
        public static int edit_name = 2131820699;
        public static int email = 2131820700;
        public static int email_placeholder = 2131820701;
        public static int ep_count_short = 2131820702;
        public static int episode_number_label = 2131820703;
        public static int episode_of_total = 2131820704;
        public static int episode_unlocked_msg = 2131820705;
        public static int episodes = 2131820706;
        public static int episodes_title_count = 2131820707;
        public static int episodes_total = 2131820708;
        public static int err_all_fields_required = 2131820709;
        public static int err_email_password_required = 2131820710;
        public static int err_password_length = 2131820711;
        public static int expires_date = 2131820712;
        public static int facebook_sign_in = 2131820713;
        public static int failed_claim_reward = 2131820714;
        public static int free = 2131820718;
        public static int free_unlocks_remaining = 2131820719;
        public static int gcm_defaultSenderId = 2131820720;
        public static int get_free_bonus = 2131820721;
        public static int go = 2131820722;
        public static int google_api_key = 2131820723;
        public static int google_app_id = 2131820724;
        public static int google_crash_reporting_api_key = 2131820725;
        public static int google_pay = 2131820726;
        public static int google_sign_in = 2131820727;
        public static int google_storage_bucket = 2131820728;
        public static int gplay_id_not_set = 2131820729;
        public static int gplay_product_id_mismatch = 2131820730;
        public static int gplay_purchase_failed = 2131820731;
        public static int hot = 2131820732;
        public static int i_cancelled_go_back = 2131820733;
        public static int i_paid_refresh = 2131820734;
        public static int insufficient_balance = 2131820737;
        public static int insufficient_coins = 2131820738;
        public static int insufficient_coins_toast = 2131820739;
        public static int join_vip = 2131820740;
        public static int language = 2131820741;
        public static int likes = 2131820742;
        public static int link_copied_msg = 2131820743;
        public static int loading_ad = 2131820744;
        public static int loading_shorts = 2131820745;
        public static int login = 2131820746;
        public static int login_required_view = 2131820747;
        public static int more = 2131820805;
        public static int my_account = 2131820806;
        public static int my_list = 2131820807;
        public static int mylist_favorite = 2131820808;
        public static int mylist_history = 2131820809;
        public static int name = 2131820810;
        public static int name_placeholder = 2131820811;
        public static int new_release = 2131820816;
        public static int no_items_found = 2131820817;
        public static int no_transactions_logged = 2131820818;
        public static int not_vip = 2131820820;
        public static int or = 2131820832;
        public static int password = 2131820833;
        public static int password_placeholder = 2131820834;
        public static int payment_cancelled_desc = 2131820835;
        public static int payment_cancelled_title = 2131820836;
        public static int payment_not_completed = 2131820837;
        public static int payment_not_completed_desc = 2131820838;
        public static int payment_successful_emoji = 2131820839;
        public static int payment_window_opened = 2131820840;
        public static int paypal = 2131820841;
        public static int paypal_checkout = 2131820842;
        public static int play_first_episode = 2131820843;
        public static int please_retry_again = 2131820844;
        public static int please_wait_delete = 2131820845;
        public static int plot_summary = 2131820846;
        public static int premium_lock_msg = 2131820847;
        public static int privacy_policy = 2131820848;
        public static int project_id = 2131820849;
        public static int purchase_confirmed = 2131820850;
        public static int purchase_confirmed_desc = 2131820851;
        public static int purchasing_msg = 2131820852;
        public static int rate_us = 2131820855;
        public static int rating = 2131820856;
        public static int razorpay = 2131820857;
        public static int razorpay_checkout = 2131820858;
        public static int reload_app_msg = 2131820859;
        public static int renew = 2131820860;
        public static int reopen_payment_page = 2131820861;
        public static int retry = 2131820862;
        public static int rewarded_ads_unavailable = 2131820863;
        public static int rewards_screen_subtitle = 2131820864;
        public static int save = 2131820872;
        public static int save_changes = 2131820873;
        public static int saved = 2131820874;
        public static int search_library = 2131820875;
        public static int search_placeholder = 2131820876;
        public static int secure_checkout = 2131820877;
        public static int secure_payment = 2131820878;
        public static int securing_session = 2131820879;
        public static int select_coin_pack = 2131820880;
        public static int select_vip_pass = 2131820881;
        public static int setting = 2131820883;
        public static int settings = 2131820884;
        public static int share = 2131820885;
        public static int short_drama_stellar = 2131820886;
        public static int short_dramas_streaming = 2131820887;
        public static int show_label = 2131820888;
        public static int show_x = 2131820889;
        public static int sign_in_access_profile = 2131820890;
        public static int sign_in_now = 2131820891;
        public static int sign_out = 2131820892;
        public static int signup = 2131820893;
        public static int streak_day = 2131820898;
        public static int stream_now = 2131820899;
        public static int stripe = 2131820900;
        public static int stripe_card = 2131820901;
        public static int swipe_navigation_hint = 2131820902;
        public static int swipe_up_hint = 2131820903;
        public static int swipe_up_more = 2131820904;
        public static int tab_home = 2131820906;
        public static int tab_my = 2131820907;
        public static int tab_mylist = 2131820908;
        public static int tab_rewards = 2131820909;
        public static int tab_shorts = 2131820910;
        public static int take_moment = 2131820911;
        public static int task_ad_desc = 2131820912;
        public static int task_link_desc = 2131820913;
        public static int task_rewards = 2131820914;
        public static int terms_of_service = 2131820916;
        public static int topup_wallet = 2131820919;
        public static int transaction_completed_success = 2131820920;
        public static int transaction_failed_msg = 2131820921;
        public static int transaction_history = 2131820922;
        public static int try_again = 2131820923;
        public static int unlock_coins = 2131820924;
        public static int unlock_episode = 2131820925;
        public static int unlock_episode_num = 2131820926;
        public static int unlock_failed_msg = 2131820927;
        public static int unlock_now_coins = 2131820928;
        public static int unlock_premium_desc = 2131820929;
        public static int unlock_title = 2131820930;
        public static int unlock_with_coins = 2131820931;
        public static int unlocked = 2131820932;
        public static int view_all = 2131820933;
        public static int views = 2131820934;
        public static int vip = 2131820935;
        public static int vip_active = 2131820936;
        public static int vip_member = 2131820937;
        public static int vip_membership = 2131820938;
        public static int vip_not_active = 2131820939;
        public static int vip_store = 2131820940;
        public static int visitor = 2131820941;
        public static int visitor_profile_desc = 2131820942;
        public static int watch = 2131820943;
        public static int watch_ad_to_unlock = 2131820944;
        public static int watch_ad_unlock = 2131820945;
        public static int watch_full = 2131820946;
        public static int watch_full_series = 2131820949;
        public static int watch_history = 2131820947;
        public static int watch_now = 2131820948;
        public static int your_balance = 2131820950;
        public static int your_balance_label = 2131820951;
        public static int zoom_video = 2131820952;
    }

    public static final class style {
        private style() {}

        public static int AdMobOverlayFixTheme = 2131886080;
        public static int Theme_MyApplication = 2131886128;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017154;
    }
}
