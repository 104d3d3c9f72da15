package pl.galbefen.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int widget_background = 2130968595;

        public static int widget_day_background = 2130968596;

        public static int widget_today_background = 2130968597;

        private drawable() {
        }
    }

    public static final class id {
        public static int offline_message = 2131034167;

        public static int offline_panel = 2131034168;

        public static int progress_bar = 2131034169;

        public static int retry_button = 2131034170;

        public static int web_view = 2131034191;

        public static int widget_mileage_root = 2131034192;

        public static int widget_schedule_root = 2131034193;

        public static int widget_today_km = 2131034194;

        public static int widget_today_route = 2131034195;

        public static int widget_today_time = 2131034196;

        public static int widget_today_title = 2131034197;

        public static int widget_tomorrow_route = 2131034198;

        public static int widget_tomorrow_time = 2131034199;

        public static int widget_tomorrow_title = 2131034200;

        public static int widget_total_km = 2131034201;

        private id() {
        }
    }

    public static final class style {
        public static int Theme_Galbefen = 2131361797;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131492864;

        public static int mileage_widget_info = 2131492865;

        public static int network_security_config = 2131492866;

        public static int schedule_widget_info = 2131492867;

        private xml() {
        }
    }

    public static final class string {
        public static int app_name = 2131296257;

        public static int connection_error = 2131296265;

        public static int offline_description = 2131296266;

        public static int photo_chooser_title = 2131296267;

        public static int retry = 2131296268;

        public static int tracking_notification_text = 2131296270;

        public static int tracking_notification_title = 2131296271;

        public static int widget_mileage_description = 2131296272;

        public static int widget_open_profile = 2131296273;

        public static int widget_schedule_description = 2131296274;

        private string() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;

        private mipmap() {
        }
    }

    public static final class color {
        public static int accent = 2130837504;

        public static int app_background = 2130837507;

        public static int text_muted = 2130837512;

        public static int text_primary = 2130837513;

        public static int widget_ink = 2130837514;

        public static int widget_muted = 2130837515;

        public static int widget_red = 2130837516;

        public static int widget_surface = 2130837517;

        public static int widget_surface_alt = 2130837518;

        public static int widget_teal = 2130837519;

        private color() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131165184;

        public static int widget_mileage = 2131165194;

        public static int widget_schedule = 2131165195;

        private layout() {
        }
    }
}
