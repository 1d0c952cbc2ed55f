package com.branerix.souidane;

public class Styleables {
    static class Attrs {
        static final int[] SlidingPanel = { android.R.attr.duration };
        static final int[] TintableImageView = { R.attr.tint };
    }
}
