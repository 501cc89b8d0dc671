package com.elletor;

public final class R {

    public static final class anim {
        public static final int rotate = 2130968579;
    }

    public static final class drawable {
        public static final int default_image = 2130837618;
        public static final int error_image = 2130837619;
        public static final int ic_action_search = 2130837621;
        public static final int ic_launcher = 2130837622;
        public static final int parental_advisory = 2130837624;
        public static final int refreshable_listview_arrow = 2130837625;
    }

    public static final class id {
        public static final int imageView = 2131230819;
        public static final int menu_settings = 2131230826;
        public static final int refreshable_list_arrow = 2131230821;
        public static final int refreshable_list_header = 2131230820;
        public static final int refreshable_list_progress = 2131230822;
        public static final int refreshable_list_text = 2131230823;
        public static final int textView = 2131230817;
    }

    public static final class layout {
        public static final int main = 2130903077;
        public static final int refreshable_list_header = 2130903078;
        public static final int simple_list = 2130903081;
    }

    public static final class menu {
        public static final int activity_main = 2131623937;
    }

    public static final class string {
        public static final int app_name = 2131099649;
        public static final int enjoy = 2131099657;
        public static final int error_during_saving = 2131099663;
        public static final int hello = 2131099648;
        public static final int image_saved = 2131099662;
        public static final int later = 2131099660;
        public static final int loading = 2131099653;
        public static final int menu_settings = 2131099650;
        public static final int never = 2131099661;
        public static final int please_rate = 2131099658;
        public static final int please_wait = 2131099652;
        public static final int pull_down = 2131099654;
        public static final int rate = 2131099656;
        public static final int rate_now = 2131099659;
        public static final int release = 2131099655;
        public static final int title_activity_main = 2131099651;
    }

    public static final class style {
        public static final int AppTheme = 2131165184;
    }
}
