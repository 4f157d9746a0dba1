package ch.makeorder.serviceman;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int rn_edit_text_material = 0x7f0801a8;
        public static int src_assets_logo = 0x7f0801bb;
        public static int src_assets_mologostacked = 0x7f0801bc;
    }

    public static final class raw {
        private raw() {}
        public static int alert = 0x7f130000;
        public static int keep = 0x7f130001;
    }

    public static final class string {
        private string() {}
        public static int react_native_dev_server_ip = 0x7f140197;
        public static int app_name = 0x7f14001d;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f06007b;
    }

    public static final class integer {
        private integer() {}
        public static int react_native_dev_server_port = 0x7f0c0058;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f110000;
        public static int ic_launcher_round = 0x7f110001;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f170000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f15000f;
    }
}
