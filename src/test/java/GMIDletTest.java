/*
 * Checks GMIDlet's settings bits and its readers of binary resource streams: each test writes a
 * stream with out, reads it back through written() and asserts on GMIDlet's static arrays.
 * Game.home runs before every test, so the MIDlet is up and those statics already hold the game's
 * own resources. Image tests take fresh slots from freeSlots, and tests that replace the table,
 * the sounds or the image range restore them in a finally block.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.microemu.MIDletBridge;

import org.junit.Before;
import org.junit.Test;

/** GMIDlet's settings bits and its readers of the binary resource formats. */
public class GMIDletTest {
    /**
     * JUnit builds a new test object for each test, so every test's stream starts empty.
     */
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);

    @Before
    public void started() throws Exception {
        Game.home();
    }

    /**
     * Each call reads everything written so far from its start, so one test can read the same
     * stream twice.
     */
    DataInputStream written() {
        return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    /** New free image slots after the game's own. */
    static int freeSlots(int count) {
        // Both arrays grow together so an image and its flag byte share an index; the returned
        // base is the first new slot.
        int base = GMIDlet.images.length;
        GMIDlet.images = Arrays.copyOf(GMIDlet.images, base + count);
        GMIDlet.imageFlags = Arrays.copyOf(GMIDlet.imageFlags, base + count);
        return base;
    }

    static int pixel(Image image) {
        return pixel(image, 0, 0);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void soundFlagsKeepTheirMasks() throws Exception {
        // Values land inside their mask: 2 under 0x60 is stored as 0x40, giving 0x41 beside the 1
        // under mask 3, and reads back as 2; 5 under 0x10 only sets that bit, giving 0x51, and
        // reads back as 1.
        GMIDlet.flags = 0;
        GMIDlet.setSoundFlag(3, 1);
        assertEquals(1, GMIDlet.flags);
        GMIDlet.setSoundFlag(0x60, 2);
        assertEquals(0x41, GMIDlet.flags);
        assertEquals(2, GMIDlet.getSoundFlag(0x60));
        GMIDlet.setSoundFlag(0x10, 5);
        assertEquals("any other mask is set whole", 0x51, GMIDlet.flags);
        assertEquals(1, GMIDlet.getSoundFlag(0x10));
        GMIDlet.setSoundFlag(3, 0);
        assertEquals(0, GMIDlet.getSoundFlag(3));
        assertEquals(2, GMIDlet.getSoundFlag(0x60));
    }

    @Test
    public void framesArePatchedFromFrameZero() throws Exception {
        // The single palette colour (200, 10, 20) reads back as 0xC80A14; colour is the offset of
        // its red byte, four bytes past the start of the chunk type.
        IndexColorModel palette = new IndexColorModel(8, 1, new byte[] {(byte) 200}, new byte[] {10}, new byte[] {20});
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_BYTE_INDEXED, palette), "png", png);
        byte[] frame = png.toByteArray();
        int colour = new String(frame, "ISO-8859-1").indexOf("PLTE") + 4;
        // One image: a header byte, the PNG's length and bytes, a count of 3 frames, then patch
        // lists for frames 1 and 2.
        out.writeByte(2 | 4);
        out.writeShort(frame.length);
        out.write(frame);
        out.writeShort(3);
        patch(frame, colour, (byte) 0x33, false);
        patch(frame, colour + 1, (byte) 0x44, true);
        int base = freeSlots(3);
        // Frame 2 keeps red 0xC8 while its green becomes 0x44, so its patch was applied to frame
        // 0's bytes rather than to frame 1's.
        GMIDlet.loadFrames(written(), base, -1);
        assertEquals((byte) (3 | 0x80), GMIDlet.imageFlags[base]);
        assertEquals(0xC80A14, pixel(GMIDlet.images[base]));
        assertEquals(0x330A14, pixel(GMIDlet.images[base + 1]));
        assertEquals("patches apply to frame 0, not to frame 1", 0xC84414, pixel(GMIDlet.images[base + 2]));
        DataInputStream one = written();
        GMIDlet.loadFrames(one, freeSlots(1), 1);
        assertEquals("the frames after it are skipped, the long patch count too", 0, one.available());
    }

    /**
     * One frame's patches: a palette byte and the chunk's CRC that goes with it. The long form of
     * the count is a zero byte and a short.
     */
    void patch(byte[] frame, int offset, byte value, boolean longCount) throws Exception {
        // With one palette entry the chunk data is 3 bytes, so the CRC covers type plus data, 4 +
        // 3 bytes, and its four bytes sit at type + 7, most significant first.
        int type = new String(frame, "ISO-8859-1").indexOf("PLTE");
        // Cloning leaves frame unchanged, so every patch is made against frame 0's bytes.
        byte[] changed = frame.clone();
        changed[offset] = value;
        CRC32 crc = new CRC32();
        crc.update(changed, type, 4 + 3);
        // The count 5 covers the palette byte and the four CRC bytes, each written as an offset
        // short and a byte.
        if (longCount) {
            out.writeByte(0);
            out.writeShort(5);
        } else {
            out.writeByte(5);
        }
        out.writeShort(offset);
        out.writeByte(value);
        for (int i = 0; i < 4; i++) {
            out.writeShort(type + 7 + i);
            out.writeByte((int) (crc.getValue() >> (24 - 8 * i)));
        }
    }

    @Test
    public void labelRecordsAreReadAndCopiedForEveryFrameOfTheirImage() throws Exception {
        // readObjects runs with imageStart and imageTotal on the three new slots, and both are put
        // back afterwards.
        int start = GMIDlet.imageStart, total = GMIDlet.imageTotal;
        int base = freeSlots(3);
        GMIDlet.imageStart = base;
        GMIDlet.imageTotal = base + 3;
        try {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(8, 12, BufferedImage.TYPE_INT_RGB), "png", png);
            out.writeByte(2 | 4);
            out.writeShort(png.size());
            out.write(png.toByteArray());
            out.writeShort(2);
            // The second frame's patch list in the long form with a count of 0, making that frame
            // an unchanged copy of the first.
            out.writeByte(0);
            out.writeShort(0);
            png.reset();
            ImageIO.write(new BufferedImage(8, 20, BufferedImage.TYPE_INT_RGB), "png", png);
            out.writeByte(0);
            out.writeShort(png.size());
            out.write(png.toByteArray());
            out.writeUTF("title");
            out.writeUTF("author");
            out.writeShort(1);
            out.writeByte(9);
            out.writeShort(0);
            out.writeShort(0);
            out.writeUTF("first");
            out.writeShort(3);
            out.write(new byte[] {0, 1, 3, 0, 2, 'a', 'b', 4, 5});
            out.writeUTF("third");
            out.writeShort(1);
            out.write(new byte[] {7, 1});
            GMIDlet.readObjects(written());
            // Expected heights are the image height plus two amounts: 12 + 3 + 3 = 18 for the 8x12
            // image, 20 + 5 + 3 = 28 for the 8x20 one; index 3 lies past the three slots.
            assertEquals(12 + 3 + 3, GMIDlet.getLabelHeight(0));
            assertEquals("the second frame's label copies the first", 12 + 3 + 3, GMIDlet.getLabelHeight(1));
            assertEquals(20 + 5 + 3, GMIDlet.getLabelHeight(2));
            assertEquals(0, GMIDlet.captionIndex);
            assertArrayEquals(new byte[] {'a', 'b'}, GMIDlet.caption);
            assertEquals(5, GMIDlet.defaultFontSize);
            assertEquals(-1, GMIDlet.getLabelHeight(3));
        } finally {
            GMIDlet.imageStart = start;
            GMIDlet.imageTotal = total;
        }
    }

    @Test
    public void theTableNumbersEntriesAcrossGroupsAndOffsetsTheirImages() throws Exception {
        byte[] table = GMIDlet.table;
        try {
            // 4 entries in all and 2 groups, each group giving its entry count, an image number
            // and four bytes per entry.
            out.writeShort(4);
            out.writeShort(2);
            out.writeShort(2);
            out.writeByte(1);
            out.write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
            out.writeShort(1);
            out.writeByte(3);
            out.write(new byte[] {(byte) 200, 0, 16, 16});
            GMIDlet.readTable(written());
            // Entries take five bytes, with the group's image number added to imageTotal as the
            // fifth; the fourth entry is never written and stays zero.
            int image1 = GMIDlet.imageTotal + 1;
            assertArrayEquals(new byte[] {1, 2, 3, 4, (byte) image1, 5, 6, 7, 8, (byte) image1, (byte) 200, 0, 16,
                16, (byte) (GMIDlet.imageTotal + 3), 0, 0, 0, 0, 0}, GMIDlet.table);
            // 200 is held as the signed byte -56.
            assertEquals(200, Sprite.toUnsigned(GMIDlet.table[10]));
        } finally {
            GMIDlet.table = table;
        }
    }

    @Test
    public void soundsFillTheirSlotsUntilAnUnknownTag() throws Exception {
        Object[] sounds = GMIDlet.sounds;
        try {
            // The records fill slots 0 and 5 together, then slot 3; the bytes after tag 9 mirror
            // the record before it but name slot 9, so reading past that tag would fill sounds[9].
            out.writeShort(4);
            out.writeByte(4);
            out.writeShort(3);
            out.write(new byte[] {10, 11, 12, 1});
            out.writeShort(2);
            out.write(new byte[] {0, 5});
            out.writeShort(0);
            out.writeByte(5);
            out.writeByte(60);
            out.writeShort(200);
            out.writeByte(50);
            out.writeShort(1);
            out.writeByte(3);
            out.writeShort(0);
            out.writeByte(9);
            out.writeByte(5);
            out.writeByte(60);
            out.writeShort(200);
            out.writeByte(50);
            out.writeShort(1);
            out.writeByte(9);
            out.writeShort(0);
            GMIDlet.readSounds(written());
            assertArrayEquals(new byte[] {10, 11, 12, 1}, (byte[]) GMIDlet.sounds[0]);
            assertSame(GMIDlet.sounds[0], GMIDlet.sounds[5]);
            assertArrayEquals(new short[] {60, 200, 50}, (short[]) GMIDlet.sounds[3]);
            assertNull("read no further than the unknown tag", GMIDlet.sounds[9]);
        } finally {
            GMIDlet.sounds = sounds;
        }
    }

    /**
     * MicroEmulator's players report no state (getState is always 0), like a player that has
     * finished; the host lists each player until it is closed.
     */
    @Test
    public void aNewSoundClosesTheOldPlayerAndKeepsPlaying() throws Exception {
        // The emulator's list of open players, read by reflection, shows when a player has been
        // closed.
        List<?> open = (List<?>) Game.get(MIDletBridge.class, "players");
        // Music off and back on makes it start afresh as sound 0.
        GMIDlet.setSoundFlag(3, 0);
        Game.waitFor(() -> GMIDlet.currentSound == -1, 5000);
        GMIDlet.setSoundFlag(3, 1);
        try {
            Game.waitFor(() -> GMIDlet.currentSound == 0, 5000);
            Player music = GMIDlet.getPlayer();
            // The new sound must close the music's player; the pause lets any stop the change
            // queued run before the checks.
            GMIDlet.playSound(2);
            Game.waitFor(() -> !open.contains(music), 5000);
            Thread.sleep(300);
            assertEquals("the stop the new sound asked for leaves it alone", 2, GMIDlet.currentSound);
            assertTrue(open.contains(GMIDlet.getPlayer()));
        } finally {
            GMIDlet.setSoundFlag(3, 0);
        }
    }
}
