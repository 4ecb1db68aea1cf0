/*
 * Plays the game through sixteen numbered jobs. Each job presses keys through the Game helper,
 * then checks the canvas, its menus and the GameScreen statics. JUnit runs the methods in name
 * order, so the two-digit job numbers fix the sequence, and job13, which destroys the MIDlet, runs
 * before job14 starts it again. Many jobs first write shared statics such as
 * GameCanvas.levelStates or the sound flags, so the keys that follow begin from a known state.
 * savedProgress reads the record store back to check what Back in Options and a won level have
 * written.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** One test a job of the game, played through the running MIDlet with the keys a player presses. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * The key codes are copied from Game so that each job body reads as the keys a player presses.
     */
    static final int UP = Game.UP, DOWN = Game.DOWN, LEFT = Game.LEFT, RIGHT = Game.RIGHT, FIRE = Game.FIRE,
            SOFT_LEFT = Game.SOFT_LEFT, SOFT_RIGHT = Game.SOFT_RIGHT;

    static String label(MenuItem item) {
        // A String value is shown as it is. Any other item shows the GameCanvas.texts line picked
        // by its first index, so these labels follow the current language.
        return item.value instanceof String ? (String) item.value : GameCanvas.texts[item.indices[0]];
    }

    /**
     * Each label is followed by '|', so every expected string ends with a bar and an empty menu
     * gives "".
     */
    static String labels(Menu menu) {
        StringBuilder all = new StringBuilder();
        for (Object item : menu.items) {
            all.append(label((MenuItem) item)).append('|');
        }
        return all.toString();
    }

    /** Whether the open dialog starts with one of the texts. */
    static boolean shows(GameScreen game, String... texts) {
        for (String text : texts) {
            // The test runs from candidate to dialog: the dialog's first line must be a prefix of
            // one of the full texts, because only that line is compared.
            if (text.startsWith(game.messageLines[0])) {
                return true;
            }
        }
        return false;
    }

    static byte[] savedProgress() throws Exception {
        // With false, the store is not created, so this needs a save to have happened first.
        // Record 1 holds the progress: byte 1 equals GMIDlet.flags (job05) and bytes 3 to 7 hold
        // the five level states (job07).
        RecordStore store = RecordStore.openRecordStore("op", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    @Test
    public void job01StartShowsTheMainMenuAfterLoading() throws Exception {
        GameCanvas canvas = Game.start();
        assertSame(canvas.mainMenu, canvas.currentScreen);
        assertEquals(2, canvas.screenState);
        assertEquals("the loading bar ends on its last step", 19, GameCanvas.titleSprite.variant);
        assertNull("the splash logo is released", Game.get(canvas, "logoImage"));
        Game.waitFor(() -> GMIDlet.currentSound == 0, 5000);
    }

    @Test
    public void job02MainMenuMovesWrapsAndOpens() throws Exception {
        GameCanvas canvas = Game.home();
        Menu menu = canvas.mainMenu;
        assertEquals("Play|Options|Help|About|Exit|", labels(menu));
        assertEquals("Select", Game.get(menu, "leftLabel"));
        // The menu has five items, so UP from Play at index 0 wraps to Exit at index 4.
        Game.menu(UP);
        assertEquals(4, menu.selectedIndex);
        // Two DOWNs go from 4 to 0 and then to 1; UP then returns to Play, and FIRE opens the
        // level select.
        Game.menu(DOWN, DOWN);
        assertEquals(1, menu.selectedIndex);
        Game.menu(UP, FIRE);
        assertSame(canvas.levelSelectMenu, canvas.currentScreen);
    }

    @Test
    public void job03HelpTurnsItsPagesAndGoesBack() throws Exception {
        GameCanvas canvas = Game.home();
        Game.menu(DOWN, DOWN, FIRE);
        Menu help = canvas.currentScreen;
        Object page1 = help.items;
        assertTrue(help.showRightArrow);
        Game.menu(RIGHT);
        assertNotSame(page1, help.items);
        assertTrue(help.showLeftArrow);
        assertFalse(help.showRightArrow);
        Game.menu(LEFT);
        assertSame(page1, help.items);
        Game.menu(SOFT_RIGHT);
        assertSame(canvas.mainMenu, canvas.currentScreen);
    }

    @Test
    public void job04AboutShowsOnePage() throws Exception {
        GameCanvas canvas = Game.home();
        Game.menu(DOWN, DOWN, DOWN, FIRE);
        assertTrue(labels(canvas.currentScreen).contains("Version 1.0"));
        Game.menu(SOFT_RIGHT);
        assertSame(canvas.mainMenu, canvas.currentScreen);
    }

    @Test
    public void job05OptionsChangeSoundAndSpeedAndBackSaves() throws Exception {
        GameCanvas canvas = Game.home();
        // Sound on and flag 0x60 cleared give the RIGHT presses below a fixed starting point.
        GMIDlet.setSoundFlag(3, 1);
        GMIDlet.setSoundFlag(0x60, 0);
        Game.menu(DOWN, FIRE);
        Game.menu(RIGHT);
        assertEquals("sound off", 0, GMIDlet.getSoundFlag(3));
        Game.waitFor(() -> GMIDlet.currentSound == -1, 5000);
        // DOWN reaches the speed row. Each RIGHT steps moveUnit through 4, 8, 2 and wraps, and
        // LEFT steps back from 2 to 8.
        Game.menu(DOWN, RIGHT);
        assertEquals(4, GameScreen.moveUnit);
        Game.menu(RIGHT);
        assertEquals(8, GameScreen.moveUnit);
        Game.menu(RIGHT);
        assertEquals(2, GameScreen.moveUnit);
        Game.menu(LEFT);
        assertEquals(8, GameScreen.moveUnit);
        Game.menu(SOFT_RIGHT);
        assertSame(canvas.mainMenu, canvas.currentScreen);
        assertEquals(GMIDlet.flags, savedProgress()[1]);
    }

    @Test
    public void job06LevelSelectListsGroupsAndSkipsLockedLevels() throws Exception {
        GameCanvas canvas = Game.home();
        // A 0 at index 3 marks that level as locked.
        GameCanvas.levelStates = new byte[] {1, 1, 1, 0, 1};
        Game.menu(FIRE);
        // The selection is refreshed after levelStates was replaced, so the group list is rebuilt
        // from the new states.
        canvas.levelSelectMenu.refreshSelection();
        assertEquals("Challenge|Lessons|", labels(canvas.levelSelectMenu));
        Game.menu(DOWN, FIRE);
        assertSame(canvas.levelListSecond, canvas.currentScreen);
        assertEquals("Level 1|Level 2|Level 3|Level 4|", labels(canvas.levelListSecond));
        Game.menu(DOWN, DOWN, DOWN, FIRE);
        assertSame("a locked level does nothing", canvas.levelListSecond, canvas.currentScreen);
        assertNull(GameCanvas.game);
        Game.menu(UP, UP, FIRE);
        // State 5 together with a loaded map means the level has finished loading; GameCanvas.game
        // was still null before this point.
        Game.waitFor(() -> GameCanvas.state == 5 && GameScreen.map != null, 15000);
        assertEquals(1, GameCanvas.currentLevel);
        assertEquals(9, GameScreen.mapWidth);
    }

    @Test
    public void job07PlacingTheArrowWinsAndOpensTheNextLevels() throws Exception {
        Game.home();
        GameCanvas.levelStates = new byte[] {1, 1, 1, 0, 1};
        GameScreen game = Game.startLevel(0);
        Game.closeDialog();
        int x = GameScreen.player.posX;
        // Three presses move the player 48 px, which is 16 px for each press.
        Game.play(RIGHT, RIGHT, RIGHT);
        assertEquals(x + 48, GameScreen.player.posX);
        Game.play(FIRE);
        assertEquals("placing", 3, GameScreen.player.sequence);
        // The placing player spends the only down arrow: the count drops from 1 to 0 and cell (5,
        // 1) takes the value 259.
        Game.play(DOWN);
        assertEquals(0, game.downArrows);
        assertEquals(259, Game.cell(5, 1));
        Game.play(FIRE);
        assertEquals("taken back", 1, game.downArrows);
        assertEquals(0, Game.cell(5, 1));
        // The arrow is placed again, and SOFT_LEFT starts the run that wins.
        Game.play(FIRE, DOWN, SOFT_LEFT);
        Game.waitFor(() -> game.dying && game.messageLines != null, 10000);
        assertTrue(game.messageLines[0].startsWith("Well done!"));
        Game.closeDialog();
        Game.waitFor(() -> GameCanvas.currentLevel == 1 && GameCanvas.game != game, 10000);
        // Level 0 goes to 2, and index 3 goes from 0 to 1. The same five bytes must also be stored
        // in the record.
        assertArrayEquals(new byte[] {2, 1, 1, 1, 1}, GameCanvas.levelStates);
        assertArrayEquals(GameCanvas.levelStates, Arrays.copyOfRange(savedProgress(), 3, 8));
    }

    @Test
    public void job08FailedRunShowsATipAndRestoresTheLevel() throws Exception {
        GameScreen game = Game.startLevel(0);
        Game.closeDialog();
        // A run with no arrow placed lets record 0 walk on until it stops at x 120.
        Game.play(SOFT_LEFT);
        Game.waitFor(() -> game.messageLines != null, 10000);
        assertTrue(shows(game, GameCanvas.tips));
        assertEquals(0, GameScreen.records[0].velX);
        assertEquals("stopped at the map edge", 120, GameScreen.records[0].posX);
        Game.closeDialog();
        // Closing the tip reloads the level: record 0 returns to x 24 and the down arrow is given
        // back.
        Game.waitFor(() -> GameScreen.records[0].posX == 24 && !GameScreen.loading, 10000);
        assertEquals(1, game.downArrows);
    }

    @Test
    public void job09LevelRulesKeyGateAndLevelArrows() throws Exception {
        Game.home();
        // Level 1 is unlocked first, because Game.startLevel is asked to start it.
        GameCanvas.levelStates[1] = 1;
        GameScreen game = Game.startLevel(1);
        // The path moves the player down, places an arrow and runs. The checks below read bit 32
        // of each affected cell.
        Game.play(RIGHT, DOWN, DOWN, DOWN, DOWN, FIRE, UP, SOFT_LEFT);
        Game.waitFor(() -> game.dying, 10000);
        assertEquals("key collected", 32, Game.cell(3, 1) & 32);
        assertEquals("gate opened", 32, Game.cell(4, 5) & 32);
        assertEquals("permanent arrow kept", 0, Game.cell(7, 1) & 32);
        assertEquals("one-shot arrow spent", 32, Game.cell(7, 5) & 32);
    }

    @Test
    public void job10DialogPagesAndHoldsPlayUntilClosed() throws Exception {
        GameScreen game = Game.startLevel(0);
        // A dialog longer than four lines is needed, because that is where the paging starts.
        assertTrue(game.messageLines.length > 4);
        // The keys are held back until the dialog panel has grown to at least 200.
        Game.waitFor(() -> GameScreen.panelSize >= 200, 5000);
        // DOWN moves the list's first line by a full page of 4, and UP moves it back to 0.
        Game.play(DOWN);
        assertEquals(4, Game.get(game, "listFirst"));
        Game.play(UP);
        assertEquals(0, Game.get(game, "listFirst"));
        int x = GameScreen.player.posX;
        // Movement is ignored while the dialog is open, so the player stays at x.
        Game.play(RIGHT);
        assertEquals(x, GameScreen.player.posX);
        Game.play(FIRE);
        assertNull(game.messageLines);
        Game.play(RIGHT);
        assertEquals(x + 16, GameScreen.player.posX);
    }

    @Test
    public void job11StartScriptShowsItsMessageThenPansTheCameraDuringTheRun() throws Exception {
        GameScreen game = Game.startLevel(4);
        assertTrue(shows(game, GameCanvas.messages[0]));
        Game.closeDialog();
        // The run key stays down until the script has frozen the input, so no step goes unseen.
        Game.canvas.keyPressed(SOFT_LEFT);
        boolean frozen = false;
        int widest = 0;
        // The loop polls every 5 ms until scripts[1][0] turns 0. It records whether loading ever
        // showed the input frozen, and the widest cameraCenterX it saw. The assertion fails once
        // 10 s have passed.
        for (long end = System.currentTimeMillis() + 10000; GameScreen.scripts[1][0] != 0; Thread.sleep(5)) {
            frozen |= GameScreen.loading;
            widest = Math.max(widest, (Integer) Game.get(GameScreen.class, "cameraCenterX"));
            assertTrue(System.currentTimeMillis() < end);
        }
        Game.canvas.keyReleased(SOFT_LEFT);
        assertTrue("input frozen", frozen);
        assertFalse("input freed", GameScreen.loading);
        assertEquals("camera panned to the right edge, by the goal", 136, widest);
        assertTrue(((Sprite[]) Game.get(game, "blockers"))[0].visible);
        assertEquals("camera follows record 0 again", 0, Game.get(game, "cameraTarget"));
    }

    @Test
    public void job12PauseResumeAndQuit() throws Exception {
        GameCanvas canvas = Game.home();
        GameScreen game = Game.startLevel(0);
        Game.closeDialog();
        Game.play(SOFT_RIGHT);
        Game.waitFor(() -> GameCanvas.state == 3 && canvas.currentScreen == canvas.pauseMenu, 5000);
        assertEquals("Continue|Options|Help|Quit|", labels(canvas.pauseMenu));
        Game.menu(FIRE);
        // Continue returns to play (state 5, screenState 1) with the same GameScreen object.
        Game.waitFor(() -> GameCanvas.state == 5 && canvas.screenState == 1, 5000);
        assertSame(game, GameCanvas.game);
        // Hiding and then showing the canvas during play brings up the pause menu.
        canvas.hideNotify();
        canvas.showNotify();
        Game.waitFor(() -> GameCanvas.state == 3 && canvas.currentScreen == canvas.pauseMenu, 5000);
        // Three DOWNs reach Quit, which opens a confirmation screen whose text begins "Quit to".
        Game.menu(DOWN, DOWN, DOWN, FIRE);
        assertTrue(labels(canvas.currentScreen).startsWith("Quit to"));
        Game.menu(SOFT_RIGHT);
        assertSame("No", canvas.pauseMenu, canvas.currentScreen);
        // FIRE on Quit opens the confirmation again, this time to be answered Yes.
        Game.menu(FIRE);
        assertNotSame(canvas.pauseMenu, canvas.currentScreen);
        Game.menu(SOFT_LEFT);
        assertSame("Yes", canvas.mainMenu, canvas.currentScreen);
        assertNull(GameCanvas.game);
    }

    @Test
    public void job13ExitDestroysTheMidlet() throws Exception {
        Game.home();
        Game.menu(UP, FIRE);
        // Exit ends with state -1 and with MIDletBridge no longer holding a GMIDlet.
        Game.waitFor(() -> GameCanvas.state == -1 && !(MIDletBridge.getCurrentMIDlet() instanceof GMIDlet), 5000);
    }

    @Test
    public void job14ASecondStartReadsTheStoredProgress() throws Exception {
        GameCanvas canvas = Game.home();
        GMIDlet.setSoundFlag(3, 1);
        GMIDlet.setSoundFlag(0x60, 0);
        GameCanvas.levelStates = new byte[] {2, 1, 1, 1, 1};
        // DOWN and FIRE open Options, RIGHT turns the sound off, DOWN and RIGHT change the speed,
        // and SOFT_RIGHT goes back and saves.
        Game.menu(DOWN, FIRE, RIGHT, DOWN, RIGHT, SOFT_RIGHT);
        // Back saves, then shows the main menu. The restart below shows the main menu itself, so a
        // back taken but not yet run when it does would never save.
        Game.waitFor(() -> canvas.currentScreen == canvas.mainMenu, 5000);
        Game.restart();
        // After the restart, the values come from the store: sound 0 and flag 0x60 set to 1.
        assertEquals(0, GMIDlet.getSoundFlag(3));
        assertEquals(1, GMIDlet.getSoundFlag(0x60));
        assertArrayEquals(new byte[] {2, 1, 1, 1, 1}, GameCanvas.levelStates);
    }

    @Test
    public void job15Codes() throws Exception {
        GameScreen game = Game.startLevel(0);
        Game.closeDialog();
        // The save makes sure the progress store exists next to an empty store "le".
        Game.canvas.saveProgress();
        RecordStore.openRecordStore("le", true).closeRecordStore();
        // After this code, only "le" is left.
        Game.code("#57*");
        assertEquals(Arrays.asList("le"), Arrays.asList(RecordStore.listRecordStores()));
        Game.canvas.saveProgress();
        // After this code, no record store is left at all.
        Game.code("#58*");
        assertNull(RecordStore.listRecordStores());
        // With languageIndex at 1, each "#59*" toggles the index, to 0 and then back to 1, and
        // loads a new texts array.
        GameCanvas.languageIndex = 1;
        String[] texts = GameCanvas.texts;
        Game.code("#59*");
        assertEquals(0, GameCanvas.languageIndex);
        assertNotSame(texts, GameCanvas.texts);
        Game.code("#59*");
        assertEquals(1, GameCanvas.languageIndex);
        // The next two codes set all five level states to 2 and all four arrow counts to 9.
        Game.code("#865625255*");
        assertArrayEquals(new byte[] {2, 2, 2, 2, 2}, GameCanvas.levelStates);
        Game.code("#746636673*");
        List<Integer> counts = Arrays.asList(game.upArrows, game.downArrows, game.leftArrows, game.rightArrows);
        assertEquals(Arrays.asList(9, 9, 9, 9), counts);
        // The test accepts either outcome of this code: a different game object or the paused
        // state 3.
        Game.code("#56*");
        Game.waitFor(() -> GameCanvas.game != game || GameCanvas.state == 3, 5000);
    }

    @Test
    public void job16SoundFollowsMenusPlayEventsAndTheSoundOption() throws Exception {
        Game.home();
        GMIDlet.setSoundFlag(3, 1);
        // The menu plays sound 0, a started level plays 1, and placing an arrow plays 12.
        Game.waitFor(() -> GMIDlet.currentSound == 0, 5000);
        GameScreen game = Game.startLevel(0);
        Game.waitFor(() -> GMIDlet.currentSound == 1, 5000);
        Game.closeDialog();
        Game.play(FIRE, DOWN);
        Game.waitFor(() -> GMIDlet.currentSound == 12, 5000);
        // Clearing the sound flag stops playback, and currentSound becomes -1.
        GMIDlet.setSoundFlag(3, 0);
        Game.waitFor(() -> GMIDlet.currentSound == -1, 5000);
        // The arrow is taken back and placed again. The 300 ms wait gives a sound time to start,
        // and none may.
        Game.play(FIRE, FIRE, DOWN);
        assertEquals(0, game.downArrows);
        Thread.sleep(300);
        assertEquals("nothing plays while Sound is Off", -1, GMIDlet.currentSound);
    }
}
