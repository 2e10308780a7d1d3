/*
 * Stand-in for the phone vendor's com.samsung.util.AudioClip, which ships only with the vendor's
 * phones and SDK, in no package registry. It plays through MIDP's javax.microedition.media.
 */
package com.samsung.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class AudioClip {

    private final byte[] data;
    private final int offset;
    private final int length;
    private Player player;

    /** The type is not checked: the data is always played as MIDI. */
    public AudioClip(int type, byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    /** Plays from the start, loop times (255: forever), at volume 1 to 5; the game catches failures. */
    public synchronized void play(int loop, int volume) throws IOException, MediaException {
        stop();
        player = Manager.createPlayer(new ByteArrayInputStream(data, offset, length), "audio/midi");
        player.realize();
        player.setLoopCount(loop == 255 ? -1 : loop);
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume * 20);
        }
        player.start();
    }

    public synchronized void stop() {
        Player playing = player;
        player = null;
        if (playing == null) {
            return;
        }
        try {
            playing.stop();
        } catch (Exception e) {
            // Already stopped or closed.
        }
        try {
            playing.close();
        } catch (Exception e) {
        }
    }
}
