package com.obnotor.app;

public final class R {
    public static final class drawable {
        public static final int ic_stat_training = 0x7f010000;
        public static final int widget_bg = 0x7f010001;
    }
    public static final class layout {
        public static final int widget_training = 0x7f030000;
    }
    public static final class id {
        public static final int w_label = 0x7f020000;
        public static final int w_root = 0x7f020001;
        public static final int w_streak = 0x7f020002;
        public static final int w_streak_label = 0x7f020003;
        public static final int w_sub = 0x7f020004;
        public static final int w_title = 0x7f020005;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f040000;
    }
    public static final class string {
        public static final int app_name = 0x7f050000;
        public static final int widget_desc = 0x7f050001;
    }
    public static final class xml {
        public static final int widget_training_info = 0x7f060000;
    }
}
