package com.example;

/**
 * Resource identifiers for the app's XML resources.
 */
public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 0x7f040008;
        public static int ic_launcher_foreground = 0x7f040009;
        public static int app_icon_fg_1779887889634 = 0x7f040000;
        public static int app_icon_yousef_1779888366610 = 0x7f040001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090003;
        public static int app_description = 0x7f090002;
        public static int select_video = 0x7f090064;
        public static int tap_to_choose = 0x7f090070;
        public static int video_details = 0x7f090077;
        public static int history = 0x7f090017;
        public static int settings = 0x7f090068;
        public static int video_copied_failed = 0x7f090075;
        public static int active_wallpaper_title = 0x7f090000;
        public static int video_copied_success = 0x7f090076;
        public static int scale_mode = 0x7f090062;
        public static int scale_fit = 0x7f090061;
        public static int scale_fill = 0x7f090060;
        public static int scale_stretch = 0x7f090063;
        public static int clear_history = 0x7f09000c;
        public static int designer_credits = 0x7f090011;
        public static int preview = 0x7f09005d;
        public static int file_size = 0x7f090015;
        public static int duration = 0x7f090014;
        public static int set_wallpaper_failed = 0x7f090067;
        public static int choose_video_desc = 0x7f09000b;
        public static int double_tap_pause = 0x7f090012;
        public static int help_instructions = 0x7f090016;
        public static int instagram = 0x7f09001a;
        public static int instruction_1 = 0x7f09001b;
        public static int instruction_2 = 0x7f09001c;
        public static int instruction_3 = 0x7f09001d;
        public static int instruction_4 = 0x7f09001e;
        public static int mute_audio = 0x7f090058;
        public static int no_video_selected = 0x7f09005a;
        public static int permission_info = 0x7f09005c;
        public static int set_wallpaper = 0x7f090066;
        public static int tablet_layout_desc = 0x7f09006f;
        public static int unmute = 0x7f090074;
        public static int youtube = 0x7f090078;
    }

    public static final class style {
        private style() {}
        public static int Theme_MyApplication = 0x7f0a000a;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        public static int wallpaper = 0x7f0c0002;
    }

    public static final class color {
        private color() {}
        public static int white = 0x7f02000e;
        public static int black = 0x7f020002;
        public static int purple_700 = 0x7f020009;
        public static int teal_200 = 0x7f02000a;
        public static int teal_700 = 0x7f02000b;
        public static int purple_500 = 0x7f020008;
        public static int purple_200 = 0x7f020007;
    }
}
