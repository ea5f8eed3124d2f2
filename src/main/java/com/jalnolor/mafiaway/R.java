package com.jalnolor.mafiaway;

public final class R {
    private R() {
    }

    public static final class anim {
        public static int pulse_animation = 2130772012;

        private anim() {
        }
    }

    public static final class color {
        public static int black = 2131034145;
        public static int bottom_nav_color = 2131034146;
        public static int colorPrimary = 2131034161;
        public static int drawerBackground = 2131034215;
        public static int drawerItemDefault = 2131034216;
        public static int drawerItemSelected = 2131034217;
        public static int drawer_item_selector = 2131034218;
        public static int ic_launcher_background = 2131034225;
        public static int white = 2131034906;

        private color() {
        }
    }

    public static final class drawable {
        public static int badge_background = 2131165306;
        public static int green_badge = 2131165341;
        public static int ic_arrow_back = 2131165342;
        public static int ic_bank = 2131165344;
        public static int ic_car = 2131165351;
        public static int ic_credits = 2131165354;
        public static int ic_crime = 2131165355;
        public static int ic_event = 2131165356;
        public static int ic_forum = 2131165357;
        public static int ic_home = 2131165358;
        public static int ic_launcher_background = 2131165360;
        public static int ic_launcher_foreground = 2131165361;
        public static int ic_mail = 2131165365;
        public static int ic_menu = 2131165366;
        public static int ic_menu_right = 2131165367;
        public static int ic_message = 2131165368;
        public static int ic_notification = 2131165373;
        public static int splash = 2131165448;

        private drawable() {
        }
    }

    public static final class id {
        public static int backIcon = 2131230804;
        public static int bottom_navigation = 2131230811;
        public static int creditsBadge = 2131230843;
        public static int creditsIcon = 2131230844;
        public static int drawerLayout = 2131230873;
        public static int eventContainer = 2131230888;
        public static int eventIcon = 2131230889;
        public static int eventLabel = 2131230890;
        public static int hamburgerIconLeft = 2131230917;
        public static int hamburgerIconRight = 2131230918;
        public static int messageBadge = 2131230981;
        public static int messageContainer = 2131230982;
        public static int messageIcon = 2131230983;
        public static int nav_about = 2131231017;
        public static int nav_contact = 2131231018;
        public static int nav_home = 2131231019;
        public static int nav_news = 2131231020;
        public static int nav_shop = 2131231021;
        public static int navigationViewLeft = 2131231022;
        public static int navigationViewRight = 2131231023;
        public static int playerBalanceText = 2131231068;
        public static int right_menu_item_1 = 2131231083;
        public static int right_menu_item_2 = 2131231084;
        public static int swipeRefreshLayout = 2131231143;
        public static int toolbar = 2131231179;
        public static int toolbarTitle = 2131231180;
        public static int webView = 2131231208;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class menu {
        public static int bottom_nav_menu = 2131558400;
        public static int dynamic_menu = 2131558401;
        public static int dynamic_menu_right = 2131558402;

        private menu() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int close = 2131820591;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131820594;
        public static int default_web_client_id = 2131820615;
        public static int firebase_database_url = 2131820623;
        public static int gcm_defaultSenderId = 2131820624;
        public static int google_api_key = 2131820625;
        public static int google_app_id = 2131820626;
        public static int google_crash_reporting_api_key = 2131820627;
        public static int google_storage_bucket = 2131820628;
        public static int open = 2131820793;
        public static int project_id = 2131820799;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_MafiawayKotlin = 2131886636;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2132017152;
        public static int data_extraction_rules = 2132017154;

        private xml() {
        }
    }
}
