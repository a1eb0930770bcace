/*
 * Draws a placeholder tile to the right of a half-width tile that sits alone at the left edge of a
 * grid row. For each attached child, onDrawOver asks shouldDecorateChild, which combines the
 * child's left edge and span size with the span size of the next adapter item. When the answer is
 * yes, drawEmptyTile paints the empty-tile drawable in the slot beside that child.
 */
package com.mirinix.radar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

public class CimEmptyTileItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable mEmptyTile;
    private GridLayoutManager.SpanSizeLookup mSpanSizeLookup;

    /**
     * The span lookup is captured once here, so a lookup set on the layout manager after
     * construction is not used.
     */
    public CimEmptyTileItemDecoration(Context context, GridLayoutManager layoutManager){
        mEmptyTile = context.getResources().getDrawable(R.drawable.empty_tile);
        mSpanSizeLookup = layoutManager.getSpanSizeLookup();
    }

    /**
     * Runs after the children are drawn, so the placeholder is painted over whatever is already in
     * that slot; only children currently attached to the RecyclerView are checked.
     */
    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int childCount = parent.getChildCount();

        for(int i = 0; i < childCount; i++)
        {
            View child = parent.getChildAt(i);
            if(shouldDecorateChild(parent, child)) {
                drawEmptyTile(canvas, child);
                Log.d("CWL:EmptyTile", "Decorating for index " + i);
            }
        }
    }

    /**
     * The bounds keep the child's top, bottom and width but shift one child-width to the right: a
     * child spanning 16 to 216 gets a tile from 216 to 416.
     */
    private void drawEmptyTile(@NonNull Canvas canvas, @NonNull View child) {
        int left = child.getRight(); // The empty tile starts at the right edge of the left tile
        int top = child.getTop();
        int right = left + child.getWidth();
        int bottom = child.getBottom();

        mEmptyTile.setBounds(left, top, right, bottom);
        mEmptyTile.draw(canvas);
    }

    /**
     * A lone left tile is decorated when it is the last adapter item, or when the next item spans
     * more than one column; a next item of span 1 fills the row, so nothing is drawn.
     */
    private boolean shouldDecorateChild(@NonNull RecyclerView parent, @NonNull View child) {
        boolean shouldDecorateChild = false;

        if(isSingleHalfWidthLeftTile(parent, child)){
            shouldDecorateChild = true;
            RecyclerView.Adapter adapter = parent.getAdapter();
            int childAdapterIndex = parent.getChildAdapterPosition(child);
            if(childAdapterIndex+1 < adapter.getItemCount()) {
                int nextSpanSize = mSpanSizeLookup.getSpanSize(childAdapterIndex + 1);
                if (nextSpanSize > 1) {
                    shouldDecorateChild = true;
                } else {
                    shouldDecorateChild = false;
                }
            }
        }
        return shouldDecorateChild;
    }

    private boolean isSingleHalfWidthLeftTile(@NonNull RecyclerView parent, @NonNull View child) {
        int childLeftEdge = child.getLeft();
        int paddingLeft = parent.getPaddingLeft();
        int spanSize = getSpanSizeForChild(parent, child);
        return childLeftEdge <= paddingLeft && spanSize == 1; // A half-width tile starting at the left padding is a left tile
    }

    private int getSpanSizeForChild(@NonNull RecyclerView parent, @NonNull View child) {
        int layoutPosition = parent.getChildLayoutPosition(child);
        return mSpanSizeLookup.getSpanSize(layoutPosition);
    }

}
