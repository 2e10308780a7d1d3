/*
 * Stand-in for the phone vendor's com.samsung.util.AudioClip, which ships only with the vendor's
 * phones and SDK and is not available from any package registry. It keeps the members the game
 * calls and hands the sound on to MIDP's javax.microedition.media, which MicroEmulator serves.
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

    /**
     * Keeps the sound data; nothing is decoded until play. The type is not checked: the data is
     * always played as MIDI.
     */
    public AudioClip(int type, byte[] data, int offset, int length) {
        this.data = data;
        this.offset = offset;
        this.length = length;
    }

    /**
     * Stops this clip if it plays and starts it again from the beginning, loop times (255 means
     * forever), at volume 1 to 5 scaled to the 0..100 of VolumeControl. When the platform cannot
     * play the data, the exception reaches the game, which catches it.
     */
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

    /** Stops and releases the player; does nothing when the clip is idle. */
    public synchronized void stop() {
        Player playing = player;
        player = null;
        if (playing == null) {
            return;
        }
        try {
            playing.stop();
        } catch (Exception e) {
            // Already stopped or closed at the end of the sound.
        }
        try {
            playing.close();
        } catch (Exception e) {
        }
    }
}
