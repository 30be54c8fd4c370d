package com.calderen.mywifi;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int accent = 2131034137;
        public static int background = 2131034142;
        public static int card_bg = 2131034157;
        public static int chip_ott_bg = 2131034162;
        public static int chip_ott_text = 2131034163;
        public static int danger = 2131034175;
        public static int divider = 2131034218;
        public static int ic_launcher_background = 2131034226;
        public static int input_bg = 2131034227;
        public static int primary = 2131035055;
        public static int primary_dark = 2131035056;
        public static int purple_header = 2131035065;
        public static int success = 2131035143;
        public static int surface = 2131035144;
        public static int text_hint = 2131035151;
        public static int text_primary = 2131035152;
        public static int text_secondary = 2131035153;
        public static int warning = 2131035156;
    }

    public static final class drawable {
        private drawable() {}
        public static int badge_background = 2131165306;
        public static int bg_gradient = 2131165307;
        public static int ic_launcher_background = 2131165363;
        public static int ic_launcher_foreground = 2131165364;
        public static int input_background = 2131165396;
    }

    public static final class id {
        private id() {}
        public static int btnAddons = 2131296363;
        public static int btnBack = 2131296364;
        public static int btnHistory = 2131296365;
        public static int btnLogin = 2131296366;
        public static int btnLogout = 2131296367;
        public static int btnMarkAll = 2131296368;
        public static int btnNotifications = 2131296369;
        public static int btnPayDue = 2131296370;
        public static int btnRenew = 2131296371;
        public static int btnSubmit = 2131296372;
        public static int btnSubscribe = 2131296373;
        public static int btnWifi = 2131296374;
        public static int cardActiveSubscription = 2131296381;
        public static int cardDue = 2131296382;
        public static int cardForm = 2131296383;
        public static int cardStatus = 2131296384;
        public static int chipGroupServices = 2131296396;
        public static int etNewPassword = 2131296466;
        public static int etNewSsid = 2131296467;
        public static int etPassword = 2131296468;
        public static int etPhone = 2131296469;
        public static int headerLayout = 2131296499;
        public static int layoutContent = 2131296528;
        public static int layoutEmpty = 2131296529;
        public static int layoutLoading = 2131296530;
        public static int notifContainer = 2131296618;
        public static int plansContainer = 2131296657;
        public static int progressBar = 2131296661;
        public static int rvNotifications = 2131296676;
        public static int rvRecharges = 2131296677;
        public static int tvActiveExpiry = 2131296794;
        public static int tvActivePlanName = 2131296795;
        public static int tvAmount = 2131296796;
        public static int tvCurrentSsid = 2131296797;
        public static int tvDate = 2131296798;
        public static int tvDueAmount = 2131296799;
        public static int tvEmpty = 2131296800;
        public static int tvError = 2131296801;
        public static int tvExpiry = 2131296802;
        public static int tvGreeting = 2131296803;
        public static int tvLoading = 2131296804;
        public static int tvMessage = 2131296805;
        public static int tvName = 2131296806;
        public static int tvNotifBadge = 2131296807;
        public static int tvOttPlanName = 2131296808;
        public static int tvOttPrice = 2131296809;
        public static int tvOttValidity = 2131296810;
        public static int tvPlanName = 2131296811;
        public static int tvRzpId = 2131296812;
        public static int tvSpeed = 2131296813;
        public static int tvStatus = 2131296814;
        public static int tvStatusMsg = 2131296815;
        public static int tvStatusTitle = 2131296816;
        public static int tvTitle = 2131296817;
        public static int tvTxnId = 2131296818;
        public static int tvType = 2131296819;
        public static int unreadDot = 2131296823;
        public static int webView = 2131296838;
    }

    public static final class layout {
        private layout() {}
        public static int activity_dashboard = 2131492892;
        public static int activity_login = 2131492893;
        public static int activity_notifications = 2131492894;
        public static int activity_ott_plans = 2131492895;
        public static int activity_recharge_history = 2131492897;
        public static int activity_renew_plan = 2131492898;
        public static int activity_wifi_change = 2131492899;
        public static int item_notification = 2131492918;
        public static int item_ott_plan = 2131492919;
        public static int item_recharge = 2131492920;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131886108;
        public static int gcm_defaultSenderId = 2131886150;
        public static int google_api_key = 2131886151;
        public static int google_app_id = 2131886152;
        public static int google_crash_reporting_api_key = 2131886153;
        public static int google_storage_bucket = 2131886154;
        public static int project_id = 2131886270;
    }

    public static final class style {
        private style() {}
        public static int Base_Theme_NextGenMyWiFi = 2131951736;
        public static int Theme_NextGenMyWiFi = 2131952324;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131689472;
        public static int ic_launcher_foreground = 2131689473;
        public static int ic_launcher_round = 2131689474;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2132082688;
        public static int data_extraction_rules = 2132082689;
        public static int file_paths = 2132082690;
    }
}
