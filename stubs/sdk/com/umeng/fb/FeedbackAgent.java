// Stand-in for the Umeng feedback SDK (com.umeng.fb.FeedbackAgent), which can't be had here.
// The real SDK opens its own feedback screen and sends to Umeng's service; this one shows a
// plain note that feedback is not available in this build.
package com.umeng.fb;

import android.content.Context;
import android.widget.Toast;

public class FeedbackAgent {
    private final Context context;

    public FeedbackAgent(Context context) {
        this.context = context;
    }

    public void startFeedbackActivity() {
        Toast.makeText(context, "意见反馈服务不可用", Toast.LENGTH_SHORT).show();
    }
}
