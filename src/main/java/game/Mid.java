package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the GameScreen, shows it and runs its loop on a thread; when the loop
 * stops, the MIDlet ends. The flags come from the app properties showLogo, hasCustomLogo and
 * skipIntro ("true" to set), the version from MIDlet-Version.
 */
public final class Mid extends MIDlet implements Runnable {
    public static boolean hasCustomLogo;
    public static boolean showLogo;
    public static boolean skipIntro;
    public static boolean soundOn;
    public static boolean active;
    public static String version;
    private GameScreen screen;

    protected void startApp() {
        // A restart after pauseApp keeps the existing screen and does not start a second loop
        // thread.
        if (screen != null) {
            return;
        }
        hasCustomLogo = "true".equals(property("hasCustomLogo"));
        showLogo = "true".equals(property("showLogo"));
        skipIntro = "true".equals(property("skipIntro"));
        version = property("MIDlet-Version");
        screen = new GameScreen();
        Display.getDisplay(this).setCurrent(screen);
        // Set before the thread starts, because DialogBox.show only waits while active is true.
        active = true;
        new Thread(this).start();
    }

    /**
     * An app property; where the host gives none (MicroEmulator started with the class name), the
     * value comes from the manifest of the jar the MIDlet was loaded from.
     */
    private String property(String name) {
        String value = getAppProperty(name);
        if (value == null) {
            try {
                // loadBytes throws a RuntimeException when the manifest is absent; the catch below
                // handles it.
                String[] lines = GameScreen.splitString(new String(ResourceLoader.getInstance().loadBytes("META-INF/MANIFEST.MF")), '\n');
                for (int i = 0; i < lines.length; i++) {
                    // Matches "name: value" lines; a later match replaces an earlier one, and trim
                    // drops a trailing '\r'.
                    if (lines[i] != null && lines[i].startsWith(name + ": ")) {
                        value = lines[i].substring(name.length() + 2).trim();
                    }
                }
            } catch (RuntimeException noManifest) {
                // No manifest: the property stays unset.
            }
        }
        return value;
    }

    public void run() {
        screen.run();
        // Clearing active lets any dialog still waiting return before the MIDlet ends.
        active = false;
        notifyDestroyed();
    }

    protected void pauseApp() {
        pause();
    }

    protected void destroyApp(boolean unconditional) {
        active = false;
        // Only stops the loop through its flags; run then calls notifyDestroyed once the loop
        // returns.
        GameScreen.running = false;
    }

    /** Reads the named record, or returns null when there is none yet. */
    public static DataInputStream openRecord(String name) {
        byte[] data = RecordStore.read(name);
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    public static void writeRecord(String name, ByteArrayOutputStream data) {
        // use only sets the name; the store is opened under that name on its first use.
        RecordStore.use(name);
        RecordStore.store(data.toByteArray());
    }

    /** The game was hidden: the music stops until the game plays a track again. */
    public static void pause() {
        // With nothing playing, there is no player, so stop does nothing.
        SoundPlayer.stop(SoundPlayer.current());
    }

    /** The loop was held up for a long time (a call, a hidden screen): pause as on a hide. */
    public static void handleLongPause() {
        pause();
    }
}
