package by.peltelin.android.skno.softwarecashdeskalib;

public final class R {
    private R() {
    }

    public static final class xml {
        public static int network_security_config = 2131886080;

        private xml() {
        }
    }
}
