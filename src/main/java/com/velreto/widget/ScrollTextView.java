/*
 * Shows a list of strings one line at a time and scrolls them upward in a loop. startScroll joins
 * the ellipsized items into one text, with the last item copied on top, and queues the first step.
 * Each step message scrolls one line height and queues the next step, and after the last line
 * reScrollHandler restarts from step 0. The copy on top lets the jump from the last item back to
 * the first look like one more upward scroll. mPaused and mStep let pauseScroll,
 * onDetachedFromWindow and resumeScroll stop and resume the loop at the same line.
 */
package com.velreto.widget;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

import java.util.ArrayList;

public class ScrollTextView extends TextView {
    // 整个滚动动作完成时间
    private int mDuration = 1250;
    // 暂停时间
    private int mPauseDuration = 1250;
    // 控制动画
    private boolean mPaused = true;
    // The step resumeScroll starts with: the line the next scroll leaves, 0 after the last
    private int mStep = 1;
    /**
     * Set as the TextView's scroller, so its current Y becomes the text's vertical scroll offset.
     */
    private Scroller mSlr;
    // 行高
    private int height;
    // 行数
    private int lines;
    // 默认屏幕50%宽度,防止ellipsize时没有多的空间放下...符号
    private int defaultWidth = 300;

    public int getDefaultWidth() {
        return defaultWidth;
    }

    public void setDefaultWidth(int defaultWidth) {
        this.defaultWidth = defaultWidth;
    }


    public int getmDuration() {
        return mDuration;
    }

    public void setmDuration(int mDuration) {
        this.mDuration = mDuration;
    }

    public int getmPauseDuration() {
        return mPauseDuration;
    }

    public void setmPauseDuration(int mPauseDuration) {
        this.mPauseDuration = mPauseDuration;
    }

    public ScrollTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setEllipsize(null);
        init(context);
    }

    public ScrollTextView(Context context) {
        this(context, null);
        init(context);
    }

    public ScrollTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
        init(context);
    }

    private void init(Context context) {
        mSlr = new Scroller(getContext(), new LinearInterpolator());
        setScroller(mSlr);
        if (context instanceof Activity) {
            // Half the display width when the context is an Activity; other contexts keep 300.
            defaultWidth = ((Activity) context).getWindowManager().getDefaultDisplay().getWidth() / 2;
        } else if (context instanceof Application) {
        }
    }

    public void startScroll(ArrayList<String> arrStr) {
        if (arrStr == null) {
            return;
        }
        // Removes the steps still queued for the previous list before the text is replaced.
        if (lines != 0) {
            for (int i = 0; i < lines; i++) {
                scrollHandler.removeMessages(i);
            }
            reScrollHandler.removeMessages(0);
        }
        TextPaint tp = getPaint();
        StringBuilder finalStr = new StringBuilder();
        for (String item : arrStr) {
            CharSequence ellipsize = TextUtils.ellipsize(item, tp, defaultWidth, TextUtils.TruncateAt.END);
            finalStr.append(ellipsize).append("\n");
        }
        // A single item (or none) is shown without scrolling.
        if (arrStr.size() <= 1) {
            setText(finalStr);
        } else {
            // For items A, B, C the text becomes C, A, B, C on four lines, so lines is 4.
            finalStr.insert(0, TextUtils.ellipsize(arrStr.get(arrStr.size() - 1), tp, defaultWidth, TextUtils.TruncateAt.END) + "\n");
            int length = finalStr.length();
            finalStr.delete(length - 1, length - 1);
            setText(finalStr);
            height = getLineHeight();
            invalidate();
            // A zero-distance scroll jumps straight to one line height, so the first item is
            // shown, not the copy of the last item.
            mSlr.startScroll(0, height, 0, 0);
            lines = arrStr.size() + 1;
            mStep = 1;
            for (int i = 0; i < lines; i++) {
                scrollHandler.removeMessages(i);
            }
            // No step is queued now, so resumeScroll starts the new list's steps.
            mPaused = true;
            resumeScroll();
        }
    }

    /**
     * 开始滚动动作
     */
    public void resumeScroll() {
        if (mPaused) {
            setHorizontallyScrolling(false);
            setVisibility(View.VISIBLE);
            // Waits one pause before the first step. mStep is 1 on a new list, or the step that
            // was queued when the loop was stopped.
            scrollHandler.sendEmptyMessageDelayed(mStep, mPauseDuration);
            mPaused = false;
        }
    }

    /**
     * 取消所有动作
     */
    @Override
    protected void onDetachedFromWindow() {
        // Stops queued steps so no scroll starts after the view leaves the window; resumeScroll
        // goes on with mStep.
        for (int i = 0; i < lines; i++) {
            scrollHandler.removeMessages(i);
        }
        reScrollHandler.removeMessages(0);
        mPaused = true;
        super.onDetachedFromWindow();
    }

    public void pauseScroll() {
        if (mSlr != null && !mPaused) {
            mPaused = true;
            mSlr.abortAnimation();
            // Stops the queued steps; resumeScroll goes on with mStep.
            scrollHandler.removeCallbacksAndMessages(null);
            // abortAnimation above jumps the scroller to its final Y, so the view rests on a whole
            // line while paused.
            reScrollHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (mSlr != null && mSlr.isFinished() && !mPaused) {
        }
    }

    /**
     * 向上滚动
     */
    Handler scrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int i = msg.what;
            // msg.what is the line the scroll leaves. With four lines, step 1 scrolls from one
            // line height to two, and step 2 scrolls from two to three.
            int startY = i * height;
            int dy = height;
            invalidate();
            mSlr.startScroll(0, startY, 0, dy, mDuration);
            i++;
            // Steps 1 and 2 queue 2 and 3 in a four-line text. After step 2, mStep becomes 0 and
            // the restart handler is used.
            mStep = i < lines - 1 ? i : 0;
            if (i < lines - 1) {
                // The next step starts one scroll duration plus one pause later, 2500 ms with the
                // defaults.
                scrollHandler.sendEmptyMessageDelayed(i, mDuration + mPauseDuration);
            } else {
                reScrollHandler.sendEmptyMessageDelayed(0, mDuration + mPauseDuration);
            }
        }
    };
    /**
     * 重设置
     */
    Handler reScrollHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Step 0 scrolls from the copy of the last item at the top to the first item, then
            // queues step 1, so the loop repeats.
            scrollHandler.sendEmptyMessage(0);
        }
    };

    public boolean isPaused() {
        return mPaused;
    }
}
