/*
 * Adds dividers and spacing between the items of a linear RecyclerView, but only before items
 * whose view holder says it is selectable (other holders use a default flag). getItemOffsets
 * reserves room for the divider plus padding before each such item, and extra edge padding at the
 * list ends. onDraw paints the theme's list divider into that reserved gap. Both methods decide
 * through shouldDecorate, so reserved space and drawn dividers stay in step. The orientation given
 * to the constructor decides whether space is taken above items or to their left.
 */
package com.mivorio.dev850235.app1031699;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    public interface SelectableViewHolder {
        boolean isSelectable();
    }

    private Drawable divider;
    private boolean defaultSelectable;
    private int orientation;
    private boolean firstDividerEnabled;
    private int padding;
    private int edgePadding;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The divider drawable comes from the theme's android:listDivider attribute, and the array
        // is recycled as soon as it has been read.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        // Only the two LinearLayoutManager constants are accepted; any other value throws before
        // the orientation is stored.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        firstDividerEnabled = true;

        // Item padding comes from a dimension resource, and the edge padding starts at the same
        // value.
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgePadding = padding;
    }

    /**
     * A holder implementing SelectableViewHolder decides for itself; every other holder gets
     * defaultSelectable.
     */
    private boolean shouldDecorate(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof SelectableViewHolder) {
            return ((SelectableViewHolder) holder).isSelectable();
        }
        return defaultSelectable;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int start = 0;
        int end = 0;

        // The leading edge item is position 1 when firstDividerEnabled is true, else position 0;
        // the last adapter position gets trailing edge padding. With 5 items and
        // firstDividerEnabled true, position 1 gets start=edgePadding and position 4 gets
        // end=edgePadding. With a single item at position 0 and the flag false, the first branch
        // wins and end stays 0.
        if (position == (firstDividerEnabled ? 1 : 0)) {
            start = edgePadding;
            end = 0;
        } else if (position == parent.getAdapter().getItemCount() - 1) {
            start = 0;
            end = edgePadding;
        }
        // Position 0 never gets a divider. For a decorated item the leading offset is divider size
        // plus padding plus any edge start: with a 2 px divider and padding and edgePadding of 16,
        // vertical position 1 gets top 34 and bottom 0.
        if (position > 0 && shouldDecorate(view, parent)) {
            start += padding;
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + start, 0, end);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + start, 0, end, 0);
            }
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            outRect.set(0, start, 0, end);
        } else {
            outRect.set(start, 0, end, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int size = divider.getIntrinsicHeight();

            // Starts at 1, so the first attached child never gets a divider; this index counts
            // visible children, not adapter positions.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDecorate(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                            .getLayoutParams();
                    // Drawn in the gap that getItemOffsets reserves above the child. Rounds the
                    // translation so the divider follows items while they animate; e.g.
                    // translationY 2.6 adds 3 px.
                    final int top = child.getTop() - params.topMargin - size + (int) (child.getTranslationY() + 0.5f);
                    final int bottom = top + size;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            // Horizontal dividers span the parent's height inside its vertical padding.
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            // Horizontal dividers are sized by intrinsic width, the room getItemOffsets reserves.
            final int size = divider.getIntrinsicWidth();

            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDecorate(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                            .getLayoutParams();
                    // Mirrors the vertical case: the divider ends at the child's left edge minus
                    // its margin, shifted by the rounded translationX.
                    final int left = child.getLeft() - params.leftMargin - size + (int) (child.getTranslationX() + 0.5f);
                    final int right = left + size;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
