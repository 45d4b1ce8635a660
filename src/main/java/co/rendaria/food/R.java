package co.rendaria.food;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int acento = 2130837504;
        public static int marca  = 2130837516;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_ajustes      = 2130968597;
        public static int ic_energia      = 2130968598;
        public static int ic_fondo        = 2130968599;
        public static int ic_notificacion = 2130968600;
        public static int ic_simbolo      = 2130968601;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
    }

    public static final class string {
        private string() {}
        public static int app_name                       = 2131361792;
        public static int gcm_defaultSenderId            = 2131361812;
        public static int google_api_key                 = 2131361813;
        public static int google_app_id                  = 2131361814;
        public static int google_crash_reporting_api_key = 2131361815;
        public static int google_storage_bucket          = 2131361816;
        public static int project_id                     = 2131361817;
    }

    public static final class xml {
        private xml() {}
        public static int extraccion     = 2131558400;
        public static int respaldo_viejo = 2131558401;
    }
}
