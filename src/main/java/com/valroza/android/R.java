package com.valroza.android;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        private mipmap() {}
    }

    public static final class drawable {
        public static int ic_stat_shield = 0x7f050008;
        public static int ic_launcher_foreground = 0x7f050007;
        private drawable() {}
    }

    public static final class style {
        public static int Theme_Saidah = 0x7f0b000a;
        private style() {}
    }

    public static final class color {
        public static int bg = 0x7f030002;
        public static int nav = 0x7f030005;
        private color() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0d0000;
        private xml() {}
    }
}
