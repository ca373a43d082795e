/*
 * Turns the vertical drag of a list or scroll view into the visible height of a header, set
 * through a negative top padding. The host feeds every touch event to onTouch with whether it is
 * scrolled to its top; once a downward drag starts there, the header takes the rest of the
 * gesture, so the host does not scroll. The listener hears each crossing of the distance, then
 * either onPulledOk or a fold to zero with onResetView on release.
 */
package com.velreto.widget;

import android.view.MotionEvent;
import android.view.View;

/**
 * The pull-down header of PullListView and PullScrollView: while the view is at its top, a
 * downward drag unfolds the header by half the finger's way; letting go past the distance asks
 * for a refresh, otherwise the header folds away.
 */
public class PullHeader {

    /** Told what the pull does; each call hands over the header. */
    public interface Listener {
        /** The header is folded away again. */
        void onResetView(View header);

        /** Let go after a pull past the distance. */
        void onPulledOk(View header);

        /** The pull reached the distance. */
        void onPulledEnough(View header);

        /** The pull went back under the distance. */
        void onPulledBack(View header);
    }

    private final View header;
    /**
     * The header's full height, measured once; show subtracts it from the wanted height to get the
     * top padding.
     */
    private final int naturalHeight;
    private final int distance;
    private final Listener listener;
    private float downY;
    /**
     * Set by the first downward move at the top and cleared on up or cancel; while set, moves are
     * taken even when the finger goes back above downY.
     */
    private boolean pulling;
    private boolean enough;

    PullHeader(View header, int distance, Listener listener) {
        this.header = header;
        this.distance = distance;
        this.listener = listener;
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        header.measure(unspecified, unspecified);
        naturalHeight = header.getMeasuredHeight();
        // Folds the header to zero at once, so onResetView is called from the constructor and the
        // listener must already be able to take it.
        stretchBack(0);
    }

    View getView() {
        return header;
    }

    /** Folds the header to the given height. */
    void stretchBack(int height) {
        show(height);
        enough = false;
        listener.onResetView(header);
    }

    /** Shows the given height of the header: a top padding pushes the rest out of sight. */
    private void show(int height) {
        // With naturalHeight 60: height 0 gives padding -60 and hides it, 30 shows its bottom
        // half, and 80 shows all of it with 20 px of space above.
        header.setPadding(0, height - naturalHeight, 0, 0);
    }

    /** Follows a touch event; true when the pull took it. */
    boolean onTouch(MotionEvent ev, boolean atTop) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downY = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            // The cast comes before the division, so the travel is cut to whole pixels and halved
            // by integer division: a finger 101.6 px below downY gives 101 / 2 = 50.
            int pulled = (int) (ev.getY() - downY) / 2;
            // A pull starts only on a downward move while at the top; after that, moving back up
            // keeps it going and shows the header at 0 instead of handing the move to the host.
            if (atTop && (pulling || pulled > 0)) {
                pulling = true;
                show(Math.max(pulled, 0));
                // Fires only when the pull crosses distance: with distance 80, moves giving 79,
                // 80, 90, 70 call onPulledEnough at 80 and onPulledBack at 70.
                if ((pulled >= distance) != enough) {
                    enough = !enough;
                    if (enough) {
                        listener.onPulledEnough(header);
                    } else {
                        listener.onPulledBack(header);
                    }
                }
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (pulling) {
                pulling = false;
                // A pull released past the distance leaves the header at its pulled height; only a
                // later stretchBack folds it.
                if (enough) {
                    enough = false;
                    listener.onPulledOk(header);
                } else {
                    stretchBack(0);
                }
                return true;
            }
            break;
        }
        return false;
    }
}
