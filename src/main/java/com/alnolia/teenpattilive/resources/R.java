package com.alnolia.teenpattilive.resources;

public final class R {

    public static final class drawable {
        public static final int icon_app = 0x7f060076;
        public static final int icon_app_large = 0x7f060077;

        private drawable() {
        }
    }

    public static final class integer {
        public static final int google_play_services_version = 0x7f080004;

        private integer() {
        }
    }

    private R() {
    }
}
