/*
 * Keeps a pinned group header drawn over the list. configureHeader reruns after every layout and
 * every scroll. It finds the group and child at the first visible row, asks the adapter for a
 * state, and positions the header from it. dispatchDraw then paints the header after the rows, so
 * it covers them. The list registers itself as its own scroll listener. If other code sets a
 * different scroll listener, it replaces this one and the header stops following the scroll.
 */
package com.velreto.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An expandable list whose current group's header stays pinned at the top while its children
 * scroll under it, and is pushed up by the next group. The pinning needs an adapter that is a
 * GroupHeaderAdapter; any other adapter gives a plain expandable list.
 */
public class MyGroupListView extends ExpandableListView implements AbsListView.OnScrollListener {

    /** Tells the list how to show the pinned header for a position. */
    public interface GroupHeaderAdapter {
        /** 0: no header, 1: header shown, 2: header being pushed up by the next group. */
        int getGroupHeaderState(int groupPosition, int childPosition);

        void configureGroupHeader(View header, int groupPosition, int childPosition, int alpha);

        void setGroupClickStatus(int groupPosition, int status);

        int getGroupClickStatus(int groupPosition);
    }

    /**
     * Set only through setHeaderView. While null, no header is measured or drawn.
     */
    private View header;
    private boolean headerVisible;
    private GroupHeaderAdapter headerAdapter;

    public MyGroupListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public void setHeaderView(View view) {
        header = view;
        // Full width, with height decided by its content when measured.
        header.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        requestLayout();
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // Any other adapter clears headerAdapter, so a header set earlier stops being shown.
        headerAdapter = adapter instanceof GroupHeaderAdapter ? (GroupHeaderAdapter) adapter : null;
    }

    /** Opens every group. */
    public void expand() {
        // Reads the adapter on each call, so it needs an adapter to be set first.
        for (int i = 0; i < getExpandableListAdapter().getGroupCount(); i++) {
            expandGroup(i);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (header != null) {
            // Measured with the list's own specs, so its measured width and height are ready for
            // configureHeader.
            measureChild(header, widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // After every layout, because the rows have moved.
        configureHeader();
    }

    private void configureHeader() {
        // Reset first, so every early return below leaves the header hidden.
        headerVisible = false;
        if (header == null || headerAdapter == null || getChildCount() == 0) {
            return;
        }
        // The first visible flat position is converted to a packed group and child.
        long position = getExpandableListPosition(getFirstVisiblePosition());
        int group = getPackedPositionGroup(position);
        int child = getPackedPositionChild(position);
        // A negative group means the first row is not part of any group, so no header is shown.
        if (group < 0) {
            return;
        }
        int state = headerAdapter.getGroupHeaderState(group, child);
        if (state == 0) {
            return;
        }
        // Alpha is always 255 here, fully opaque.
        headerAdapter.configureGroupHeader(header, group, child, 255);
        int height = header.getMeasuredHeight();
        int top = 0;
        if (state == 2) {
            // The next group's row comes up under the header and pushes it out.
            View first = getChildAt(0);
            // The header's bottom is held at the first row's bottom. For example, with a header 40
            // tall and the first row ending at 25, top is min(0, 25 - 40) = -15. The header spans
            // -15 to 25. At 60 the result is min(0, 20) = 0, so the header stays in place.
            top = Math.min(0, first.getBottom() - height);
        }
        header.layout(0, top, header.getMeasuredWidth(), top + height);
        headerVisible = true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            // Drawn after super, so the header lies on top of the rows.
            drawChild(canvas, header, getDrawingTime());
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        configureHeader();
        // Needed because the header exists only in dispatchDraw, so a scroll must force a redraw
        // to move it.
        invalidate();
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
