/*
 * Checks Sprite sequence playback, facing, speed limits and registry copies, along with
 * StoredRecord's reading and idle mapping, on sprites built in each test. The sequence helper lays
 * out mode-4 sequence arrays, and the sprite helper wraps them with two variants of a chosen type
 * and calls start before any update or setSequence. The last test swaps GMIDlet.table and an image
 * slot so it can paint a single red block, then inspects pixels. It restores the table in a
 * finally block, because other tests read the same static.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Sprite sequences, directions, speed and copies, and how StoredRecord reads its records. */
public class SpriteTest {
    @Before
    public void started() throws Exception {
        // Game.home is called first, so the registry and image tables are loaded.
        Game.home();
    }

    /** A mode-4 sequence: repeat, end flags, then duration and variant per step. */
    static short[] sequence(int repeat, int end, int... steps) {
        // Steps begin at index 9, after nine header shorts. sequence(2, 38, 1, 1) gives 11 shorts.
        short[] seq = new short[9 + steps.length];
        seq[3] = (short) repeat;
        seq[4] = 4;
        seq[5] = (short) end;
        for (int i = 0; i < steps.length; i++) {
            seq[9 + i] = (short) steps[i];
        }
        return seq;
    }

    static Sprite sprite(int type, short[]... sequences) {
        Sprite sprite = new Sprite();
        // Both variants carry only the type in their first byte, which is the byte getDirection
        // depends on.
        sprite.variants = new byte[][] {{(byte) type, 0, 0, 0, 1}, {(byte) type, 0, 0, 0, 1}};
        sprite.sequences = sequences;
        sprite.start();
        return sprite;
    }

    @Test
    public void aSequenceEndsAfterItsRepeatsWithItsEndFlags() {
        // Two repeats of a one-tick step with end flags 2, 4 and 32 finish on the third update.
        Sprite sprite = sprite(1, sequence(2, 2 | 4 | 32, 1, 1), sequence(0, 0, 1, 0));
        sprite.setSequence(0, false);
        sprite.update();
        assertEquals("the step's variant", 1, sprite.variant);
        sprite.update();
        assertTrue(sprite.visible);
        sprite.update();
        assertFalse("flag 2 hides", sprite.visible);
        assertFalse("flag 4 stops", (Boolean) field(sprite, "running"));
        assertEquals("flag 32 starts the next sequence", 1, sprite.sequence);

        // The header has repeat 1 and mode 0, and two four-short steps follow from index 9. After
        // two updates, posX is 2+3=5, the sum of both steps' x speeds.
        Sprite walker = sprite(1, new short[] {0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 2, 0, 1, 1, 3, 0, 1});
        walker.setSequence(0, false);
        walker.update();
        walker.update();
        assertEquals("mode 0 steps are four shorts, the variant unread", 3, walker.velX);
        assertEquals(5, walker.posX);

        // A repeat of 0 never ends, so flag 2 never hides the sprite.
        Sprite forever = sprite(1, sequence(0, 2, 1, 0));
        forever.setSequence(0, false);
        for (int i = 0; i < 20; i++) {
            forever.update();
        }
        assertTrue(forever.visible);
    }

