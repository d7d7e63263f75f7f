package com.brirolio.scanner;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 2131558430;
        public static int tagline = 2131558499;
        public static int version_label = 2131558500;
        public static int empty_title = 2131558467;
        public static int empty_body = 2131558466;
        public static int pages_count = 2131558483;
        public static int page_label = 2131558482;
        public static int btn_smart = 2131558442;
        public static int btn_gallery = 2131558435;
        public static int btn_camera = 2131558432;
        public static int btn_save_jpg = 2131558439;
        public static int btn_save_pdf = 2131558440;
        public static int btn_share = 2131558441;
        public static int ocr_btn = 2131558473;
        public static int btn_clear = 2131558433;
        public static int btn_back = 2131558431;
        public static int btn_done = 2131558434;
        public static int btn_use = 2131558443;
        public static int btn_next = 2131558436;
        public static int btn_retake = 2131558437;
        public static int btn_rotate = 2131558438;
        public static int filter_original = 2131558471;
        public static int filter_gray = 2131558470;
        public static int filter_bw = 2131558468;
        public static int filter_enhance = 2131558469;
        public static int adjust_title = 2131558428;
        public static int adjust_hint = 2131558427;
        public static int preview_title = 2131558484;
        public static int smart_title = 2131558495;
        public static int smart_note = 2131558494;
        public static int smart_use_normal = 2131558497;
        public static int smart_failed = 2131558492;
        public static int smart_empty = 2131558491;
        public static int smart_unavailable = 2131558496;
        public static int smart_need_net = 2131558493;
        public static int ocr_title = 2131558479;
        public static int ocr_hint = 2131558478;
        public static int ocr_copy = 2131558475;
        public static int ocr_empty = 2131558476;
        public static int ocr_failed = 2131558477;
        public static int ocr_working = 2131558480;
        public static int ocr_copied = 2131558474;
        public static int saved_pdf = 2131558488;
        public static int saved_jpg = 2131558487;
        public static int clear_confirm = 2131558445;
        public static int cleared = 2131558446;
        public static int ok = 2131558481;
        public static int cancel = 2131558444;
        public static int processing = 2131558485;
        public static int save_failed = 2131558486;
        public static int saved_where = 2131558489;
        public static int no_camera = 2131558472;
        public static int deleted = 2131558465;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_scan = 2131165308;
        public static int ic_camera = 2131165301;
        public static int ic_gallery = 2131165303;
        public static int ic_pdf = 2131165305;
        public static int ic_share = 2131165309;
        public static int ic_text = 2131165310;
        public static int ic_broom = 2131165300;
        public static int ic_back = 2131165299;
        public static int ic_rotate = 2131165307;
        public static int ic_check = 2131165302;
        public static int ic_trash = 2131165311;
        public static int ic_image = 2131165304;
        public static int ic_plus = 2131165306;
        public static int bg_card = 2131165266;
        public static int bg_chip = 2131165267;
        public static int bg_chip_selected = 2131165268;
        public static int bg_btn_primary = 2131165264;
        public static int bg_btn_secondary = 2131165265;
        public static int bg_bottombar = 2131165263;
        public static int bg_header_btn = 2131165269;
    }

    public static final class id {
        private id() {}
        public static int stageBox = 2131230894;
        public static int emptyBox = 2131230820;
        public static int pagesBox = 2131230859;
        public static int preview = 2131230861;
        public static int label = 2131230841;
        public static int meta = 2131230848;
        public static int btnDelete = 2131230793;
        public static int editor = 2131230819;
        public static int filterScroll = 2131230828;
        public static int f0 = 2131230824;
        public static int f1 = 2131230825;
        public static int f2 = 2131230826;
        public static int f3 = 2131230827;
        public static int saveRow = 2131230867;
        public static int btnRotate = 2131230797;
        public static int btnOcr = 2131230795;
        public static int btnCopy = 2131230792;
        public static int thumb = 2131230916;
        public static int tvStatus = 2131230924;
        public static int tvText = 2131230925;
        public static int spinner = 2131230889;
        public static int tvHint = 2131230923;
        public static int btnCancel = 2131230789;
        public static int btnPrimary = 2131230796;
        public static int btnSecondary = 2131230800;
        public static int btnSmart = 2131230802;
        public static int btnGallery = 2131230794;
        public static int btnCamera = 2131230788;
        public static int btnSaveJpg = 2131230798;
        public static int btnSavePdf = 2131230799;
        public static int btnShare = 2131230801;
        public static int btnClear = 2131230790;
        public static int tvTitle = 2131230926;
        public static int btnClose = 2131230791;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427357;
        public static int activity_crop = 2131427356;
        public static int activity_ocr = 2131427358;
        public static int item_page = 2131427360;
    }

    public static final class color {
        private color() {}
        public static int bg = 2131034145;
        public static int card = 2131034154;
        public static int line = 2131034177;
        public static int text = 2131034216;
        public static int muted = 2131034190;
        public static int primary = 2131034193;
        public static int primary_dark = 2131034194;
        public static int primary_soft = 2131034199;
        public static int danger = 2131034166;
        public static int white = 2131034219;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131623941;
        public static int BtnPrimary = 2131624098;
        public static int BtnSecondary = 2131624099;
        public static int Chip = 2131624100;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
    }
}
