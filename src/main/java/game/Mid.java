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
        if (screen != null) {
            return;
        }
        hasCustomLogo = "true".equals(getAppProperty("hasCustomLogo"));
        showLogo = "true".equals(getAppProperty("showLogo"));
        skipIntro = "true".equals(getAppProperty("skipIntro"));
        version = getAppProperty("MIDlet-Version");
        screen = new GameScreen();
        Display.getDisplay(this).setCurrent(screen);
        active = true;
        new Thread(this).start();
    }

    public void run() {
        screen.run();
        active = false;
        notifyDestroyed();
    }

    protected void pauseApp() {
        pause();
    }

    protected void destroyApp(boolean unconditional) {
        active = false;
        GameScreen.ready = false;
    }

    /** Reads the named record, or returns null when there is none yet. */
    public static DataInputStream openRecord(String name) {
        byte[] data = RecordStore.read(name);
        return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    public static void writeRecord(String name, ByteArrayOutputStream data) {
        RecordStore.use(name);
        RecordStore.store(data.toByteArray());
    }

    /** The game was hidden: the music stops until the game plays a track again. */
    public static void pause() {
        SoundPlayer.stop(SoundPlayer.current());
    }

    /** The loop was held up for a long time (a call, a hidden screen): pause as on a hide. */
    public static void handleLongPause() {
        pause();
    }
}
