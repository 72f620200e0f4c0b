package cloud.norretec.picar;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int launcher_background = 0x7f02000f;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_foreground = 0x7f04001b;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_PiCar = 0x7f0a000a;
    }
}
