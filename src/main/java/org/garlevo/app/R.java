package org.garlevo.app;

public final class R {
    public static final class drawable {
        public static final int ic_settings = 0x7f020000;
        public static final int ic_stat_notify = 0x7f020001;
    }

    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class color {
        public static final int page_background = 0x7f010002;
        public static final int brand = 0x7f010000;
        public static final int brand_dark = 0x7f010001;
    }

    public static final class string {
        public static final int app_name = 0x7f040000;
        public static final int notification_channel_description = 0x7f040001;
        public static final int notification_channel_name = 0x7f040002;
        public static final int shortcut_notification_disabled = 0x7f040003;
        public static final int shortcut_notification_settings = 0x7f040004;
    }

    public static final class style {
        public static final int AppTheme = 0x7f050000;
    }

    public static final class xml {
        public static final int shortcuts = 0x7f060001;
        public static final int network_security_config = 0x7f060000;
    }
}
