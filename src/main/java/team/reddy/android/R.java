package team.reddy.android;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int ic_launcher_background = 0x7f050040;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_stat_reddy = 0x7f070072;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_monochrome = 0x7f0c0002;
    }

    public static final class xml {
        private xml() {
        }

        public static int reddy_extraction = 0x7f110000;
        public static int reddy_files = 0x7f110001;
    }
}
