package com.velreto.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An expandable list whose groups can all be opened at once, and that pins the current group's
 * header at its top when its adapter is a {@link GroupHeaderAdapter}.
 */
public class MyGroupListView extends ExpandableListView implements AbsListView.OnScrollListener {

    /** An adapter that says how the pinned header shows for a row and fills it. */
    public interface GroupHeaderAdapter {
        /** 0 no header, 1 header at the top, 2 header pushed up by the next group. */
        int getGroupHeaderState(int groupPosition, int childPosition);

        void configureGroupHeader(View header, int groupPosition, int childPosition, int alpha);

        void setGroupClickStatus(int groupPosition, int status);

        int getGroupClickStatus(int groupPosition);
    }

    private View header;
    private boolean headerVisible;

    public MyGroupListView(Context context) {
        this(context, null);
    }

    public MyGroupListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    /** The view pinned at the top; its adapter fills it. */
    public void setHeaderView(View view) {
        header = view;
        requestLayout();
    }

    /** Opens every group. */
    public void expand() {
        ExpandableListAdapter adapter = getExpandableListAdapter();
        for (int i = 0; adapter != null && i < adapter.getGroupCount(); i++) {
            expandGroup(i);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (header != null) {
            header.measure(widthMeasureSpec,
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        pinHeader(getFirstVisiblePosition());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (headerVisible) {
            drawChild(canvas, header, getDrawingTime());
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        pinHeader(firstVisibleItem);
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    private void pinHeader(int position) {
        long packed = getExpandableListPosition(position);
        int group = getPackedPositionGroup(packed);
        headerVisible = false;
        if (header == null || group < 0
                || !(getExpandableListAdapter() instanceof GroupHeaderAdapter)) {
            return;
        }
        GroupHeaderAdapter adapter = (GroupHeaderAdapter) getExpandableListAdapter();
        int child = getPackedPositionChild(packed);
        int state = adapter.getGroupHeaderState(group, child);
        if (state == 0) {
            return;
        }
        int height = header.getMeasuredHeight();
        int top = 0;
        View first = getChildAt(0);
        if (state == 2 && first != null && first.getBottom() < height) {
            top = first.getBottom() - height;
        }
        adapter.configureGroupHeader(header, group, child, 255);
        header.layout(0, top, header.getMeasuredWidth(), top + height);
        headerVisible = true;
    }
}
