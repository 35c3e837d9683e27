package com.rd.pageindicatorview;

public final class R {

    private R() {
    }

    public static final class attr {

        private attr() {
        }

        public static final int piv_animationDuration = 0x7f0402f9;
        public static final int piv_animationType = 0x7f0402fa;
        public static final int piv_autoVisibility = 0x7f0402fb;
        public static final int piv_count = 0x7f0402fc;
        public static final int piv_dynamicCount = 0x7f0402fd;
        public static final int piv_interactiveAnimation = 0x7f0402fe;
        public static final int piv_orientation = 0x7f0402ff;
        public static final int piv_padding = 0x7f040300;
        public static final int piv_radius = 0x7f040301;
        public static final int piv_rtl_mode = 0x7f040302;
        public static final int piv_scaleFactor = 0x7f040303;
        public static final int piv_select = 0x7f040304;
        public static final int piv_selectedColor = 0x7f040305;
        public static final int piv_strokeWidth = 0x7f040306;
        public static final int piv_unselectedColor = 0x7f040307;
        public static final int piv_viewPager = 0x7f040308;
    }

    public static final class id {

        private id() {
        }

        public static final int auto = 0x7f0a006d;
        public static final int color = 0x7f0a0109;
        public static final int drop = 0x7f0a0155;
        public static final int fill = 0x7f0a0188;
        public static final int horizontal = 0x7f0a01bf;
        public static final int none = 0x7f0a0283;
        public static final int off = 0x7f0a0288;
        public static final int on = 0x7f0a0289;
        public static final int scale = 0x7f0a02f7;
        public static final int slide = 0x7f0a0323;
        public static final int swap = 0x7f0a0357;
        public static final int thinWorm = 0x7f0a03e4;
        public static final int vertical = 0x7f0a0418;
        public static final int worm = 0x7f0a043f;
    }

    public static final class styleable {

        private styleable() {
        }

        public static final int[] PageIndicatorView = {
                attr.piv_animationDuration,
                attr.piv_animationType,
                attr.piv_autoVisibility,
                attr.piv_count,
                attr.piv_dynamicCount,
                attr.piv_interactiveAnimation,
                attr.piv_orientation,
                attr.piv_padding,
                attr.piv_radius,
                attr.piv_rtl_mode,
                attr.piv_scaleFactor,
                attr.piv_select,
                attr.piv_selectedColor,
                attr.piv_strokeWidth,
                attr.piv_unselectedColor,
                attr.piv_viewPager
        };

        public static final int PageIndicatorView_piv_animationDuration = 0;
        public static final int PageIndicatorView_piv_animationType = 1;
        public static final int PageIndicatorView_piv_autoVisibility = 2;
        public static final int PageIndicatorView_piv_count = 3;
        public static final int PageIndicatorView_piv_dynamicCount = 4;
        public static final int PageIndicatorView_piv_interactiveAnimation = 5;
        public static final int PageIndicatorView_piv_orientation = 6;
        public static final int PageIndicatorView_piv_padding = 7;
        public static final int PageIndicatorView_piv_radius = 8;
        public static final int PageIndicatorView_piv_rtl_mode = 9;
        public static final int PageIndicatorView_piv_scaleFactor = 10;
        public static final int PageIndicatorView_piv_select = 11;
        public static final int PageIndicatorView_piv_selectedColor = 12;
        public static final int PageIndicatorView_piv_strokeWidth = 13;
        public static final int PageIndicatorView_piv_unselectedColor = 14;
        public static final int PageIndicatorView_piv_viewPager = 15;
    }
}
