// Stand-in for the phone's Nokia UI API (no registry serves it): a device sound that keeps its
// data, gain and state and tells its listener when it starts or stops. The host has no tone
// player, so nothing is heard.
package com.nokia.mid.sound;

public class Sound {
    public static final int PLAYING = 0;
    public static final int STOPPED = 1;

    private final byte[] data;
    private final int type;
    private SoundListener listener;
    private int gain;
    private int loops;
    private int state = STOPPED;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    /** loops 0 plays until stopped. */
    public void play(int loops) {
        // Only the state changes here and the listener is told; the phone plays the sound.
        this.loops = loops;
        setState(PLAYING);
    }

    public void resume() {
        setState(PLAYING);
    }

    public void stop() {
        setState(STOPPED);
    }

    public int getState() {
        return state;
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            if (listener != null) {
                listener.soundStateChanged(this, newState);
            }
        }
    }
}
