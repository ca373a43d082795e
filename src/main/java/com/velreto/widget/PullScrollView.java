package com.velreto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A scroll view that tells its listener when it scrolls, and when it reaches its top or bottom.
 */
public class PullScrollView extends ScrollView {

    public interface OnScrollListener {
        void onTop();

        void onScroll();

        void onBottom();
    }

    private OnScrollListener onScrollListener;

    public PullScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener == null) {
            return;
        }
        onScrollListener.onScroll();
        if (t == 0) {
            onScrollListener.onTop();
        } else if (getChildCount() > 0 && t + getHeight() >= getChildAt(0).getHeight()) {
            onScrollListener.onBottom();
        }
    }
}
