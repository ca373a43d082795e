/*
 * Adds nothing to ListView. Its only constructor takes attributes, so it is built from XML
 * layouts.
 */
package com.velreto.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of a chat's messages.
 */
public class ChatListView extends ListView {

    public ChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
