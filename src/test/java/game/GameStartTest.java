/*
 * Plays the start-up path by key presses: the first message, the sound question, the splash screen
 * and then the main menu. It checks a page change there and back, and each step waits on the
 * shared static state of GameScreen.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameStartTest {

    @Test
    public void startsThroughIntroDialogsAndSplashToTheMainMenu() throws Exception {
        final GameScreen screen = Emulator.start();
        Emulator.await("the first message", () -> screen.overlay != null);
        assertEquals(GameScreen.labels[107], screen.overlay.title);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.await("the sound question", () -> screen.overlay != null && GameScreen.labels[4].equals(screen.overlay.title));
        // The right soft key answers no to the sound question, so sound stays off, as the check
        // after the splash confirms.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.await("the splash screen", () -> GameScreen.state == 7 && GameScreen.mode == 1);
        assertTrue(!Mid.soundOn);
        Emulator.press('5');
        Emulator.await("the main menu", () -> GameScreen.state == 1);
        assertEquals(0, GameScreen.menuId);
        // Two DOWN presses from the first item move the cursor from 0 to 2; two UP presses bring
        // it back to 0 before FIRE.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertEquals(2, screen.cursor);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        // FIRE on item 0 opens page 1, and the right soft key goes back to page 0.
        Emulator.await("the play page", () -> GameScreen.menuId == 1);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.await("the main menu again", () -> GameScreen.menuId == 0);
    }
}
