/*
 * Draws a divider between the rows of a RecyclerView. getItemOffsets reserves mHeight pixels under
 * each row that needs one, and onDraw paints the drawable into that gap. Both ask hasDivider, so
 * the space and the drawing stay in step, and the last row and views without an adapter position
 * get neither.
 */
package com.rennelix.gripper.ui.storage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the given drawable below every row but the last.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable mDivider;
    private final int mHeight;

    public DividerItemDecoration(Context context, int drawableResId) {
        mDivider = ContextCompat.getDrawable(context, drawableResId);
        // A drawable without a size (a plain colour, say) still gets a one-pixel line.
        mHeight = Math.max(mDivider.getIntrinsicHeight(), 1);
    }

    private boolean hasDivider(View child, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(child);
        // With 4 items, positions 0 to 2 get a divider and position 3 does not; NO_POSITION rules
        // out views that have no adapter position.
        return position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, hasDivider(view, parent, state) ? mHeight : 0);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        // The divider spans the list's inner width, inside its left and right padding.
        int right = parent.getWidth() - parent.getPaddingRight();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent, state)) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The gap reserved by getItemOffsets starts below the row's bottom margin, so the
            // divider is drawn from there.
            int top = child.getBottom() + params.bottomMargin;
            mDivider.setBounds(left, top, right, top + mHeight);
            mDivider.draw(canvas);
        }
    }
}
