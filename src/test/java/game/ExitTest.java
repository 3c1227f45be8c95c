/*
 * Checks that leaving from the main menu shuts the game down after saving. A best score is written
 * to the save data and menu item 4 is selected. The test waits for a new current MIDlet, then
 * checks that the active and running flags are cleared and the record store's private field is
 * null. Loading the save data again still returns the stored score.
 */
package game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitSavesStopsTheLoopClosesTheStoreAndEndsTheMidlet() throws Exception {
        Emulator.startToMenu();
        final Mid mid = (Mid) org.microemu.MIDletBridge.getCurrentMIDlet();
        GameScreen.bestScores[5] = 77;
        Emulator.call("writeSaveData");
        Emulator.select(4);
        Emulator.await("the end of the MIDlet", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != mid);
        assertFalse(Mid.active);
        assertFalse(GameScreen.running);
        Field store = RecordStore.class.getDeclaredField("store");
        store.setAccessible(true);
        assertNull("the record store is closed", store.get(RecordStore.getInstance()));
        // The score is cleared in memory before loading, so 77 can only come back from the saved
        // data.
        GameScreen.bestScores[5] = 0;
        Emulator.call("loadSaveData");
        org.junit.Assert.assertEquals(77, GameScreen.bestScores[5]);
    }
}
