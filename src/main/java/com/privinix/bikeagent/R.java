package com.privinix.bikeagent;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}
        public static int device_admin = 0x7f0c0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }
}
