package com.hyhy.comet.util;

/**
 * Limits of a voice recording.
 */
public class RecordTimer {
    /** A recording shorter than this is not sent. */
    public static final int MIN_RECORD_MILLIS_SECOND = 1000;
}
