/*
 * Callback for a message's request to the push server; it names the request by a code and passes
 * along the message that made it. ChatMessageBNS calls onComplete and onFailed on the main thread.
 */
package com.hyhy.comet.util;

import com.hyhy.comet.message.MessageBNS;

/**
 * Hears how a message's request to the push server ended.
 */
public interface CometHttpListener {
    void onComplete(int requestCode, String entityResult, MessageBNS data);

    void onFailed(int requestCode, MessageBNS data);

    void onError(int requestCode, int statusCode, MessageBNS data);
}
