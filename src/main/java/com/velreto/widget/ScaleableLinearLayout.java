/*
 * Expands and collapses the layout by animating its layout height with a Scroller. show measures
 * the content's natural height and runs the scroller from 0 to it; hide runs it back to 0 and sets
 * the view GONE after the same duration. computeScroll copies the scroller's current Y into the
 * layout height each frame, using the params that show or hide stored. A call to show or hide
 * while an animation runs is ignored.
 */
package com.velreto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

public class ScaleableLinearLayout extends LinearLayout {
	private ViewGroup.LayoutParams params;
	private Scroller mScroller;
	private OnAction onAction;
	private int duration;
	/**
	 * Height measured by the last show; hide collapses from it, so it is 0 before any show.
	 */
	private int mHeight;

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		if (duration >= 0) {
			this.duration = duration;
		}
	}

	public ScaleableLinearLayout(Context context) {
		super(context);
		init(context);
	}

	public ScaleableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		params = getLayoutParams();
		mScroller = new Scroller(context);
		duration = 200;
	}

	public void show() {
		// computeScrollOffset stays true while the scroller moves, so a show during a running
		// animation does nothing.
		if (!mScroller.computeScrollOffset()) {
			setVisibility(View.VISIBLE);
			params = getLayoutParams();
			params.height = 0;
			setLayoutParams(params);
			measureView();
			mHeight = getMeasuredHeight();
			mScroller.startScroll(0, 0, 0, mHeight, duration);
			if (onAction != null) {
				onAction.onShow(this);
			}
			invalidate();
		}
	}

	public void hide() {
		if (!mScroller.computeScrollOffset()) {
			params = getLayoutParams();
			mScroller.startScroll(0, mHeight, 0, -mHeight, duration);
			if (onAction != null) {
				onAction.onHide(this);
			}
			invalidate();
			postDelayed(new Runnable() {
				@Override
				public void run() {
					setVisibility(View.GONE);
				}
			}, duration);
		}
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if (mScroller.computeScrollOffset()) {
			params.height = mScroller.getCurrY();
			setLayoutParams(params);
			invalidate();
		}
	}

	/**
	 * measure这个view的宽和高,保证onDraw时候能够拿到measuredheight
	 */
	private void measureView() {
		ViewGroup.LayoutParams p = getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		// show sets the height to 0 first, so this takes the UNSPECIFIED branch and measures the
		// full content height, e.g. 120px, which then grows from 0 over 200 ms.
		if (lpHeight > 0) {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		}
		measure(childWidthSpec, childHeightSpec);
	}


	public void setOnAction(OnAction action) {
		onAction = action;
	}

	public interface OnAction {
		void onShow(ScaleableLinearLayout layout);

		void onHide(ScaleableLinearLayout layout);
	}
}
