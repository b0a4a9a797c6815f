package com.sytevo.starlitedenlib;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int wao_notify_s = 2131165423;

        private drawable() {
        }
    }

    public static final class id {
        public static final int count = 2131231052;
        public static final int grid_view = 2131231074;
        public static final int leftBtn = 2131231090;
        public static final int rightBtn = 2131231119;
        public static final int title = 2131231177;

        private id() {
        }
    }

    public static final class integer {
        public static final int google_play_services_version = 2131296260;

        private integer() {
        }
    }

    public static final class layout {
        public static final int image_chooser = 2131427470;

        private layout() {
        }
    }

    public static final class string {
        public static final int google_app_id = 2131689663;
        public static final int need_save_perm = 2131689669;
        public static final int no_perm = 2131689671;
        public static final int no_perm_img = 2131689672;
        public static final int perm_tip = 2131689673;

        private string() {
        }
    }
}
