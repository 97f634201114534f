package se.pelridex.app;

public final class R {
    private R() {}

    public static final class color {
        public static int launcher_background = 2131099713;
        private color() {}
    }

    public static final class drawable {
        public static int ic_equation_scan = 2131230846;
        public static int ic_launcher = 2131230847;
        public static int ic_launcher_foreground = 2131230848;
        public static int native_editor_cursor = 2131230849;
        public static int native_editor_insert = 2131230850;
        public static int native_editor_left = 2131230851;
        public static int native_editor_right = 2131230852;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int NativeEditorArbetsblad = 2131689634;
        public static int NativeEditorEqualibDark = 2131689635;
        public static int NativeEditorEqualibLight = 2131689636;
        public static int NativeEditorField = 2131689637;
        public static int NativeEditorNordisk = 2131689638;
        public static int NativeEditorPrecision = 2131689639;
        public static int NativeEditorVerkstad = 2131689640;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 2131820544;
        public static int data_extraction_rules = 2131820545;
        public static int ocr_file_paths = 2131820546;

        private xml() {}
    }
}
