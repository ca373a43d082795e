// Stand-in for voice input (a speech recognition service and the microphone), which can't be had
// here: the dialog says so and leaves the text as it is.
package com.velreto.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

/**
 * Shows a notice dialog for voice input.
 */
public class VoiceUtil {

    /** The voice input dialog; what the user says would be added to the edit text. */
    public static void showDialog(Activity activity, EditText editText) {
        // The single button has no listener, so it only closes the dialog; editText is never used.
        new AlertDialog.Builder(activity).setTitle("语音输入")
                .setMessage("这台设备不能语音输入，请用键盘输入。").setPositiveButton("确定", null).show();
    }
}
