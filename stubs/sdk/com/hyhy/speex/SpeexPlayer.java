// Stand-in for the Speex voice player (the Speex decoder and the speaker), which can't be had
// here. Playing a file lasts as long as the file's recording (one 20-byte frame per 20 ms, as
// SpeexRecorder writes them) and makes no sound.
package com.hyhy.speex;

import java.io.File;

public class SpeexPlayer {
    private final String fileName;
    private volatile boolean playing;

    public SpeexPlayer(String fileName) {
        this.fileName = fileName;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void startPlay() {
        playing = true;
        final long millis = new File(fileName).length() / SpeexRecorder.FRAME_BYTES
                * SpeexRecorder.FRAME_MILLIS;
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    // stopped
                }
                playing = false;
            }
        }.start();
    }

    public void stopPlay() {
        playing = false;
    }
}
