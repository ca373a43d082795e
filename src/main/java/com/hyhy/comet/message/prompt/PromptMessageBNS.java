/*
 * A prompt message whose action is to open its page: it marks itself read in memory and in the
 * store, then hands the url to whichever app handles a view intent.
 */
package com.hyhy.comet.message.prompt;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.hyhy.comet.message.MessageBNS;

public class PromptMessageBNS extends MessageBNS<PromptMessageDto> {

    public PromptMessageBNS(PromptMessageDto data) {
        super(data);
    }

    /** Marks the prompt read and opens the page it is about. */
    public void directToTargetPage(Context context) {
        hasRead(context);
        // Read is marked before the activity starts, so the prompt counts as read even if starting
        // the activity throws.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(data.getUrl())));
    }
}
