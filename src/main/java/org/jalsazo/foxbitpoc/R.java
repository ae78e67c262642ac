package org.jalsazo.foxbitpoc;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040000;

        private drawable() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f020000;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class xml {
        public static int device_filter = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;

        private xml() {}
    }
}
