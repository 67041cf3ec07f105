package com.amazon.whisperlink.activityview.android;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f060000;
        public static final int collapsed_row_title = 0x7f060001;
        public static final int collapsed_row_title_count = 0x7f060002;
        public static final int icon = 0x7f060003;
        public static final int install_link_message = 0x7f060004;
        public static final int install_message = 0x7f060005;
        public static final int next = 0x7f060006;
        public static final int pause = 0x7f060007;
        public static final int play = 0x7f060008;
        public static final int playing_device = 0x7f060009;
        public static final int previous = 0x7f06000a;
        public static final int progress_hms_format = 0x7f06000b;
        public static final int progress_ms_format = 0x7f06000c;
    }
    public static final class drawable {
        public static final int divider_glow = 0x7f020000;
        public static final int ic_media_next = 0x7f020001;
        public static final int ic_media_pause = 0x7f020002;
        public static final int ic_media_play = 0x7f020003;
        public static final int ic_media_previous = 0x7f020004;
        public static final int stat_sys_notifications_gray_amazon = 0x7f020005;
    }
    public static final class id {
        public static final int buttonFrame = 0x7f080005;
        public static final int contentLayout = 0x7f080002;
        public static final int icon = 0x7f080003;
        public static final int linearBox = 0x7f080004;
        public static final int nextBtn = 0x7f080009;
        public static final int pauseBtn = 0x7f080008;
        public static final int playBtn = 0x7f080007;
        public static final int prevBtn = 0x7f080006;
        public static final int text1 = 0x7f080000;
        public static final int text2 = 0x7f080001;
        public static final int text3 = 0x7f08000b;
        public static final int view_container = 0x7f08000a;
    }
    public static final class layout {
        public static final int notification_collapsed = 0x7f030000;
        public static final int notification_control = 0x7f030001;
        public static final int notification_expanded = 0x7f030002;
        public static final int notification_install = 0x7f030003;
    }
    public static final class dimen {
        public static final int counter_background_height = 0x7f050000;
        public static final int counter_background_width = 0x7f050001;
        public static final int coverArtHeight = 0x7f050002;
        public static final int coverArtWidth = 0x7f050003;
        public static final int installMessageMarginTop = 0x7f050004;
        public static final int installNotificationHeight = 0x7f050005;
        public static final int notificationDividerHeight = 0x7f050006;
        public static final int notificationHeight = 0x7f050007;
        public static final int notificationHorizontalMargin = 0x7f050008;
        public static final int notificationMarginBottom = 0x7f050009;
        public static final int notificationMarginLeft = 0x7f05000a;
        public static final int notificationMarginRight = 0x7f05000b;
        public static final int notificationMarginTop = 0x7f05000c;
        public static final int notificationTitleHeight = 0x7f05000d;
        public static final int titleBoxMarginLeft = 0x7f05000e;
        public static final int titleBoxMarginRight = 0x7f05000f;
        public static final int titleCountMarginLeft = 0x7f050010;
        public static final int titleCountSpacing = 0x7f050011;
        public static final int titleCountTextSize = 0x7f050012;
        public static final int transportControlHeight = 0x7f050013;
        public static final int transportControlMargin = 0x7f050014;
        public static final int transportControlPadding = 0x7f050015;
        public static final int transportControlWidth = 0x7f050016;
    }
    public static final class style {
        public static final int NotificationHeaderCount = 0x7f070000;
        public static final int NotificationHeaderTitle = 0x7f070001;
        public static final int NotificationLinkMessageStyle = 0x7f070002;
        public static final int NotificationSubTitle = 0x7f070003;
        public static final int NotificationTitle = 0x7f070004;
    }
    public static final class color {
        public static final int header_title_color = 0x7f040000;
        public static final int link_message_color = 0x7f040001;
        public static final int sub_title_color = 0x7f040002;
        public static final int title_background_color = 0x7f040003;
        public static final int title_color = 0x7f040004;
        public static final int title_count_color = 0x7f040005;
    }
    public static final class attr {
    }
}
