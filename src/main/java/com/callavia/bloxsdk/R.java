package com.callavia.bloxsdk;

public final class R {
    private R() {}

    public static final class id {
        public static int tv_progress_dialog_message = 0x7f0a04c2;
        private id() {}
    }

    public static final class layout {
        public static int progress_dialog_layout = 0x7f0d013d;
        private layout() {}
    }

    public static final class string {
        public static int no_rules_match = 0x7f1201cf;
        public static int please_wait = 0x7f12020f;
        public static int rules_error = 0x7f120236;
        public static int rules_not_loaded = 0x7f120237;
        public static int rules_received = 0x7f120238;
        private string() {}
    }
}
