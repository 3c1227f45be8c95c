/*
 * Plays the daily test end to end in the emulated game. A first test that counts runs four
 * categories, stores their scores in the history and opens unlocked[3]. A second test on the same
 * day and a quit leave the history unchanged. The helpers share the static screen and wait on
 * GameScreen fields before each key press, so they must be called in the order the game shows its
 * screens.
 */
package game;

import static game.Emulator.FIRE;
import static game.Emulator.LEFT_SOFT;
import static game.Emulator.RIGHT_SOFT;
import static game.Emulator.await;
import static game.Emulator.press;
import static game.Emulator.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DailyTest {
    static GameScreen screen;

    /** Answers the messages (dialogs without a title) until the condition holds. */
    static void closeMessagesUntil(String what, Emulator.Condition c) throws InterruptedException {
        // Answers only dialogs without a title, then checks again, since answering one message may
        // bring up the next message before the condition holds.
        while (!c.holds()) {
            await(what, () -> c.holds() || (screen.overlay != null && screen.overlay.title == null));
            if (!c.holds()) {
                press(FIRE);
            }
        }
    }

    static void startTest() throws InterruptedException {
        select(0);
        select(0);
        await("the question", () -> screen.overlay != null);
        // The question has title label 17 and body label 62, and the left soft key answers yes.
        assertEquals(GameScreen.labels[17], screen.overlay.title);
        assertEquals(GameScreen.labels[62], Emulator.body());
        press(LEFT_SOFT);
    }

    /** Plays the category's round to its results with the given right answers. */
    static int playCategory(int category, int rightAnswers) throws InterruptedException {
        await("the instructions", () -> screen.overlay != null && GameScreen.state == 2);
        // Category c plays game 2c, so category 1 plays game 2.
        assertEquals("the second game is still closed", 2 * category, GameScreen.currentGame);
        assertEquals(0, GameScreen.difficulty);
        press(LEFT_SOFT);
        await("the round", () -> GameScreen.mode == 9);
        // Rather than playing the round, sets the answer count and uses up the time so that the
        // round ends at once. For example, category 1 with 21 right answers scores 21 × 20 = 420.
        GameScreen.rightAnswers = rightAnswers;
        GameScreen.elapsed = GameScreen.timeLimit;
        await("the results", () -> GameScreen.state == 4 && GameScreen.mode == 2);
        return GameScreen.score;
    }

    static void quitRound() throws InterruptedException {
        await("the round", () -> GameScreen.state == 2 && GameScreen.mode == 9);
        press(RIGHT_SOFT);
        await("the pause menu of the test", () -> GameScreen.menuId == 15);
        select(2);
    }

    @Test
    public void aFirstTestRunsFourCategoriesThenARepeatAndAQuitDoNotCount() throws Exception {
        screen = Emulator.startToMenu();
        startTest();
        await("the first test message", () -> screen.overlay != null && screen.overlay.title == null);
        assertEquals(GameScreen.labels[47], Emulator.body());
        press(FIRE);
        await("a test that counts", () -> GameScreen.dailyTestState == 2);
        // Starting a test that counts records the current year as saveYear.
        assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR), GameScreen.saveYear);
        short[] scores = new short[4];
        for (int category = 0; category < 4; category++) {
            scores[category] = (short) playCategory(category, 20 + category);
            assertEquals(GameScreen.score, Math.max(0, (20 + category) * 20));
            press(FIRE);
            if (category < 3) {
                closeMessagesUntil("the next category", () -> GameScreen.state == 3 || GameScreen.state == 2);
            }
        }
        closeMessagesUntil("the daily results", () -> GameScreen.state == 9 && GameScreen.mode == 1);
        org.junit.Assert.assertArrayEquals(scores, GameScreen.dailyScores);
        // The history holds four scores per entry, so with head 1 and count 2 the new scores sit
        // at indices 4 to 7.
        assertEquals(1, GameScreen.historyHead);
        assertEquals(2, GameScreen.historyCount);
        for (int i = 0; i < 4; i++) {
            assertEquals(scores[i], GameScreen.history[4 + i]);
        }
        // Key '5' moves from the daily results to the history chart, and a second '5' moves on to
        // the new-game message.
        press('5');
        await("the history chart", () -> GameScreen.state == 6 && GameScreen.mode == 6);
        assertFalse(GameScreen.unlocked[3]);
        press('5');
        await("the new game message", () -> screen.overlay != null);
        assertEquals(GameScreen.labels[59] + GameScreen.labels[64], Emulator.body());
        press(FIRE);
        await("the main menu", () -> GameScreen.state == 1 && GameScreen.menuId == 0);
        assertTrue(GameScreen.unlocked[3]);

        startTest();
        // On the same day the test is a repeat (state 1), and its scores start from 0.
        await("a repeat", () -> GameScreen.state == 2 && screen.overlay != null);
        assertEquals(1, GameScreen.dailyTestState);
        assertEquals(0, GameScreen.dailyScores[0]);
        press(LEFT_SOFT);
        quitRound();
        await("the main menu", () -> GameScreen.state == 1 && GameScreen.menuId == 0);

        // Setting saveYear back a year makes the saved test look old, so the next test counts
        // again (state 2).
        GameScreen.saveYear--;
        startTest();
        await("a test that counts", () -> GameScreen.state == 2 && screen.overlay != null);
        assertEquals(2, GameScreen.dailyTestState);
        press(LEFT_SOFT);
        quitRound();
        await("the quit question", () -> screen.overlay != null);
        assertEquals(GameScreen.labels[78], Emulator.body());
        // Answering no to the quit question goes back to the pause menu without quitting.
        press(RIGHT_SOFT);
        await("the pause menu", () -> screen.overlay == null);
        assertEquals(15, GameScreen.menuId);
        select(2);
        await("the quit question", () -> screen.overlay != null);
        press(LEFT_SOFT);
        await("the main menu", () -> GameScreen.state == 1 && GameScreen.mode == 0 && GameScreen.menuId == 0);
        // Quitting a test that counts turns it into a repeat and adds nothing, so historyCount
        // stays 2.
        assertEquals("quitting makes it a repeat", 1, GameScreen.dailyTestState);
        assertEquals(2, GameScreen.historyCount);
    }
}
