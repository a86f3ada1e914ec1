package im.dacer.androidcharts;

public final class R {
    private R() { }

    public static final class drawable {
        public static final int popup_blue = 2131165634;
        public static final int popup_green = 2131165635;
        public static final int popup_red = 2131165636;
        public static final int popup_white = 2131165637;
        private drawable() { }
    }
}
