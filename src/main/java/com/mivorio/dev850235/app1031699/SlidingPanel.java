/*
 * A LinearLayout that loads a fade animation at construction time, timed by the android:duration
 * styleable attribute, and sets itself to GONE when that animation ends. SavedState carries a
 * visibility value through a Parcel after the superclass state, so the panel's visibility can
 * travel with saved instance state.
 */
package com.mivorio.dev850235.app1031699;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * Default of 300 ms, replaced in the constructor by the attribute value or the same 300
     * fallback.
     */
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    /**
     * Only the end callback acts: once the fade finishes, the panel leaves the layout entirely.
     */
    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        public final void onAnimationStart(Animation animation) {
        }

        public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        public final void onAnimationRepeat(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Load attributes
        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.SlidingPanel, 0, 0);

        duration = a.getInt(R.styleable.SlidingPanel_android_duration, 300);
        a.recycle();

        // Loaded after the duration has been read, so setDuration can apply the attribute value.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
    }

    static class SavedState extends BaseSavedState {

        int visibility;

        /**
         * Fields must be read in the order writeToParcel writes them: superclass state first, then
         * visibility.
         */
        private SavedState(Parcel in) {
            super(in);
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild SavedState objects and arrays from a
         * Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
