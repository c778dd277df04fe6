package com.valdania.wificonnector;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static final int colorAccent = 2131099696;
        public static final int colorPrimary = 2131099697;
        public static final int colorPrimaryDark = 2131099701;
    }

    public static final class mipmap {
        private mipmap() {}
        public static final int ic_launcher = 2131623936;
    }

    public static final class string {
        private string() {}
        public static final int app_name = 2131755059;
    }
}
