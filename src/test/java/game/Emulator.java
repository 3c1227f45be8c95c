package game;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Starts the real MIDlet in MicroEmulator without a window and drives it with keys. */
final class Emulator {
    /**
     * These are the MIDP key codes that KeyMap maps to the soft keys, fire, up and down.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2;
    static GameScreen screen;

    /** Starts game.Mid on a fresh, in-memory record store and waits for its screen. */
    static GameScreen start() throws Exception {
        EmulatorContext context = new EmulatorContext() {
            // A display component without a window lets the tests run headless.
            final DisplayComponent display = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return display;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            // Resources come through the MIDlet's own class, so from the classpath the game was
            // loaded from.
            public java.io.InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        Common common = new Common(context);
        // The system class loader lets the tests read the same GameScreen statics as the game. The
        // memory store starts empty each run. Starting by class name gives no app properties, so
        // Mid falls back to the manifest.
        common.initParams(new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory", "game.Mid")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Waits up to 500 × 10 ms = 5 s; after that, whatever is current is taken as it is.
        for (int i = 0; i < 500 && !(Display.getDisplay(midlet).getCurrent() instanceof GameScreen); i++) {
            Thread.sleep(10);
        }
        screen = (GameScreen) Display.getDisplay(midlet).getCurrent();
        return screen;
    }

    /** Starts the game and answers the first message and the sound question (no) to reach the main menu. */
    static GameScreen startToMenu() throws Exception {
        start();
        await("the first message", () -> screen.overlay != null);
        press(LEFT_SOFT);
        // The sound question is recognised by its title, labels[4].
        await("the sound question", () -> screen.overlay != null && GameScreen.labels[4].equals(screen.overlay.title));
        // The right soft key answers no to sound.
        press(RIGHT_SOFT);
        await("the splash screen", () -> GameScreen.state == 7 && GameScreen.mode == 1);
        press('5');
        await("the main menu", () -> GameScreen.state == 1 && GameScreen.mode == 0);
        return screen;
    }

    /** Calls a method of GameScreen that the program calls from inside the class. */
    static Object call(String name, Object... args) throws Exception {
        // Takes the first declared method with a matching name and argument count; reflection
        // returns methods in no fixed order.
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : screen, args);
                } catch (InvocationTargetException e) {
                    // Unwraps the cause, so a test sees the game's own exception.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The body of the dialog shown, its lines joined. */
    static String body() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < screen.overlay.body.size(); i++) {
            // Lines are joined with single spaces. This matches a label as written only where wrap
            // cut at spaces.
            b.append(screen.overlay.body.elementAt(i)).append(' ');
        }
        return b.toString().trim();
    }

    /** Moves the menu highlight to row and selects it. */
    static void select(int row) throws InterruptedException {
        // Makes at most 8 moves, then fails unless a menu is showing with the row highlighted.
        for (int i = 0; i < 8 && screen.cursor != row; i++) {
            press(screen.cursor > row ? UP : DOWN);
        }
        if (GameScreen.state != 1 || screen.cursor != row) {
            throw new AssertionError("no menu row " + row);
        }
        press(FIRE);
    }

    /** Presses and releases the key, then waits for the two ticks that take them (a dialog takes them at once). */
    static void press(int keyCode) throws InterruptedException {
        // After 100 ms, waits up to 50 × 20 ms = 1 s more, until tickTime has moved on by 80 or a
        // dialog is showing.
        int ticks = GameScreen.tickTime;
        screen.keyPressed(keyCode);
        // Both events are queued at once, and KeyMap keeps them in order.
        screen.keyReleased(keyCode);
        Thread.sleep(100);
        for (int i = 0; i < 50 && GameScreen.tickTime - ticks < 80 && screen.overlay == null; i++) {
            Thread.sleep(20);
        }
    }

    interface Condition {
        boolean holds();
    }

    /** Waits up to twenty seconds for the condition; fails the test when it never holds. */
    static void await(String what, Condition c) throws InterruptedException {
        // 2000 × 10 ms = 20 s.
        for (int i = 0; i < 2000; i++) {
            if (c.holds()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}
