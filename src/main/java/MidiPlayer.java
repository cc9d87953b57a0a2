/*
 * Wraps one Player for a MIDI resource: the constructor loads, realizes and sets its volume; play
 * starts it on a new thread; stopPlayback halts and rewinds it; release frees it. If loading
 * fails, the player stays null and each method returns early. firstPlay records whether the loop
 * count is at single play, so setLoopCount runs only when the looping mode changes.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer extends Thread {
    public Player player;
    /**
     * Set by play just before the thread starts, then read by run on that thread.
     */
    public boolean loop = false;
    public boolean firstPlay = true;
    public Thread thread;

    public MidiPlayer(String name, String format) {
        this.player = this.loadPlayer(name, format);
        this.applyVolume();
    }

    /**
     * Returns null if the stream cannot be opened or the player cannot be made or realized; every
     * other method checks for that.
     */
    private Player loadPlayer(String name, String format) {
        Player loaded = null;

        try {
            InputStream stream = getClass().getResourceAsStream(name);
            loaded = Manager.createPlayer(stream, "audio/midi");
            loaded.realize();
        } catch (MediaException e) {
            // Realize failed after the player was made, so it is closed before null is returned.
            if (loaded != null) {
                loaded.close();
            }
            loaded = null;
        } catch (IOException e) {
        }

        return loaded;
    }

    private void startPlayback(boolean loop) {
        // Nothing is played while the first setting is off
        if (MainCanvas.soundSettings[0] == 0) {
            return;
        }

        if (player == null) return;

        try {
            // The loop count can only be set while the player is stopped
            if (loop && firstPlay) {
                // A count of -1 repeats playback without end.
                player.setLoopCount(-1);
                firstPlay = false;
            } else if (!loop && !firstPlay) {
                player.setLoopCount(1);
                firstPlay = true;
            }

            player.start();
        } catch (MediaException e) {
        }

    }

    public void run() {
        this.startPlayback(this.loop);
    }

    /**
     * This object is handed to a new Thread as its Runnable, so starting the player does not block
     * the caller.
     */
    public void play(boolean loop) {
        this.loop = loop;
        (this.thread = new Thread(this)).start();
    }

    public void stopPlayback() {
        if (player == null) return;

        try {
            this.player.stop();
            // Rewinding to zero makes the next start begin from the top.
            this.player.setMediaTime(0L);
        } catch (MediaException e) {
        }
    }

    public void applyVolume() {
        if (player == null) return;

        VolumeControl volume = (VolumeControl) this.player.getControl("VolumeControl");
        // Sets level 60 on the 0 to 100 volume scale.
        volume.setLevel(60);
    }

    public void release() {
        if (player == null) return;

        this.player.deallocate();
        this.player.close();
    }
}
