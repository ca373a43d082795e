/*
 * Adds a PullHeader and a top/bottom scroll listener to a ScrollView whose one child is a
 * ViewGroup holding the content. The header is inserted first in that child, so the pull and
 * removeAllViews act on the child's rows, not on the ScrollView's own child. Touch events reach
 * the pull before the ScrollView, and every scroll offset is sorted into top, middle or bottom for
 * the listener.
 */
package com.velreto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * A ScrollView whose content (its one child, a ViewGroup) can be pulled down at the top to
 * uncover a header, and that tells a listener when it is scrolled to the top or the bottom, or
 * dragged down while at the top.
 */
public class PullScrollView extends ScrollView {

    public interface OnPullListener extends PullHeader.Listener {
    }

    public interface OnScrollListener {
        void onTop();

        void onScroll();

        void onBottom();
    }

    private PullHeader pullHeader;
    private OnScrollListener scrollListener;
    /**
     * Y of the last ACTION_DOWN, used only to tell a downward move at the top.
     */
    private float downY;

    public PullScrollView(Context context) {
        super(context);
    }

    public PullScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Puts the header, folded away, above the content; a pull of pullDistance px refreshes. */
    public void setPullHeaderView(View header, int pullDistance, OnPullListener listener) {
        ((ViewGroup) getChildAt(0)).addView(header, 0);
        // The header now sits at index 0 of the content child, above all rows; this needs the
        // ScrollView to already hold that ViewGroup child.
        pullHeader = new PullHeader(header, pullDistance, listener);
    }

    /** Folds the header back to the given height. */
    public void stretchBackHeader(int height) {
        // pullHeader is null until setPullHeaderView has run.
        pullHeader.stretchBack(height);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    /** Empties the content but keeps the content view itself and the header. */
    @Override
    public void removeAllViews() {
        // Unlike ScrollView's own removeAllViews, the content child stays in place and only its
        // rows go, so the header survives.
        ViewGroup content = (ViewGroup) getChildAt(0);
        // Walks from the last index down, so removing a row does not shift the ones still to
        // visit.
        for (int i = content.getChildCount() - 1; i >= 0; i--) {
            if (pullHeader == null || content.getChildAt(i) != pullHeader.getView()) {
                content.removeViewAt(i);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Each down resets the point a downward move is judged by; every such move at offset 0
            // calls onTop again, not only the first.
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && scrollListener != null
                && getScrollY() == 0 && ev.getY() > downY) {
            // A drag down at the top scrolls nothing, so onScrollChanged can't tell it.
            scrollListener.onTop();
        }
        // At the top here is just scroll offset 0; an event the pull takes never reaches the
        // ScrollView.
        return pullHeader != null && pullHeader.onTouch(ev, getScrollY() == 0)
                || super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener == null) {
            return;
        }
        // Checked first, so content shorter than the view, which stays at offset 0, reports onTop
        // and never onBottom.
        if (t <= 0) {
            scrollListener.onTop();
        } else if (t + getHeight() >= getChildAt(0).getHeight()) {
            scrollListener.onBottom();
        } else {
            scrollListener.onScroll();
        }
    }
}