    /**
     * Private fields are read through reflection, and any failure is turned into an
     * AssertionError.
     */
    static Object field(Sprite sprite, String name) {
        try {
            java.lang.reflect.Field field = Sprite.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(sprite);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void theDirectionDependsOnTheVariantType() {
        // Type 2 faces only left or right: velX -2 gives 3, and a purely vertical speed keeps 3.
        Sprite mirrored = sprite(2);
        mirrored.velX = -2;
        assertEquals(3, mirrored.getDirection());
        mirrored.velX = 0;
        mirrored.velY = 2;
        assertEquals("type 2 only turns sideways", 3, mirrored.getDirection());

        Sprite vertical = sprite(3);
        vertical.velY = 2;
        assertEquals(2, vertical.getDirection());
        vertical.velY = 0;
        vertical.velX = 2;
        assertEquals("type 3 only faces up or down", 0, vertical.getDirection());

        Sprite free = sprite(4);
        // For type 4, x speed 3 beats y speed 2 and gives 1. With both at 2, the sprite faces
        // vertically, and velY -2 gives 0.
        free.velX = 3;
        free.velY = -2;
        assertEquals(1, free.getDirection());
        free.velX = 2;
        assertEquals("equal speeds face vertically", 0, free.getDirection());

        // A set forcedDir wins over the speeds.
        free.forcedDir = 2;
        assertEquals(2, free.getDirection());
    }

    @Test
    public void setVelocityClampsEachAxisToTheMaximum() {
        Sprite sprite = new Sprite();
        // Each axis is capped at 5 in size, keeping its sign: 8 becomes 5 and -7 becomes -5, while
        // 3 stays 3.
        sprite.setVelocity(8, -7);
        assertEquals(5, sprite.velX);
        assertEquals(-5, sprite.velY);
        sprite.setVelocity(3, 0);
        assertEquals(3, sprite.velX);
    }

    @Test
    public void onlyTheFirstCopyOfARegistrySpriteSharesItsSequences() {
        Sprite template = Sprite.registry[Level.ACTOR];
        Sprite first = new Sprite(template);
        Sprite second = new Sprite(template);
        assertSame(template.sequences[0], first.sequences[0]);
        // The second copy gets an equal array of its own, and refCount counts both copies.
        assertNotSame(template.sequences[0], second.sequences[0]);
        assertArrayEquals(template.sequences[0], second.sequences[0]);
        assertEquals(2, template.refCount);
        // An index with no registry entry makes the copy constructor throw
        // IllegalArgumentException.
        Sprite unknown = new Sprite();
        unknown.spriteIndex = 99;
        try {
            new Sprite(unknown);
            throw new AssertionError("copied an unknown sprite");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void storedRecordsReadTheirStartDirectionAndMapItToIdleSequences() throws Exception {
        StoredRecord record = new StoredRecord();
        // Byte 3 is the spawn direction. Between it and the RECORD kind come a short 2 and two
        // bytes 9, 9. The single key-1 property gives startX 40.
        record.readSprite(new DataInputStream(new ByteArrayInputStream(
                new byte[] {3, 0, 2, 9, 9, Level.RECORD, 0, 1, 1, 0, 40})));
        assertEquals(3, record.spawnDir);
        assertEquals(40, record.startX);
        // Direction to idle sequence: 0 gives 1, 1 and 3 give 2, 2 gives 0, and 7 also gives 0.
        assertEquals(1, StoredRecord.remapState(0));
        assertEquals(2, StoredRecord.remapState(1));
        assertEquals(0, StoredRecord.remapState(2));
        assertEquals(2, StoredRecord.remapState(3));
        assertEquals(0, StoredRecord.remapState(7));
    }

    @Test
    public void turnedAndMirroredVariantsDrawTheirBlocksTurnedAndMirrored() throws Exception {
        byte[] table = GMIDlet.table;
        // One free image slot holds a 4x4 red block, and the one-entry table points at that slot.
        int slot = GMIDletTest.freeSlots(1);
        GMIDlet.images[slot] = Image.createImage(4, 4);
        Graphics red = GMIDlet.images[slot].getGraphics();
        red.setColor(0xff0000);
        red.fillRect(0, 0, 4, 4);
        GMIDlet.table = new byte[] {0, 0, 4, 4, (byte) slot};
        Image screen = Image.createImage(40, 40);
        try {
            Sprite turned = new Sprite();
            turned.variants = new byte[][] {{4, 0, 0, 0, 1, 0, 2, 0, 0}};
            turned.start();
            // The turned sprite is type 4, forced to direction 1, and painted at (5, 5); a red
            // pixel at (6, 8) shows where its block lands.
            turned.forcedDir = 1;
            Sprite flipped = new Sprite();
            flipped.variants = new byte[][] {{3, 0, 0, 0, 1, 0, 2, 0, 0}};
            flipped.start();
            // The flipped sprite is type 3, forced to direction 2, and painted at (30, 20).
            flipped.forcedDir = 2;
            Game.serially(() -> {
                GMIDlet.graphics = screen.getGraphics();
                turned.paint(5, 5);
                flipped.paint(30, 20);
            });
            assertEquals(0xff0000, GMIDletTest.pixel(screen, 6, 8));
            assertEquals("a block 2 below the origin is drawn 2 above it", 0xff0000, GMIDletTest.pixel(screen, 31, 15));
            // The pixel below the origin stays white, so nothing is drawn at the block's unflipped
            // place.
            assertEquals(0xffffff, GMIDletTest.pixel(screen, 31, 23));
        } finally {
            // The swapped table is put back even if an assertion fails.
            GMIDlet.table = table;
        }
    }
}
