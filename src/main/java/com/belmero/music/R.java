package com.belmero.music;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static final int avatar = 0x7F010000;
        public static final int avatar_art = 0x7F010001;

        public static final int ic_music = 0x7F010008;
        public static final int ic_play = 0x7F01000B;
        public static final int ic_pause = 0x7F01000A;
        public static final int ic_next = 0x7F010009;
        public static final int ic_prev = 0x7F01000C;
        public static final int ic_down = 0x7F010005;
        public static final int ic_up = 0x7F010014;
        public static final int ic_repeat = 0x7F01000F;
        public static final int ic_repeat_one = 0x7F010010;
        public static final int ic_shuffle = 0x7F010013;
        public static final int ic_fav = 0x7F010006;
        public static final int ic_fav_off = 0x7F010007;
        public static final int ic_search = 0x7F010011;
        public static final int ic_back = 0x7F010003;
        public static final int ic_settings = 0x7F010012;
        public static final int ic_close = 0x7F010004;
        public static final int ic_add = 0x7F010002;
        public static final int ic_refresh = 0x7F01000E;
        public static final int ic_queue = 0x7F01000D;
    }
    public static final class mipmap {
        private mipmap() {}
        public static final int ic_launcher = 0x7F020000;
    }
}
