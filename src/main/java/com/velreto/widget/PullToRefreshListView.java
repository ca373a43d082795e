/*
 * Builds its own text header as row 0 and moves it through DONE, PULL, RELEASE and REFRESHING from
 * the touches it receives, while the ListView still gets every event. A pull starts only when the
 * screen has set onInterceptTouchEvent and reported firstItemIndex 0; half the finger's travel
 * opens the header, and letting go once it is open by its full height calls onRefresh and holds it
 * open until onRefreshComplete.
 */
package com.velreto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list that refreshes when it is pulled down from its top: its first row (position 0) is the
 * pull header, so the adapter's rows start at position 1.
 */
public class PullToRefreshListView extends ListView {

    /** Told when the user let go of a long enough pull. */
    public interface OnRefreshListener {
        void onRefresh();
    }

    /**
     * show sets one of these; REFRESHING blocks all pull handling until onRefreshComplete goes
     * back to DONE.
     */
    private static final int DONE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;

    /** True: the list takes the pull gesture itself. Every screen turns it on. */
    public boolean onInterceptTouchEvent;
    /** The first visible row, kept up by the screen's scroll listener; a pull starts only at 0. */
    public int firstItemIndex;

    private final TextView header;
    /**
     * 12 dp in pixels: on a density-2 screen, 24 px above and below the text.
     */
    private final int padding;
    /**
     * Includes both paddings, so the pull that opens the header fully is the text height plus
     * twice padding.
     */
    private final int headerHeight;
    private OnRefreshListener listener;
    private int state = DONE;
    private float startY = -1;

    public PullToRefreshListView(Context context) {
        this(context, null);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        header.setText("下拉刷新");
        header.setPadding(0, padding, 0, padding);
        header.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));
        // A spec of 0 is UNSPECIFIED with size 0, so the header measures to the height it wants.
        header.measure(0, 0);
        headerHeight = header.getMeasuredHeight();
        addHeaderView(header, null, false);
        show(DONE, 0);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Closes the header after a refresh. */
    public void onRefreshComplete() {
        show(DONE, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (onInterceptTouchEvent && state != REFRESHING) {
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A gesture started away from the top gets no start point yet.
                startY = firstItemIndex == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // If the list reaches the top during the move, the pull is measured from where the
                // finger is then.
                if (startY < 0 && firstItemIndex == 0) {
                    startY = ev.getY();
                }
                // With headerHeight 68, a finger 150 px below startY gives 75 and RELEASE, 120 px
                // gives 60 and PULL; while startY is -1 pulled can be positive, but the check
                // below rejects it.
                int pulled = (int) (ev.getY() - startY) / 2;
                if (startY >= 0 && pulled > 0) {
                    show(pulled >= headerHeight ? RELEASE : PULL, pulled);
                } else if (state != DONE) {
                    // Reached when the finger is back above the start or no start exists; closes
                    // the header, once, if it was showing.
                    show(DONE, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                startY = -1;
                if (state == RELEASE) {
                    // Released past the full height: the header stays fully open, and the state
                    // blocks further pulls until onRefreshComplete.
                    show(REFRESHING, headerHeight);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                } else {
                    show(DONE, 0);
                }
                break;
            }
        }
        return super.onTouchEvent(ev);
    }

    /**
     * With text 20 px high and padding 24, headerHeight is 68: pulled 0 gives top padding -44, so
     * -44 + 20 + 24 leaves the view 0 px high, and pulled 68 gives 24, the view at full size.
     */
    private void show(int newState, int pulled) {
        state = newState;
        header.setText(newState == RELEASE ? "松开刷新"
                : newState == REFRESHING ? "正在刷新..." : "下拉刷新");
        // hidden at 0, whole once pulled by its height
        header.setPadding(0, pulled - headerHeight + padding, 0, padding);
    }

    /** True while the list refreshes after a pull, until onRefreshComplete. */
    public boolean isShowRefreshing() {
        return state == REFRESHING;
    }
}
