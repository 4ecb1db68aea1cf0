/*
 * Tests TileMapRenderer on small maps built in memory. Each test builds a Level, writes it with
 * writeMap and reads it back through load. The setup fills the shared static tileset,
 * tiles-per-row and frame-table fields before any map exists. map() then resets GameScreen's
 * static map width and tile flags, so no test sees another's map state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The tile map: wrapping, attributes and masks, tile changes, triggers and the view buffer. */
public class TileMapRendererTest {
    @Before
    public void started() throws Exception {
        Game.home();
        GMIDlet.readImage(new DataInputStream(Game.class.getResourceAsStream("/t0")), 22);
        TileMapRenderer.tileset = GMIDlet.images[22];
        // The /t0 image is 112 px wide, seven 16-px tiles in one row.
        TileMapRenderer.tilesPerRow = 7;
        TileMapRenderer.frameTable = TileMapRenderer.frames[0];
    }

    static TileMapRenderer map(Level level) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        level.writeMap(new DataOutputStream(bytes));
        TileMapRenderer map = new TileMapRenderer(176, 202);
        map.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        map.setBounds(0, 0, 1, 1);
        GameScreen.mapWidth = map.mapWidth;
        // One flag per map cell, sized from the map just loaded.
        GameScreen.tileFlags = new short[map.mapWidth * map.mapHeight];
        return map;
    }

    @Test
    public void wrapBringsAnyValueIntoRange() {
        // Negative input still lands in range: -3 gives 7, where Java's -3 % 10 would give -3.
        assertEquals(7, TileMapRenderer.wrap(-3, 10));
        assertEquals(3, TileMapRenderer.wrap(23, 10));
        assertEquals(5, TileMapRenderer.wrap(5, 10));
    }

    @Test
    public void collisionBitsComeFromTheSideMaskQuartersOrTheAttribute() throws Exception {
        Level level = new Level("137");
        // The second byte packs four 2-bit values, 0 to 3 from the low bits up. The first four
        // asserts read them back per 8-px quarter: top-left, top-right, bottom-left, bottom-right.
        level.masks = new byte[] {1, (byte) (0 | 1 << 2 | 2 << 4 | 3 << 6)};
        TileMapRenderer map = map(level);
        assertEquals(0, map.getCollisionBits(2, 2));
        assertEquals(1, map.getCollisionBits(10, 2));
        assertEquals(2, map.getCollisionBits(2, 10));
        assertEquals(3, map.getCollisionBits(10, 10));
        assertEquals(32, map.getCollisionBits(18, 2));
        // -128 is 0x80, so keeping the low 7 bits leaves 0, while getTileAttribute returns the
        // full signed byte.
        assertEquals("only the low 7 bits of -128", 0, map.getCollisionBits(34, 2));
        assertEquals(-128, map.getTileAttribute(34, 2));
        map.scrollOffset = 8;
        // With an 8-px offset, x 2 reads as x 10, the top-right quarter, so the value is 1.
        assertEquals("the quarter is taken with the scroll, as the tile is", 1, map.getCollisionBits(2, 2));
    }

    @Test
    public void aTileWithATriggerIdStartsItsScript() throws Exception {
        Level level = new Level("13");
        level.triggerIds = new byte[] {3, 2};
        TileMapRenderer map = map(level);
        GameScreen.scripts = new short[][] {{0, 0, 0, 1, 3, 0}, {0, 0, 0, 1, 3, 0}};
        GameScreen.scriptData = new Object[2];
        // Reading tile 0 (id 1) leaves script 1 idle. Reading x 16 (id 3) starts it, sets its
        // first short to 4 and stores a short array in its scriptData slot.
        assertEquals(0, map.getTileAttribute(0, 0));
        assertFalse(GameScreen.isActive(GameScreen.scripts[1]));
        assertEquals(32, map.getTileAttribute(16, 0));
        assertTrue(GameScreen.isActive(GameScreen.scripts[1]));
        assertEquals(4, GameScreen.scripts[1][0]);
        assertEquals("[1, 0]", Arrays.toString((short[]) GameScreen.scriptData[1]));
        // A negative x gives 0 instead of wrapping round to the far side.
        assertEquals("outside the map", 0, map.getTileAttribute(-20, 0));
    }

    @Test
    public void undoAllTakesBackTheTilesSetWithUndo() throws Exception {
        TileMapRenderer map = map(new Level("13"));
        map.setTile(0, 0, (byte) 3, true);
        map.setTile(0, 0, (byte) 2, true);
        map.setTile(1, 0, (byte) 1, false);
        // Id 2 carries attribute 1.
        assertEquals(1, map.getTileAttribute(0, 0));
        // Both undoable changes hit the same cell, yet undoAll restores the value from before the
        // first of them. The change at (1, 0) was not recorded, so it stays.
        map.undoAll();
        assertEquals(0, map.getTileAttribute(0, 0));
        assertEquals("set without undo", 0, map.getTileAttribute(16, 0));
    }

    @Test
    public void findTriggerGivesTheEntrysOffsetAndMarksIt() throws Exception {
        Level level = new Level("111", "111");
        // Two 3-byte entries. The one for cell (1, 1) starts at offset 3, and its third byte, 6,
        // is overwritten with 127.
        level.mapTriggers = new byte[] {2, 0, 5, 1, 1, 6};
        TileMapRenderer map = map(level);
        assertEquals(3, map.findTrigger(1, 1));
        assertEquals(127, ((byte[]) Game.get(map, "triggers"))[5]);
        assertEquals(-1, map.findTrigger(0, 1));
    }

    @Test
    public void moveViewDrawsTheColumnThatScrollsIn() throws Exception {
        String[] rows = new String[16];
        // Every row is floor (id 1) except column 12, id 3, which draws tileset tile 2.
        Arrays.fill(rows, "11111111111131111111");
        TileMapRenderer map = map(new Level(rows));
        Image buffer = (Image) Game.get(TileMapRenderer.class, "buffer");
        int[] pixel = new int[1];
        assertTrue(map.moveView(0, 0));
        buffer.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals("floor", 0xC8C8A0, pixel[0] & 0xffffff);
        // Moving 8 px stays inside tile column 0, so nothing is redrawn and the call returns
        // false.
        assertFalse("same tile", map.moveView(8, 0));
        // One tile to the right scrolls in column 12. The buffer stores it in the slot column 0
        // used, so pixel (0, 0) changes from floor to tile 2's colour.
        assertTrue(map.moveView(16, 0));
        buffer.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals("column 12 drawn where column 0 was", 0xA0D0FF, pixel[0] & 0xffffff);
        map.moveView(1000, 0);
        // A target past the map's right edge is clamped to maxTileX.
        assertEquals(map.maxTileX, map.viewTileX);
    }
}
