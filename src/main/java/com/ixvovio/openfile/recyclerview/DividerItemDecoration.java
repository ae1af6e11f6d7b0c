/*
 * Draws the theme's list divider after each visible child of a RecyclerView, as a horizontal line
 * under the row or a vertical strip to its right. getItemOffsets reserves a gap after each item
 * that is the size of the drawable. onDrawOver then paints the drawable into that gap, on top of
 * the children. The constructor passes the orientation through setOrientation, so only the two
 * known values are ever stored.
 */
package com.ixvovio.openfile.recyclerview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixvovio.openfile.FMHelper;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * A single attribute is requested, so the divider drawable is read from index 0 of the styled
     * attributes.
     */
    private static final int[] ATTRS = new int[] {
        android.R.attr.listDivider
    };
    public static final int HORIZONTAL_LIST = 0;
    public static final int VERTICAL_LIST = 1;

    private Drawable mDivider;
    private Context mContext;
    private int mOrientation;

    public DividerItemDecoration(Context context, int orientation) {
        mContext = context;
        TypedArray a = context.obtainStyledAttributes(ATTRS);
        mDivider = a.getDrawable(0);
        // The TypedArray is recycled once the drawable is read; only mDivider is kept.
        a.recycle();
        setOrientation(orientation);
    }


    /**
     * Each divider spans the parent's padded height and starts just past the child's right margin.
     * For example, a child with right 200, rightMargin 8 and a divider 2 wide gets bounds from 208
     * to 210.
     */
    public void drawHorizontal(Canvas canvas, RecyclerView parent) {
        int top = parent.getPaddingTop();
        int bottom = parent.getHeight() - parent.getPaddingBottom();
        int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            int left = child.getRight() + params.rightMargin;
            int right = left + mDivider.getIntrinsicWidth();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(canvas);
        }
    }

    public void drawVertical(Canvas canvas, RecyclerView parent) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        // A 16dp inset at each end keeps the line short of the side edges; only the drawing is
        // inset, not the reserved offset.
        int margin = (int) FMHelper.convertDpToPixel(16, mContext);

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // For example, a child with bottom 300, bottomMargin 0 and a divider 1 high gets the
            // divider from 300 to 301, which is inside the gap that getItemOffsets reserved.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left + margin, top, right - margin, bottom);
            mDivider.draw(canvas);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The offset matches the drawn size, so the divider fills the space between items instead
        // of covering the next child.
        if (mOrientation == VERTICAL_LIST) {
            outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mOrientation == VERTICAL_LIST) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }
    }

    public void setOrientation(int orientation) {
        // Any other value is rejected, so the else branches elsewhere always mean HORIZONTAL_LIST.
        if (orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST) {
            throw new IllegalArgumentException("invalid orientation");
        }
        mOrientation = orientation;
    }
}
