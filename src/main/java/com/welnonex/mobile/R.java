package com.welnonex.mobile;

/** Resource identifiers. */
public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f050006;
        public static int ic_stat_offline = 0x7f050007;
        public static int ic_stat_tagihan = 0x7f050008;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f030004;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f0d0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0a0001;
        public static int ppp_profile_field_name = 0x7f0a0002;
        public static int ppp_profile_field_local = 0x7f0a0003;
        public static int ppp_profile_field_remote = 0x7f0a0004;
        public static int ppp_profile_field_rate = 0x7f0a0005;
        public static int ppp_col_comment = 0x7f0a0006;
    }

    public static final class style {
        private style() {}
        public static int Theme_HotspotkuMobile = 0x7f0b000a;
    }
}
