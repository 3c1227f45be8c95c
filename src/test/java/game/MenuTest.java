/*
 * Walks the menus of one started game: records and charts, the sound question, the about box, the
 * Practice page stack and the key code that opens levels. Each test starts on the main menu, and
 * backToMainMenu returns there afterwards. Tests that change statics such as the sound flag, the
 * list font or the unlocked levels put them back in finally blocks.
 */
package game;

import static game.Emulator.LEFT_SOFT;
import static game.Emulator.RIGHT_SOFT;
import static game.Emulator.await;
import static game.Emulator.press;
import static game.Emulator.select;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menus of a started game; each test begins and ends on the main menu. */
public class MenuTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Emulator.startToMenu();
    }

    @After
    public void backToMainMenu() throws Exception {
        // Waits for any menu without a message box, then goes back with the right soft key until
        // page 0 shows.
        await("a menu", () -> GameScreen.state == 1 && screen.overlay == null);
        while (GameScreen.menuId != 0) {
            press(RIGHT_SOFT);
        }
    }

    @Test
    public void historyChartStepsThroughItsSeriesAndGoesBack() throws Exception {
        // A full ring whose oldest entry is not at the start of history.
        GameScreen.historyHead = 0;
        // Head 0 with a count of 30 means the ring is full, so the oldest entry is not at index 0.
        GameScreen.historyCount = 30;
        select(1);
        await("records", () -> GameScreen.menuId == 13);
        select(0);
        await("the chart", () -> GameScreen.state == 6 && GameScreen.mode == 6);
        // '6' steps the chart from mode 6 to 7, then wraps to 2, and '4' steps back to 7.
        press('6');
        assertEquals(7, GameScreen.mode);
        press('6');
        assertEquals(2, GameScreen.mode);
        press('4');
        assertEquals(7, GameScreen.mode);
        press(RIGHT_SOFT);
        await("records again", () -> GameScreen.state == 1 && GameScreen.menuId == 13);
    }

    @Test
    public void ranksTableScrollsOnlyWhileItDoesNotFit() throws Exception {
        select(1);
        select(1);
        await("the ranks", () -> GameScreen.state == 5 && GameScreen.mode == 3);
        // The ranks table fits, so holding '8' for 200 ms leaves the offset at -100.
        assertEquals(-100, GameScreen.animOffset);
        screen.keyPressed('8');
        Thread.sleep(200);
        screen.keyReleased('8');
        assertEquals(-100, GameScreen.animOffset);
        press(RIGHT_SOFT);
        await("records", () -> GameScreen.state == 1);
        BitmapFont listFont = GameScreen.listFont;
        // A replacement list font makes the best-scores table too tall, so cells[1] holds a
        // positive scroll range.
        GameScreen.listFont = BitmapFont.create("6 20 2 ffffff".getBytes());
        try {
            select(2);
            await("the best scores", () -> GameScreen.state == 5 && GameScreen.mode == 4);
            int range = GameScreen.cells[1];
            assertTrue(range > 0);
            screen.keyPressed('8');
            // Holding '8' scrolls down to -range, and holding '2' returns to 0.
            await("the end of the table", () -> GameScreen.animOffset == -range);
            screen.keyReleased('8');
            screen.keyPressed('2');
            await("the top of the table", () -> GameScreen.animOffset == 0);
            screen.keyReleased('2');
            press(RIGHT_SOFT);
        } finally {
            GameScreen.listFont = listFont;
        }
    }

    @Test
    public void soundItemAsksAndTurnsTheMusicOnAndOff() throws Exception {
        select(2);
        await("the sound question", () -> screen.overlay != null);
        assertEquals(GameScreen.labels[4], screen.overlay.title);
        assertEquals(GameScreen.labels[58], Emulator.body());
        press(LEFT_SOFT);
        // Yes starts the menu music in track slot 0, and no stops all music, so current() returns
        // -1.
        await("the menu music", () -> SoundPlayer.current() == GameScreen.trackSlots[0]);
        assertTrue(Mid.soundOn);
        select(2);
        await("the sound question", () -> screen.overlay != null);
        press(RIGHT_SOFT);
        await("silence", () -> SoundPlayer.current() == -1);
        assertFalse(Mid.soundOn);
    }

    @Test
    public void hidingTheScreenOrALongGapPausesTheMusic() throws Exception {
        // Sound is forced on for this test and turned off again in finally, so later tests stay
        // silent.
        Mid.soundOn = true;
        try {
            await("the menu music", () -> SoundPlayer.current() != -1);
            // Hiding the screen stops the music at once.
            screen.hideNotify();
            assertEquals(-1, SoundPlayer.current());
            // Resetting trackTime to 0 lets the music start again.
            GameScreen.trackTime = 0;
            await("the music again", () -> SoundPlayer.current() != -1);
            // Moving animTime back 3000 makes the gap since the last frame look long, and the
            // music pauses.
            GameScreen.animTime -= 3000;
            await("the pause after a long gap", () -> SoundPlayer.current() == -1);
        } finally {
            Mid.soundOn = false;
        }
    }

    @Test
    public void aboutShowsTheVersionAndBlocksTheLoopUntilAnswered() throws Exception {
        select(3);
        await("the about box", () -> screen.overlay != null);
        assertEquals(GameScreen.labels[15], screen.overlay.title);
        String about = GameScreen.labels[88] + "V." + Mid.version + GameScreen.labels[25];
        // Emulator.body is compared after the expected text has its line breaks and repeated
        // spaces folded into single spaces.
        assertEquals(about.replace('\n', ' ').replaceAll(" +", " ").trim(), Emulator.body());
        long time = GameScreen.currentTime;
        Thread.sleep(300);
        // The loop's clock stays still while the box is open.
        assertEquals(time, GameScreen.currentTime);
        press(LEFT_SOFT);
        // The left soft key leaves the box open; only the right soft key closes it.
        assertNotNull("OK is not a key of this box", screen.overlay);
        press(RIGHT_SOFT);
        await("the loop going on", () -> GameScreen.currentTime > time);
    }

    @Test
    public void practiceShowsLockedGamesAndLevelsAndWalksBackThePageStack() throws Exception {
        select(0);
        select(1);
        await("practice", () -> GameScreen.menuId == 7);
        select(2);
        await("the calculation games", () -> GameScreen.menuId == 10);
        select(1);
        await("the game locked message", () -> screen.overlay != null);
        assertEquals(GameScreen.labels[46], Emulator.body());
        press(RIGHT_SOFT);
        await("the games again", () -> screen.overlay == null);
        // A locked game sets no current game.
        assertEquals(-1, GameScreen.currentGame);
        select(0);
        await("the levels", () -> GameScreen.menuId == 12);
        // Game 0 of category 2 is game 4.
        assertEquals(4, GameScreen.currentGame);
        select(2);
        await("the level locked message", () -> screen.overlay != null);
        assertEquals(GameScreen.labels[45], Emulator.body());
        press(RIGHT_SOFT);
        await("the levels again", () -> screen.overlay == null);
        // The stack holds the four pages below the level page, so stackTop is 3.
        assertEquals(3, screen.stackTop);
        assertArrayEquals(new byte[] {0, 1, 7, 10}, screen.pageStack);
        press(RIGHT_SOFT);
        assertEquals(10, GameScreen.menuId);
        assertEquals(-1, GameScreen.currentGame);
        // Going back restores the cursor each page had: 0 on page 10, 2 on page 7 and 1 on page 1.
        assertEquals(0, screen.cursor);
        press(RIGHT_SOFT);
        assertEquals(7, GameScreen.menuId);
        assertEquals(2, screen.cursor);
        press(RIGHT_SOFT);
        assertEquals(1, GameScreen.menuId);
        assertEquals(1, screen.cursor);
        press(RIGHT_SOFT);
        assertEquals(0, GameScreen.menuId);
        // Back on the main menu, the stack is empty at -1.
        assertEquals(-1, screen.stackTop);
    }

    @Test
    public void anOpenLevelStartsWithItsInstructions() throws Exception {
        select(0);
        select(1);
        select(0);
        select(0);
        select(0);
        await("the instructions", () -> GameScreen.state == 2 && screen.overlay != null);
        assertEquals(GameScreen.labels[63], screen.overlay.title);
        assertEquals(0, GameScreen.currentGame);
        assertEquals(0, GameScreen.difficulty);
        press(LEFT_SOFT);
        await("the round", () -> GameScreen.state == 2 && GameScreen.mode == 9);
        press(RIGHT_SOFT);
        await("the pause menu", () -> GameScreen.state == 1 && GameScreen.menuId == 14);
        select(3);
        await("the main menu", () -> GameScreen.state == 1 && GameScreen.mode == 0 && GameScreen.menuId == 0);
    }

    @Test
    public void keyCodeTogglesTheMarkAndThenOpensEveryGame() throws Exception {
        // The unlocked levels are copied first and put back in finally, so other tests see them
        // unchanged.
        boolean[] unlocked = (boolean[]) GameScreen.unlocked.clone();
        try {
            for (char c : "97103".toCharArray()) {
                press(c);
            }
            // The key code turns the mark on. With it, '6' opens level 0 of every game (every
            // third slot) and keeps the rest as they were, and '4' opens all 24.
            assertTrue(screen.cheatActive);
            press('6');
            for (int i = 0; i < 24; i++) {
                assertEquals("game level " + i, i % 3 == 0 || unlocked[i], GameScreen.unlocked[i]);
            }
            press('4');
            for (int i = 0; i < 24; i++) {
                assertTrue(GameScreen.unlocked[i]);
            }
            for (char c : "971093".toCharArray()) {
                press(c);
            }
            // A wrong sequence leaves the mark as it was, while the right one entered again turns
            // it off.
            assertTrue("a wrong key does not toggle the mark", screen.cheatActive);
            for (char c : "97103".toCharArray()) {
                press(c);
            }
            assertFalse(screen.cheatActive);
            press('4');
            // With the mark off, '4' leaves the levels as they are.
            assertTrue(GameScreen.unlocked[1]);
        } finally {
            System.arraycopy(unlocked, 0, GameScreen.unlocked, 0, 24);
        }
    }
}
