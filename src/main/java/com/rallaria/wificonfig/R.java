package com.rallaria.wificonfig;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131623975;

        private string() {
        }
    }

    public static final class raw {
        public static final int mix_audio = 2131558404;

        private raw() {
        }
    }
}
