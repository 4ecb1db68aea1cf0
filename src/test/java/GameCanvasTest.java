/*
 * Runs the real MIDlet through Game and checks the progress record in store "op" and which level
 * states a win changes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The progress record and what completing a level unlocks. */
public class GameCanvasTest {
    @Test
    public void theProgressRecordHoldsTheSettingsAndAShortOneKeepsWhatWasRead() throws Exception {
        GameCanvas canvas = Game.home();
        GameCanvas.languageIndex = 0;
        GMIDlet.flags = 0x41;
        canvas.savedMode = 5;
        GameCanvas.levelStates = new byte[] {2, 1, 0, 1, 2};
        // saveProgress writes record 1 as the language index, the flags, the saved mode, then one
        // byte per level state.
        canvas.saveProgress();
        RecordStore store = RecordStore.openRecordStore("op", false);
        assertArrayEquals(new byte[] {0, 0x41, 5, 2, 1, 0, 1, 2}, store.getRecord(1));
        // A two-byte record: after the restart only language and flags come from it, while the
        // mode and level states keep the values the start sets.
        store.setRecord(1, new byte[] {1, 0x42}, 0, 2);
        store.closeRecordStore();

        canvas = Game.restart();
        assertEquals(1, GameCanvas.languageIndex);
        assertEquals(0x42, GMIDlet.flags);
        assertEquals(-1, canvas.savedMode);
        assertArrayEquals("the start's defaults", new byte[] {1, 1, 1, 0, 1}, GameCanvas.levelStates);
    }

    @Test
    public void onlyAFirstWinUnlocksAndOnlyInsideItsGroup() throws Exception {
        Game.home();
        GameCanvas.levelStates = new byte[] {2, 1, 1, 0, 1};
        GameScreen game = Game.startLevel(0);
        Game.closeDialog();
        // The code #56* ends the level as a win; level 0 already held 2, so no state changes.
        Game.code("#56*");
        Game.waitFor(() -> GameCanvas.currentLevel == 1 && GameCanvas.game != game, 5000);
        assertArrayEquals("won before: nothing opens", new byte[] {2, 1, 1, 0, 1}, GameCanvas.levelStates);

        GameCanvas canvas = Game.home();
        GameCanvas.levelStates = new byte[] {2, 2, 2, 1, 0};
        // Winning level 3 takes it from 1 to 2, while level 4, in the other group, stays 0.
        Game.startLevel(3);
        Game.code("#56*");
        Game.waitFor(() -> GameCanvas.state == 3 && GameCanvas.game == null, 5000);
        assertArrayEquals("the other group stays locked", new byte[] {2, 2, 2, 2, 0}, GameCanvas.levelStates);
        assertSame("after a group's last level, the main menu", canvas.mainMenu, canvas.currentScreen);
    }
}
