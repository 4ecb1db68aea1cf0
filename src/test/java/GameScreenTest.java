/*
 * Checks the rules of play on small levels: each test describes a map and its pieces with Level,
 * has Game.board load it into a GameScreen, then ticks it from the test thread with Game.press and
 * Game.until. Results are read from record positions through stoppedAt and from tile flag words
 * through Game.cell, whose expected values the assertions spell out as sums of bits. runUntilStill
 * starts the records with RUN and waits until none moves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of play, each on a small level built here and ticked from the test. */
public class GameScreenTest {
    // Key codes after GameCanvas folds them: the key table in /l0.
    static final int UP = 1, DOWN = 2, RIGHT = 4, FIRE = 5, RUN = 6;
    /**
     * Direction numbers as Level.record and forcedDir use them.
     */
    static final int NORTH = 0, EAST = 1, SOUTH = 2, WEST = 3;

    static StoredRecord record(int i) {
        return GameScreen.records[i];
    }

    /**
     * A standing record sits at its cell's anchor, 16 px per cell: cell (4, 1) is x 72, y 30.
     */
    static boolean stoppedAt(Sprite s, int col, int row) {
        return s.velX == 0 && s.velY == 0 && s.posX == col * 16 + 8 && s.posY == row * 16 + 14;
    }

    /** Runs the board until every record stands still, before the level is restored. */
    static void runUntilStill(GameScreen game) {
        Game.press(game, RUN);
        // Fails after 200 ticks if some record is still moving.
        Game.until(game, () -> (Boolean) field(game, "allIdle"), 200);
    }

