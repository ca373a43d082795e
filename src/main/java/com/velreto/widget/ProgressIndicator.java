/*
 * A modal spinner whose whole content is one ProgressBar, styled by theme_dialog_alert; a touch
 * outside it does not dismiss it.
 */
package com.velreto.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;

import com.velreto.view.R;

/**
 * The busy indicator the screens show while they load: a small undecorated dialog with a spinner.
 */
public class ProgressIndicator extends Dialog {

    public ProgressIndicator(Context context) {
        super(context, R.style.theme_dialog_alert);
        setContentView(new ProgressBar(context));
        // Only outside touches are blocked; the back key still cancels, since a Dialog is
        // cancelable by default.
        setCanceledOnTouchOutside(false);
    }
}
