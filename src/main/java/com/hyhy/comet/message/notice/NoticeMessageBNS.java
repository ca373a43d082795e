/*
 * A notice message that builds its own full view in code. It stacks the title, time and body in a
 * vertical layout, renders the title and body from HTML and makes links in the body tappable.
 */
package com.hyhy.comet.message.notice;

import android.content.Context;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hyhy.comet.message.MessageBNS;

public class NoticeMessageBNS extends MessageBNS<NoticeMessageDto> {

    public NoticeMessageBNS(NoticeMessageDto data) {
        super(data);
    }

    /** The notice in full: its title, its time and its text. */
    @SuppressWarnings("deprecation")
    public LinearLayout showNotice(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 12 dp converted to pixels; for example, a density of 2.0 gives 24 px on each side.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(context);
        title.setTextSize(18);
        // Html.fromHtml(String) is deprecated from API 24, which is why the method suppresses the
        // warning.
        title.setText(Html.fromHtml(data.getTitle()));
        TextView time = new TextView(context);
        // kk is the hour of the day from 1 to 24, so midnight shows as 24.
        time.setText(DateFormat.format("yyyy-MM-dd kk:mm", data.getTime()));
        TextView message = new TextView(context);
        message.setText(Html.fromHtml(data.getMessage()));
        // Without a movement method, links in the HTML are drawn but do not respond to taps.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        // Added in this order, so from the top the layout reads title, time, then body.
        layout.addView(title);
        layout.addView(time);
        layout.addView(message);
        return layout;
    }
}
