/*
 * Holds the fields that chat, prompt and notice messages share. The message class is fixed at
 * construction and picks the store table, while id and read change as the message is stored and
 * read.
 */
package com.hyhy.comet.message;

import java.io.Serializable;

/**
 * What every pushed message carries: its local id, its class, its time and whether the user has
 * read it.
 */
public class MessageDto implements Serializable {
    /**
     * These values index the store's table array, so a new class needs a matching table entry
     * there.
     */
    public static final int CLASS_CHAT = 1, CLASS_PROMPT = 2, CLASS_NOTICE = 3;

    private int id;
    private final int messageClass;
    private final long time;
    private boolean read;

    protected MessageDto(int messageClass, int id, long time, boolean read) {
        this.messageClass = messageClass;
        this.id = id;
        this.time = time;
        this.read = read;
    }

    /** The row id in the local store; -1 until the message is stored. */
    public int getId() {
        return id;
    }

    /**
     * Set by the store from the inserted row id after saving.
     */
    public void setId(int id) {
        this.id = id;
    }

    /** 1 chat, 2 prompt, 3 notice. */
    public int getMessageClass() {
        return messageClass;
    }

    public long getTime() {
        return time;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
