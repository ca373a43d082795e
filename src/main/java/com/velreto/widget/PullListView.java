/*
 * Puts a PullHeader on a ListView: the header becomes the list's first header row, and each touch
 * goes to PullHeader first, reaching the list only when the pull does not take it.
 */
package com.velreto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView that can be pulled down at its top to uncover a header row (its first row).
 */
public class PullListView extends ListView {

    public interface OnPullListener extends PullHeader.Listener {
    }

    private PullHeader pullHeader;

    public PullListView(Context context) {
        super(context);
    }

    public PullListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds the header, folded away, as the first row; a pull of pullDistance px refreshes. */
    public void setPullHeaderView(View header, int pullDistance, OnPullListener listener) {
        addHeaderView(header);
        pullHeader = new PullHeader(header, pullDistance, listener);
    }

    /** Folds the header back to the given height. */
    public void stretchBackHeader(int height) {
        // pullHeader is null until setPullHeaderView has run.
        pullHeader.stretchBack(height);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // At the top means the first row showing is position 0, the header, and its top is not
        // scrolled above the list; an empty list counts as at the top.
        boolean atTop = getFirstVisiblePosition() == 0
                && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
        // When the pull takes an event the ListView never gets it, so the list does not scroll or
        // select rows during a pull.
        return pullHeader != null && pullHeader.onTouch(ev, atTop)
                || super.dispatchTouchEvent(ev);
    }
}