    /**
     * Wraps Game.get's checked exceptions so lambdas can read private fields.
     */
    static Object field(Object owner, String name) {
        try {
            return Game.get(owner, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void levelArrowsTurnRecordsOneShotIsSpentPermanentIsKept() throws Exception {
        // The record walks east along row 0 to the kind 1 arrow at (3, 0), down to the kind 6
        // arrow at (3, 2), then west to the edge at (0, 2); bit 32 then stays set at (3, 0) and is
        // clear at (3, 2).
        Level level = new Level("11111", "11111", "11111", "11111").record(EAST, 0, 0);
        level.arrows.add(Level.at(1, 3, 0));
        level.arrows.add(Level.at(6, 3, 2));
        GameScreen game = Game.board(level);
        runUntilStill(game);
        assertTrue(stoppedAt(record(0), 0, 2));
        assertEquals(WEST, record(0).forcedDir);
        assertEquals(32, Game.cell(3, 0) & 32);
        assertEquals(0, Game.cell(3, 2) & 32);
    }

    @Test
    public void playerArrowsArePlacedFromTheStockAndTakenBack() throws Exception {
        Level level = new Level("1111", "1111", "1111").record(EAST, 0, 0);
        // One arrow in stock, of the kind counted by downArrows.
        level.inventory = new int[] {0, 1, 0, 0};
        level.arrows.add(Level.at(0, 2, 1));
        GameScreen game = Game.board(level);
        Game.press(game, FIRE);
        assertEquals("placing", 3, GameScreen.player.sequence);
        Game.press(game, RIGHT);
        assertEquals("no arrow east in stock", 0, Game.cell(1, 0));
        Game.press(game, DOWN);
        // Down places that arrow in cell (1, 0) as 256 + 3 and spends the stock; Fire on it takes
        // it back.
        assertEquals(259, Game.cell(1, 0));
        assertEquals(0, game.downArrows);
        Game.press(game, FIRE);
        assertEquals(0, Game.cell(1, 0));
        assertEquals(1, game.downArrows);
        Game.press(game, DOWN);
        // The cursor moves one 16 px cell per key, here to cell (2, 1), where the level's own
        // arrow, 273, cannot be taken.
        Game.until(game, () -> GameScreen.player.posY == 16, 8);
        Game.press(game, RIGHT);
        Game.until(game, () -> GameScreen.player.posX == 32, 8);
        Game.press(game, FIRE);
        assertEquals("a level arrow stays", 1 + 256 + 16, Game.cell(2, 1));
        assertEquals(1, game.downArrows);
    }

    @Test
    public void wallTilesAndTheMapEdgeStopRecords() throws Exception {
        // Tile 2 at (2, 0) is a wall that stops record 0 at (1, 0); record 1 faces south on the
        // bottom row and ends where it began.
        Level level = new Level("1121", "1111").record(EAST, 0, 0).record(SOUTH, 3, 1);
        GameScreen game = Game.board(level);
        runUntilStill(game);
        assertTrue(stoppedAt(record(0), 1, 0));
        assertTrue(stoppedAt(record(1), 3, 1));
        assertEquals(StoredRecord.remapState(EAST), record(0).sequence);
    }

    @Test
    public void aGateLetsARecordThroughOnlyForACollectedKey() throws Exception {
        Level withKey = new Level("11111").record(EAST, 0, 0);
        // With the key at (1, 0) collected, the gate at (3, 0) lets the record through and both
        // cells gain bit 32; without the key the record stops at (2, 0) and the gate's 513 stays
        // unmarked.
        withKey.keys.add(Level.at(1, 0));
        withKey.walls.add(Level.at(0, 3, 0));
        GameScreen game = Game.board(withKey);
        runUntilStill(game);
        assertTrue(stoppedAt(record(0), 4, 0));
        assertEquals(65 | 32, Game.cell(1, 0));
        assertEquals(513 | 32, Game.cell(3, 0));

        Level noKey = new Level("11111").record(EAST, 0, 0);
        noKey.walls.add(Level.at(0, 3, 0));
        game = Game.board(noKey);
        runUntilStill(game);
        assertTrue(stoppedAt(record(0), 2, 0));
        assertEquals(513, Game.cell(3, 0));
    }

    @Test
    public void aSwitchOpensItsWallAndFlipsItsDoor() throws Exception {
        Level level = new Level("111111", "111111", "111111").record(EAST, 0, 0);
        // Both switch entries share (1, 0), the cell the record crosses; the wall they name at (3,
        // 0) opens so the record reaches the edge at (5, 0), and the door at (4, 1) flips.
        level.switches.add(Level.at(1, 0, 3, 0));
        level.switches.add(Level.at(1, 0, 4, 1));
        level.walls.add(Level.at(2, 3, 0));
        level.doors.add(Level.at(4, 1));
        GameScreen game = Game.board(level);
        runUntilStill(game);
        assertTrue(stoppedAt(record(0), 5, 0));
        assertEquals(4097 | 32, Game.cell(1, 0));
        assertEquals(1025 | 32, Game.cell(3, 0));
        assertEquals(2049 | 32, Game.cell(4, 1));
        assertEquals(2083, Game.cell(4, 2));
    }

    @Test
    public void triggersFlipWhenWalkedOverBlockSidewaysAndSwallowActors() throws Exception {
        Level level = new Level("11111", "11111", "11111").record(EAST, 0, 0).record(EAST, 0, 1).record(EAST, 0, 2);
        // Triggers are placed as column, row, facing: crossing the one at (2, 0) turns it from
        // 16385 to 16387, the one at (2, 1) facing 1 stops record 1 short of it, and the actor at
        // (1, 2), pushed into the trigger at (2, 2), vanishes into it and lets record 2 pass.
        level.triggers.add(Level.at(2, 0, 0));
        level.triggers.add(Level.at(2, 1, 1));
        level.triggers.add(Level.at(2, 2, 1));
        level.actors.add(Level.at(1, 2));
        GameScreen game = Game.board(level);
        runUntilStill(game);
        assertEquals("walked over: direction 1", 16387, Game.cell(2, 0));
        assertTrue(stoppedAt(record(0), 4, 0));
        assertTrue("a trigger facing 1 blocks", stoppedAt(record(1), 1, 1));
        Sprite actor = ((Sprite[]) Game.get(game, "actors"))[0];
        assertFalse(actor.visible);
        assertEquals("filled by the actor", 16395 - 2 + 32, Game.cell(2, 2));
        assertTrue(stoppedAt(record(2), 4, 2));
    }

    @Test
    public void onlyARecordOnTheLevelOfTheFirstCrateWins() throws Exception {
        Level ground = new Level("1111").record(EAST, 0, 0);
        // On the ground the record stops beside the crate at (3, 0) and the level turns to dying
        // within 20 ticks; after the ramp at (1, 0), the record that stops beside the crate at (4,
        // 0) does not.
        ground.crates.add(Level.at(3, 0));
        GameScreen game = Game.board(ground);
        Game.press(game, RUN);
        Game.until(game, () -> game.dying, 20);
        assertTrue(stoppedAt(record(0), 2, 0));

        Level upper = new Level("17331", "11111").record(EAST, 0, 0);
        upper.extras.add(Level.at(EAST, 2, 1));
        upper.crates.add(Level.at(4, 0));
        upper.crates.add(Level.at(4, 1));
        GameScreen other = Game.board(upper);
        runUntilStill(other);
        assertFalse(other.dying);
        assertTrue(stoppedAt(record(0), 3, 0));
        assertTrue("an extra record stops at a crate", stoppedAt(GameScreen.extraRecords[0], 3, 1));
    }

    @Test
    public void rampsLeadToTheUpperLevelWhichGroundRecordsCannotEnter() throws Exception {
        // Tile 7 leads up onto the 3 tiles and tile 6 back down, so record 0 crosses to (6, 0);
        // the ground record on row 1 cannot step onto a 3, and the 4 on row 2, entered from the
        // side, blocks too.
        Level level = new Level("1733611", "1311111", "1411111").record(EAST, 0, 0).record(EAST, 0, 1)
                .record(EAST, 0, 2);
        GameScreen game = Game.board(level);
        Game.press(game, RUN);
        Game.until(game, () -> record(0).posX == 2 * 16 + 8, 20);
        assertTrue(record(0).upperLevel);
        Game.until(game, () -> (Boolean) field(game, "allIdle"), 40);
        assertTrue(stoppedAt(record(0), 6, 0));
        assertFalse("down the ramp", record(0).upperLevel);
        assertTrue("upper level from the ground", stoppedAt(record(1), 0, 1));
        assertTrue("vertical ramp from the side", stoppedAt(record(2), 0, 2));
    }

    @Test
    public void aRecordPushesAnActorUntilThePushIsBlocked() throws Exception {
        Level level = new Level("111121").record(EAST, 0, 0);
        // The wall at (4, 0) stops the pushed actor at (3, 0), and the record stays one cell
        // behind it at (2, 0).
        level.actors.add(Level.at(1, 0));
        GameScreen game = Game.board(level);
        runUntilStill(game);
        Sprite actor = ((Sprite[]) Game.get(game, "actors"))[0];
        assertTrue(stoppedAt(actor, 3, 0));
        assertTrue(actor.visible);
        assertTrue(stoppedAt(record(0), 2, 0));
    }

    @Test
    public void extraRecordsPushStandingRecordsAndBlockWalkingOnes() throws Exception {
        // The extra record on row 0 pushes standing record 1 from (2, 0) to the edge; record 0
        // stops behind the standing extra at (2, 1), which it then holds as next.
        Level level = new Level("111111", "111111").record(EAST, 0, 1).record(NORTH, 2, 0);
        level.extras.add(Level.at(EAST, 0, 0));
        level.extras.add(Level.at(SOUTH, 2, 1));
        GameScreen game = Game.board(level);
        runUntilStill(game);
        assertTrue("pushed to the edge", stoppedAt(record(1), 5, 0));
        assertTrue(stoppedAt(GameScreen.extraRecords[0], 4, 0));
        assertTrue(stoppedAt(record(0), 1, 1));
        assertSame(GameScreen.extraRecords[1], record(0).next);

        Level extras = new Level("111111", "111111").record(WEST, 0, 1);
        // The same with extras only: the walking one pushes the standing one, while record 0 faces
        // west at the edge and stays put.
        extras.extras.add(Level.at(EAST, 0, 0));
        extras.extras.add(Level.at(NORTH, 2, 0));
        GameScreen other = Game.board(extras);
        runUntilStill(other);
        assertTrue("an extra record pushes a standing one", stoppedAt(GameScreen.extraRecords[1], 5, 0));
        assertTrue(stoppedAt(GameScreen.extraRecords[0], 4, 0));
        assertTrue(stoppedAt(record(0), 0, 1));
    }

    @Test
    public void aFailedRunRestoresRecordsAndEverythingSpent() throws Exception {
        // The record takes the key, turns the trigger, passes the gate and is sent south by the
        // arrow at (4, 0) to the edge at (4, 1); after the message and Fire, each cell is back to
        // its start value, without bit 32 and with the trigger facing 0 again.
        Level level = new Level("111111", "111111").record(EAST, 0, 0);
        level.keys.add(Level.at(1, 0));
        level.triggers.add(Level.at(2, 0, 0));
        level.walls.add(Level.at(0, 3, 0));
        level.arrows.add(Level.at(1, 4, 0));
        GameScreen game = Game.board(level);
        runUntilStill(game);
        assertTrue(stoppedAt(record(0), 4, 1));
        Game.until(game, () -> game.messageLines != null, 60);
        Game.press(game, FIRE);
        Game.until(game, () -> record(0).posX == 8, 60);
        assertTrue(stoppedAt(record(0), 0, 0));
        assertEquals(EAST, record(0).forcedDir);
        assertEquals(65, Game.cell(1, 0));
        assertEquals(16385, Game.cell(2, 0));
        assertEquals(513, Game.cell(3, 0));
        assertEquals(1 + 256 + 16 + 2, Game.cell(4, 0));
    }

    @Test
    public void scriptOpcodesDriveCameraInputSpritesTilesAndMessages() throws Exception {
        Level level = new Level("11111111111111111111", "11111111111111111111").record(EAST, 0, 0);
        level.extras.add(Level.at(EAST, 0, 1));
        level.blockers.add(Level.at(0, 0));
        level.scripts = new short[][] {
            {0, 0, 0, 1, 0, 0, 300, 20, 0, 2, 0, 5, 0, 0, 1, 52, 0, 0, 0, 8, 0, 2, 1, 0, 6, 2, 1, 1, 0, 1, 1, 8,
                3, 0},
            {0, 0, 0, 0, 3, 1}};
        GameScreen game = Game.board(level);
        // Each runScript call continues script 0 where it stopped: the first runs up to the
        // message, the second waits out the delay, the third closes the message and returns the
        // camera, and the fourth ends the pass and frees input.
        GameScreen.setSlot(0, null);
        game.runScript(0);
        assertEquals("camera on the script's point", 2, Game.get(game, "cameraTarget"));
        assertEquals(300, Game.get(game, "targetX"));
        assertTrue("input frozen", GameScreen.loading);
        assertFalse(GameScreen.extraRecords[0].visible);
        assertTrue(((Sprite[]) Game.get(game, "blockers"))[0].visible);
        // getTileAttribute takes pixels: (32, 16) is cell (2, 1).
        assertEquals("tile (2,1) set to the upper level", 32, GameScreen.map.getTileAttribute(32, 16));
        assertNotNull(game.messageLines);
        game.runScript(0);
        assertNotNull("delay 2: the next instruction waits for the third call", game.messageLines);
        game.runScript(0);
        assertNull("the script closes its own message", game.messageLines);
        assertEquals("camera back on record 0", 0, Game.get(game, "cameraTarget"));
        assertTrue(GameScreen.loading);
        game.runScript(0);
        assertFalse(GameScreen.loading);
        assertEquals("one pass, then stopped", 0, GameScreen.scripts[0][0]);

        GameScreen.setSlot(1, null);
        game.runScript(1);
        game.runScript(1);
        assertTrue("a pass limit of 0 repeats", GameScreen.isActive(GameScreen.scripts[1]));
        assertEquals(1, GameScreen.scripts[1][2]);
    }

    @Test
    public void aPlayerDialogPagesWithinItsLinesAndHoldsPlayAScriptDialogDoesNot() throws Exception {
        Level level = new Level("111111").record(EAST, 0, 0);
        level.scripts = new short[][] {{0, 0, 0, 1, 6, 5, 1, 1, 0}};
        GameScreen game = Game.board(level);
        Game.press(game, RUN);
        game.showMessage("one two three four five six seven eight nine ten eleven twelve thirteen fourteen"
                + " fifteen sixteen seventeen eighteen nineteen twenty", 0);
        int lines = game.messageLines.length;
        assertTrue(lines > 4 && lines <= 8);
        int x = record(0).posX;
        Game.press(game, DOWN);
        Game.press(game, DOWN);
        assertEquals("stays on the last page", 4, Game.get(game, "listFirst"));
        Game.press(game, UP);
        Game.press(game, UP);
        assertEquals(0, Game.get(game, "listFirst"));
        assertEquals("play waits", x, record(0).posX);
        Game.press(game, FIRE);
        assertNull(game.messageLines);

        GameScreen.setSlot(0, null);
        // A dialog opened by script 0 ignores Fire and lets the record keep walking.
        game.runScript(0);
        Game.press(game, FIRE);
        assertNotNull("keys do not close a script's dialog", game.messageLines);
        assertTrue("play goes on", record(0).posX > x);
    }

    @Test
    public void theCameraFollowsTheCursorOnAMapWiderThanTheScreen() throws Exception {
        Level level = new Level("11111111111111111111", "11111111111111111111").record(EAST, 0, 0);
        GameScreen game = Game.board(level);
        // Each press moves the cursor and the wait lets it settle on a 16 px cell edge before the
        // next; the camera centre then has 20 ticks to reach the cursor's 144.
        for (int i = 0; i < 8; i++) {
            Game.press(game, RIGHT);
            Game.until(game, () -> GameScreen.player.posX % 16 == 0, 8);
        }
        assertEquals(144, GameScreen.player.posX);
        Game.until(game, () -> (Integer) field(GameScreen.class, "cameraCenterX") == 144, 20);
    }
}
