package com.lanranex.kiosk;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int tv_banner = 2130968595;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230723;
        public static int ic_launcher_background = 2131230721;
        public static int ic_launcher_foreground = 2131230722;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131296257;
    }
    public static final class xml {
        private xml() {}
        public static int device_admin = 2131492864;
        public static int file_paths = 2131492865;
        public static int network_security_config = 2131492866;
    }
    public static final class color {
        private color() {}
        public static int lanranex_brand = 2130837508;
    }
    public static final class style {
        private style() {}
        public static int KioskTheme = 2131361792;
    }
}
