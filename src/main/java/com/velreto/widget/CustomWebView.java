/*
 * Feeds every touch to a GestureDetector and calls the registered listener on a double tap. The
 * event always still goes to WebView's own handling, so scrolling and links keep working.
 * activity_flag is one static value shared by every instance in the process.
 */
package com.velreto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A web view that reports double taps (the browser toggles full screen on them).
 */
public class CustomWebView extends WebView {

    public interface OnDoubleClickListener {
        void onDoubleClick();
    }

    /** The kind of screen that last set up a web view (3 the browser, 8 a wallet article). */
    public static int activity_flag;

    /**
     * Null until set. Without a listener, double taps are simply ignored.
     */
    private OnDoubleClickListener listener;
    private final GestureDetector detector;

    public CustomWebView(Context context) {
        // Passes null attributes to the two-argument constructor, so both paths create the
        // detector.
        this(context, null);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null) {
                    listener.onDoubleClick();
                }
                // The detector's result is discarded in onTouchEvent, so this value does not stop
                // the web view from seeing the tap.
                return listener != null;
            }
        });
    }

    public void setOnDoubleClickListener(OnDoubleClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Runs before super, and its result is ignored, so the web view gets every event whether
        // or not it was a double tap.
        detector.onTouchEvent(ev);
        return super.onTouchEvent(ev);
    }
}
