// Stand-in for the Speex voice recorder (microphone capture plus the Speex codec), which can't be
// had here. It records silence: for as long as recording is on it writes one 20-byte frame of
// zeros per 20 ms (Speex narrowband at 8 kbit/s) to the file, then reports through the message it
// was given. SpeexPlayer plays such files.
package com.hyhy.speex;

import android.os.Message;

import java.io.FileOutputStream;
import java.io.IOException;

public class SpeexRecorder implements Runnable {
    static final int FRAME_BYTES = 20;
    static final int FRAME_MILLIS = 20;

    private final String fileName;
    private volatile boolean recording;
    private Message message;
    private long speechTime;

    public SpeexRecorder(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    /** How long the recording lasted, in milliseconds. */
    public long getSpeechTime() {
        return speechTime;
    }

    /** The message sent when recording ends; its arg2 is set to 0 on success, 1 on failure. */
    public void setMessage(Message message) {
        this.message = message;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    /** The input level, 0 to 7; there is no microphone, so it is always 0. */
    public int getVolume() {
        return 0;
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        int frames = 0;
        try {
            FileOutputStream out = new FileOutputStream(fileName);
            try {
                while (recording) {
                    long due = (System.currentTimeMillis() - start) / FRAME_MILLIS;
                    for (; frames < due; frames++) {
                        out.write(new byte[FRAME_BYTES]);
                    }
                    Thread.sleep(FRAME_MILLIS);
                }
            } finally {
                out.close();
            }
            speechTime = (long) frames * FRAME_MILLIS;
            message.arg2 = 0;
        } catch (IOException | InterruptedException e) {
            message.arg2 = 1;
        }
        message.sendToTarget();
    }
}
