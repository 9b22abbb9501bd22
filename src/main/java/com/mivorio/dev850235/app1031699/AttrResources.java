package com.mivorio.dev850235.app1031699;

/**
 * Styleable attribute sets of the app's own views.
 */
final class AttrResources {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
