package com.socdm.d.adgeneration;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int adg_native_ad_template_banner_cta = 0x7f08005c;
        public static final int adg_native_ad_template_rect_cta = 0x7f08005d;
    }

    public static final class id {
        private id() {}

        public static final int adg_native_ad_template_banner_view = 0x7f0a004d;
        public static final int adg_native_ad_template_banner_view_cta_text = 0x7f0a004e;
        public static final int adg_native_ad_template_banner_view_media_container = 0x7f0a004f;
        public static final int adg_native_ad_template_banner_view_sponsored = 0x7f0a0050;
        public static final int adg_native_ad_template_banner_view_title = 0x7f0a0051;
        public static final int adg_native_ad_template_rect_view = 0x7f0a0052;
        public static final int adg_native_ad_template_rect_view_cta_text = 0x7f0a0053;
        public static final int adg_native_ad_template_rect_view_media_container = 0x7f0a0054;
        public static final int adg_native_ad_template_rect_view_sponsored = 0x7f0a0055;
        public static final int adg_native_ad_template_rect_view_title = 0x7f0a0056;
    }

    public static final class layout {
        private layout() {}

        public static final int adg_native_ad_template_banner_view = 0x7f0d003b;
        public static final int adg_native_ad_template_rect_view = 0x7f0d003c;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f100043;
    }
}
