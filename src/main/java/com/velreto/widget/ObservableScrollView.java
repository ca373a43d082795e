/*
 * Reports the view's vertical scroll offset and the start and end of each touch gesture to the one
 * Callbacks set through setCallbacks; while none is set it scrolls as a plain ScrollView.
 */
package com.velreto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView that tells its callbacks where it scrolled to and when a touch starts and ends.
 */
public class ObservableScrollView extends ScrollView {
    public interface Callbacks {
        void onScrollChanged(int scrollY);

        void onDownMotionEvent();

        void onUpOrCancelMotionEvent();
    }

    /**
     * Null until setCallbacks runs; every report is skipped while it is null, and a later call
     * replaces the earlier listener.
     */
    private Callbacks callbacks;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (callbacks != null) {
            // Only the new vertical offset t goes out; the horizontal offsets and the old values
            // are dropped.
            callbacks.onScrollChanged(t);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            // getActionMasked strips the pointer index, so a second finger touching or lifting
            // arrives as ACTION_POINTER_DOWN or ACTION_POINTER_UP and falls to default without a
            // report.
            switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                callbacks.onDownMotionEvent();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                callbacks.onUpOrCancelMotionEvent();
                break;
            default:
                break;
            }
        }
        // The callbacks only observe: every event still reaches ScrollView, so scrolling behaves
        // the same with or without them.
        return super.onTouchEvent(ev);
    }
}
