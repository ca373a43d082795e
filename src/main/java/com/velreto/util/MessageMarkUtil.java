/*
 * Answers the red-dot questions from the NewNoticeDto held by the ZstjApp application object; each
 * test is true when its count is above zero.
 */
package com.velreto.util;

import android.content.Context;

import com.velreto.dto.NewNoticeDto;
import com.velreto.view.base.ZstjApp;

/**
 * Whether the user has unread forum messages, prompts or notices: the red dots.
 */
public class MessageMarkUtil {
    /** Sent when the unread counts change, so that the red dots are shown again. */
    public static final String ACTION_GET_NEW_NOTICE = "com.dongyingshenghuo.view.ACTION_GET_NEW_NOTICE";

    private static NewNoticeDto counts(Context context) {
        // The context's application must be a ZstjApp, or the cast throws; the counts are read
        // again on every call, so the answers follow whatever the application currently holds.
        return ((ZstjApp) context.getApplicationContext()).getNewNotice();
    }

    public static boolean hasNewPm(Context context) {
        return counts(context).getNewPm() > 0;
    }

    public static boolean hasNewPrompt(Context context) {
        return counts(context).getNewPrompt() > 0;
    }

    public static boolean hasNewNotice(Context context) {
        return counts(context).getNewNotice() > 0;
    }
}
