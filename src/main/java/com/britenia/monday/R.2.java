package com.britenia.monday;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int bg = 2130837504;
        public static final int bt_bg_style = 2130837505;
        public static final int icon = 2130837506;
        public static final int item_bkg_selector = 2130837507;
        public static final int simple_back = 2130837508;
    }

    public static final class id {
        private id() {}

        public static final int graySwitch = 2130903040;
        public static final int index = 2130903041;
        public static final int lv_plist = 2130903042;
        public static final int pluginId = 2130903043;
        public static final int pluginName = 2130903044;
        public static final int pluginVersion = 2130903045;
        public static final int return_page = 2130903046;
        public static final int title = 2130903047;
        public static final int workMode = 2130903048;
    }


    public static final class layout {
        private layout() {}

        public static final int activity_main = 2130968576;
        public static final int plugin_item = 2130968577;
    }

    public static final class string {
        private string() {}
        public static final int app_name = 2131034112;
    }

    public static final class style {
        private style() {}
        public static final int list_item_tv = 2131099648;
    }
    
    public static final class color{
        private color() {}
        public static final int colorAccent=2130771968;
        public static final int colorBlack=2130771969;
        public static final int colorBlackAlpha=2130771970;
        public static final int colorPrimary=2130771971;
        public static final int colorPrimaryDark=2130771972;
        public static final int colorText=2130771973;
        public static final int colorTransparent=2130771974;
        public static final int colorWhite=2130771975;
        
    }
}
