/*
 * Stand-in for the phone vendor's com.samsung.util.AudioClip, which ships only with the vendor's
 * phones and SDK and is not available from any package registry. It keeps the members the game
 * calls and hands the sound on to MIDP's javax.microedition.media, which MicroEmulator serves.
 */
package com.samsung.util;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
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
     * Stops this clip if it plays and starts it again from the beginning.
     *
     * @param loop   times to play; 255 means forever
     * @param volume 1 to 5, scaled to the 0..100 of VolumeControl
     * @throws RuntimeException when the platform cannot play the data (the game catches it)
     */
    public synchronized void play(int loop, int volume) {
        stop();
        Player p = null;
        try {
            p = Manager.createPlayer(new ByteArrayInputStream(data, offset, length), "audio/midi");
            if (p == null) {
                throw new IllegalStateException("no MIDI player");
            }
            p.realize();
            p.setLoopCount(loop == 255 ? -1 : Math.max(loop, 1));
            VolumeControl control = (VolumeControl) p.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(Math.max(0, Math.min(100, volume * 20)));
            }
            p.start();
            player = p;
        } catch (RuntimeException e) {
            close(p);
            throw e;
        } catch (Exception e) {
            close(p);
            throw new RuntimeException(e.toString());
        }
    }

    /** Stops and releases the player; does nothing when the clip is idle. */
    public synchronized void stop() {
        Player p = player;
        player = null;
        close(p);
    }

    private static void close(Player p) {
        if (p == null) {
            return;
        }
        try {
            p.stop();
        } catch (Exception e) {
            // Already stopped or closed at the end of the sound.
        }
        try {
            p.close();
        } catch (Exception e) {
        }
    }
}
