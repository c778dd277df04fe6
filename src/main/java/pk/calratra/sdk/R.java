package pk.calratra.sdk;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static final int colorAccent = 0x7f060030;
        public static final int colorPrimary = 0x7f060031;
        public static final int colorPrimaryDark = 0x7f060035;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static final int ic_launcher = 0x7f0e0000;
    }

    public static final class string {
        private string() {
        }

        public static final int app_name = 0x7f100033;
        public static final int disable_hotspot = 0x7f10005b;
        public static final int disable_hotspot_dialog = 0x7f10005c;
        public static final int failure = 0x7f100090;
        public static final int invalid = 0x7f1000a4;
        public static final int unable_to_connect_lock = 0x7f1000ff;
        public static final int unable_to_unlock = 0x7f100102;
    }
}
