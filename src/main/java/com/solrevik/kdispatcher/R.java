package com.solrevik.kdispatcher;

public final class R {

    public static final class string {
        public static final int app_name = 2131820594;

        private string() {
        }
    }

    private R() {
    }
}
