package com.talrilio.companion;

public final class R {
    private R() {}

    public static final class layout {
        public static int activity_main = 2131427356;
        private layout() {}
    }

    public static final class id {
        public static int statusText = 2131231112;
        public static int pairingCodeInput = 2131231031;
        public static int registerButton = 2131231051;
        public static int locationConsent = 2131230938;
        public static int startSharingButton = 2131231107;
        public static int stopSharingButton = 2131231114;
        private id() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165349;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        private mipmap() {}
    }

    public static final class color {
        public static int launcher_background = 2131034218;
        private color() {}
    }

    public static final class style {
        public static int Theme_Sentinel = 2131755636;
        private style() {}
    }
}
