package cytenex.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground;
        static {
            ic_launcher_foreground = 2130968582;
        }
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher;
        static {
            ic_launcher = 2131230720;
        }
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background;
        static {
            ic_launcher_background = 2130837508;
        }
    }
}
