// Stand-in for the speech-input service that the voice button opens: a microphone and a
// recognition service can't be had here, so the dialog tells the user so and leaves the text as
// it is.
package com.velreto.util;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

/**
 * Voice input into a text field.
 */
public class VoiceUtil {

    /** Opens the voice input for the field; here, the notice that there is none. */
    public static void showDialog(Context context, EditText target) {
        new AlertDialog.Builder(context).setTitle("语音输入")
                .setMessage("本机没有语音输入服务，请用键盘输入")
                .setPositiveButton("确定", null).show();
    }
}
