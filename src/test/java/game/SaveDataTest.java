/*
 * Tests the save record round trip. After the emulator reaches the menu, a first load must yield
 * defaults. Values set in GameScreen's static arrays and fields are then written, partly cleared,
 * and read back unchanged. The daily test state is checked against whether the stored date is
 * today.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveDataTest {

    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the whole class; the test relies on the emulated state it leaves.
        Emulator.startToMenu();
    }

    @Test
    public void aFirstStartWritesTheDefaultsAndWhatIsWrittenIsReadBack() throws Exception {
        assertNotNull(Mid.openRecord(GameScreen.saveName));
        Emulator.call("loadSaveData");
        for (int i = 0; i < 24; i++) {
            // Defaults unlock every sixth level: 0, 6, 12 and 18.
            assertEquals("game level " + i, i % 6 == 0, GameScreen.unlocked[i]);
        }
        assertEquals(0, GameScreen.historyHead);
        assertEquals(1, GameScreen.historyCount);
        assertEquals(0, GameScreen.saveYear);
        assertEquals(0, GameScreen.dailyTestState);

        for (int i = 0; i < 24; i++) {
            // Every fifth level differs from the default pattern, so a reload that fell back to
            // defaults would fail the array check.
            GameScreen.unlocked[i] = i % 5 == 0;
            GameScreen.rankCounts[i] = (short) (i * 3);
        }
        for (int i = 0; i < 8; i++) {
            GameScreen.bestScores[i] = (short) (1000 + i);
        }
        for (int i = 0; i < 120; i++) {
            GameScreen.history[i] = (short) (i - 60);
        }
        // Storing today's date makes the reload below see a same-day save.
        Calendar today = Calendar.getInstance();
        GameScreen.saveDay = (short) today.get(Calendar.DAY_OF_MONTH);
        GameScreen.saveMonth = (short) today.get(Calendar.MONTH);
        GameScreen.saveYear = (short) today.get(Calendar.YEAR);
        GameScreen.historyHead = 7;
        GameScreen.historyCount = 9;
        Emulator.call("writeSaveData");
        boolean[] unlocked = GameScreen.unlocked.clone();
        short[] ranks = GameScreen.rankCounts.clone();
        short[] best = GameScreen.bestScores.clone();
        short[] history = GameScreen.history.clone();
        // Zeroing these means the later checks for 7 and 9 can only pass if the values came from
        // the record.
        GameScreen.historyHead = 0;
        GameScreen.historyCount = 0;
        Emulator.call("loadSaveData");
        org.junit.Assert.assertArrayEquals(unlocked, GameScreen.unlocked);
        org.junit.Assert.assertArrayEquals(ranks, GameScreen.rankCounts);
        org.junit.Assert.assertArrayEquals(best, GameScreen.bestScores);
        org.junit.Assert.assertArrayEquals(history, GameScreen.history);
        assertEquals(7, GameScreen.historyHead);
        assertEquals(9, GameScreen.historyCount);
        assertEquals("today's date: a repeat", 1, GameScreen.dailyTestState);
        // One year back makes the stored date differ from today, so the reload must reset the
        // daily state.
        GameScreen.saveYear--;
        Emulator.call("writeSaveData");
        Emulator.call("loadSaveData");
        assertEquals("another date: no test yet today", 0, GameScreen.dailyTestState);
    }
}
