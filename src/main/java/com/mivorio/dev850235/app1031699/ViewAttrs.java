package com.mivorio.dev850235.app1031699;

/**
 * Styleable attribute sets of the sliding panel.
 */
final class ViewAttrs {
    static final class Styleable {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
    }
}
