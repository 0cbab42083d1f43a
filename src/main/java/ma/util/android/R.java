package ma.util.android;

public final class R {
    public static final class array {
        public static final int day_names_short=0x7f070000;
    }
    public static final class drawable {
        public static final int icon=0x7f02005a;
        public static final int toast=0x7f020071;
        public static final int toast_error=0x7f020072;
    }
    public static final class id {
        public static final int content=0x7f0c004c;
        public static final int text=0x7f0c004d;
    }
    public static final class layout {
        public static final int toast=0x7f03000c;
    }
    public static final class string {
        public static final int app_name=0x7f060030;
        public static final int err_activity_map_not_found=0x7f06004d;
        public static final int err_communication_universal=0x7f06004e;
        public static final int err_communication_wrong_content_type=0x7f06004f;
        public static final int err_create_temp_file_failed=0x7f060050;
        public static final int err_ext_storage_make_dir_failed=0x7f060052;
        public static final int err_ext_storage_not_mounted=0x7f060053;
        public static final int err_file_not_fond=0x7f060055;
        public static final int err_location_service_binding=0x7f060056;
        public static final int err_network=0x7f060057;
        public static final int err_network_or_server=0x7f060058;
        public static final int title_err=0x7f060098;
        public static final int today=0x7f06009b;
        public static final int tomorrow=0x7f06009c;
        public static final int yesterday=0x7f0600b4;
    }
}
