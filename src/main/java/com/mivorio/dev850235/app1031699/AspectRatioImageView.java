/*
 * Sizes an ImageView so that its box keeps the drawable's intrinsic proportions. onMeasure takes
 * the content size from the incoming measure specs minus padding, and can shrink it to a fraction
 * of the nearest ancestor whose id matches parentId. It then replaces one or both specs with
 * EXACTLY specs derived from the drawable's ratio, according to the mode flags read once in the
 * constructor, and delegates to ImageView.onMeasure. When no mode bit is set, no drawable is set,
 * or the needed intrinsic size is not positive, the original specs are passed through unchanged.
 */
package com.mivorio.dev850235.app1031699;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Draws a bitmap so its aspect ratio is maintained as it is resized.
 * The size can also be limited to a fraction of the ancestor with a given id.
 */
public class AspectRatioImageView extends ImageView
{
    /**
     * The mode flags and limit settings are final and read only from XML attributes, so a view's
     * sizing rule is fixed for its lifetime.
     */
    private final boolean widthDriven;
    private final boolean heightDriven;
    /**
     * -1 when the attribute is absent; with -1 the ancestor limit is skipped entirely.
     */
    private final int parentId;
    /**
     * Both ratios default to 1.0, and the ancestor limit runs only when at least one differs from
     * 1.0, so a parentId with both ratios at 1.0 has no effect.
     */
    private final double widthRatio;
    private final double heightRatio;
    
    /**
     * Inflation from XML uses this constructor; it delegates with defStyle 0.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 0x1 of aspectRatioMode makes the height follow the width; bit 0x2 makes the width follow
        // the height; both together fit the drawable inside the target box.
        widthDriven = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 0x1) == 0x1;
        heightDriven = (a.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 0x2) == 0x2;
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
                
        // Returns the TypedArray to the framework, so every attribute read must happen above this
        // line.
        a.recycle();        
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int padding = getPaddingLeft() + getPaddingRight();
        final int vpadding = getPaddingTop() + getPaddingBottom();
        // MeasureSpec.getSize ignores the mode, so an UNSPECIFIED spec still yields its size
        // field; targets can go negative when padding exceeds that size.
        double targetWidth = MeasureSpec.getSize(widthMeasureSpec) - padding;
        double targetHeight = MeasureSpec.getSize(heightMeasureSpec) - vpadding;
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            // Limit the target size to a fraction of the ancestor with the given id.
            View parent = (View)getParent();
            // Walks upward from the direct parent and stops at the first ancestor with a matching
            // id; if none matches, the targets stay as computed from the specs.
            while (parent != null)
            {
                if (parent.getId() == parentId)
                {
                    ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null)
                    {
                        // A positive layout size wins; MATCH_PARENT and WRAP_CONTENT are negative,
                        // so the ancestor's last measured size is used instead, which can be 0
                        // before its first measure.
                        final int parentWidth = params.width > 0 ? params.width : parent.getMeasuredWidth();
                        final int parentHeight = params.height > 0 ? params.height : parent.getMeasuredHeight();
                        // Example: a 1000 px wide ancestor, widthRatio 0.5 and 20 px horizontal
                        // padding give a content limit of 480.
                        final double targetParentWidth = parentWidth * widthRatio - padding;
                        final double targetParentHeight = parentHeight * heightRatio - vpadding;
                        // The limit only shrinks a target and is ignored when it is zero or
                        // negative.
                        if (targetParentWidth > 0 && targetWidth > targetParentWidth)
                            targetWidth = targetParentWidth;
                        if (targetParentHeight > 0 && targetHeight > targetParentHeight)
                            targetHeight = targetParentHeight;
                    }
                    // The search ends at the first id match even when that ancestor has no layout
                    // params.
                    break;
                }
                parent = (View)parent.getParent();                
            }
        }
        Drawable d = getDrawable();
        if (d != null)
        {
            // Fit-inside mode scales by the smaller ratio. Example: a 200x100 drawable in a
            // 300x300 target gives wr 1.5 and hr 3.0, so r is 1.5 and the view becomes 300x150
            // plus padding.
            if (widthDriven && heightDriven)
            {
                final double mw = d.getIntrinsicWidth();
                final double mh = d.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so such a drawable falls back to
                // the default measurement.
                if (mw > 0 && mh > 0)
                {
                    // Math.abs keeps the scale non-negative when a target has gone negative from
                    // padding.
                    final double wr = Math.abs(targetWidth / mw);
                    final double hr = Math.abs(targetHeight / mh);
                    final double r = Math.min(wr, hr);
                    // Adding .5 before the int cast rounds a non-negative size to the nearest
                    // pixel.
                    final int w = (int)(mw * r + .5) + padding;
                    final int h = (int)(mh * r + .5) + vpadding;
                    final int newSpecWidth = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
                    final int newSpecHeight = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
                    super.onMeasure(newSpecWidth, newSpecHeight);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (widthDriven)
            {
                final double mw = d.getIntrinsicWidth();                
                if (mw > 0)
                {
                    // Only the height spec is replaced; the width spec passes through. Example:
                    // target width 300 with a 200x100 drawable gives 0.5 + 300 * 100 / 200 =
                    // 150.5, cast to 150, plus vertical padding.
                    final int h = (int)(0.5 + targetWidth * d.getIntrinsicHeight() / mw) + vpadding;
                    final int newSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, newSpec);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else if (heightDriven)
            {
                final double mh = d.getIntrinsicHeight();
                if (mh > 0)
                {
                    // Mirror of the width-driven case: the width is derived from the target
                    // height, and the height spec passes through.
                    final int w = (int)(0.5 + targetHeight * d.getIntrinsicWidth() / mh) + padding;
                    final int newSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
                    super.onMeasure(newSpec, heightMeasureSpec);
                }
                else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
            else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }    
}
