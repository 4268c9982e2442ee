package com.ralnobex.olomouc;

public final class R {
    private R() {
    }

    public static final class anim {
        private anim() {
        }
    }

    public static final class animator {
        private animator() {
        }
    }

    public static final class array {
        private array() {
        }
    }

    public static final class attr {
        private attr() {
        }
    }

    public static final class bool {
        private bool() {
        }
    }

    public static final class color {
        private color() {
        }
    }

    public static final class dimen {
        private dimen() {
        }
    }

    public static final class drawable {
        private drawable() {
        }
    }

    public static final class font {
        private font() {
        }
    }

    public static final class id {
        private id() {
        }
    }

    public static final class integer {
        private integer() {
        }
    }

    public static final class interpolator {
        private interpolator() {
        }
    }

    public static final class layout {
        private layout() {
        }
    }

    public static final class menu {
        private menu() {
        }
    }

    public static final class mipmap {
        private mipmap() {
        }
    }

    public static final class plurals {
        private plurals() {
        }
    }

    public static final class raw {
        private raw() {
        }
    }

    public static final class string {
        private string() {
        }
    }

    public static final class style {
        private style() {
        }
    }

    public static final class styleable {
        public static final int[] CustomFontTextView = new int[]{
                2130968787
        };
        public static final int[] AutoGridLayout = new int[]{
                2130968949
        };
        // android:textSize, android:textColor, android:text and custom attributes
        public static final int[] LoadingView = new int[]{
                16842901, 16842904, 16843087, 2130969254,
                2130969255, 2130969258,
                2130969415
        };
        public static final int[] PaddedFrameLayout = new int[]{
                2130969172, 2130969217
        };
        public static final int[] PaddedListView = new int[]{
                2130969172, 2130969217
        };
        public static final int[] thirdAttrPair = new int[]{
                2130969172, 2130969217
        };
        public static final int[] fourthAttrPair = new int[]{
                2130969172, 2130969217
        };
        public static final int[] fifthAttrPair = new int[]{
                2130969172, 2130969217
        };

        private styleable() {
        }
    }

    public static final class xml {
        private xml() {
        }
    }
}
