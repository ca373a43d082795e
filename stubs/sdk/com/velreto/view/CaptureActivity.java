// Stand-in for the QR code scanner screen (the camera and its decoder), a device that can't be
// had here. It opens as a plain screen that says no camera is there to scan with; back closes it.
package com.velreto.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("扫一扫");
        TextView note = new TextView(this);
        note.setGravity(Gravity.CENTER);
        note.setText("没有相机，无法扫描二维码");
        setContentView(note);
    }
}
