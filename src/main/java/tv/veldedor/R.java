package tv.veldedor;

/** Resource ids referenced by the app code. */
public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int banner = 0x7f050000;
        public static int icon = 0x7f050052;
        public static int theater_icon = 0x7f05005f;
    }
    public static final class layout {
        private layout() {}
        public static int theater_player = 0x7f09001a;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0c0000;
        public static int PrometheusDialogTheme = 0x7f0c0021;
    }
    public static final class string {
        private string() {}
        public static int gumroad_edition = 0x7f0b0034;
        public static int gumroad_product_id = 0x7f0b0035;
        public static int trakt_client_id = 0x7f0b0037;
        public static int trakt_redirect_uri = 0x7f0b0038;
    }
}
