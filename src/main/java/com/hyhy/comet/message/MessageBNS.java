/*
 * Wraps a message DTO with the actions that can be taken on it, and subclasses for each message
 * class add their own. hasRead keeps the in-memory read flag and the stored row in step.
 */
package com.hyhy.comet.message;

import android.content.Context;

import com.hyhy.comet.util.CometMessageDBUtil;

import java.io.Serializable;

/**
 * A pushed message with what can be done with it; the message's data is its DTO.
 */
public abstract class MessageBNS<T extends MessageDto> implements Serializable {
    protected final T data;

    protected MessageBNS(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    /** Marks the message read, here and in the local store. */
    public void hasRead(Context context) {
        data.setRead(true);
        // The row is found by the DTO's id and message class, so a message that was never stored
        // (id -1) matches no row.
        CometMessageDBUtil.getInstance(context).readMessage(data);
    }
}
