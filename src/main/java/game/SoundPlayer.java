package game;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the MIDI tracks through javax.microedition.media, one at a time. A slot is the number
 * load gave a track. Where the host cannot play a track, it stays silent and the game goes on.
 */
public final class SoundPlayer {
    private static SoundPlayer instance;
    private static final Vector tracks = new Vector();
    private static int playing = -1;
    private static Player player;

    public static SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    /** Keeps the named track for play and returns its slot. */
    public static int load(String name) {
        tracks.addElement(ResourceLoader.getInstance().loadBytes(name));
        // Slots follow load order; the same name loaded twice takes two slots.
        return tracks.size() - 1;
    }

    /** Stops the track playing and starts the one in slot from its beginning. */
    public void play(int slot) {
        // stop acts only on the slot playing, so this stops whatever was playing.
        stop(playing);
        try {
            player = Manager.createPlayer(new ByteArrayInputStream((byte[]) tracks.elementAt(slot)), "audio/midi");
            player.start();
        } catch (Throwable silent) {
            // No sound here: the game goes on without it.
        }
        // Set even when the player could not be created. stop then finds no player and leaves
        // playing unchanged.
        playing = slot;
    }

    public static int current() {
        return playing;
    }

    public static void stop(int slot) {
        // Stopping a slot other than the one playing does nothing.
        if (slot != playing || player == null) {
            return;
        }
        try {
            player.close();
        } catch (Throwable silent) {
            // Already gone.
        }
        player = null;
        playing = -1;
    }
}
