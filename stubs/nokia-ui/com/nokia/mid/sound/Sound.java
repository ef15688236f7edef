/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves. The speaker is a device: this
 * plain stand-in keeps the tone data and accepts play and stop without making a sound.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;

    private final byte[] data;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
