/*
 * Behaves as a plain ScrollView. Both constructors pass straight to the superclass, so it can be
 * built in code or from XML.
 */
package com.velreto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scrolling frame of the reply editor.
 */
public class InnerScrollView extends ScrollView {

    public InnerScrollView(Context context) {
        super(context);
    }

    public InnerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
