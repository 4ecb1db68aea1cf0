/*
 * Acts as the MIDlet entry point and the shared static store for images, labels, sounds and a
 * lookup table that the game reads from a data stream. startApp builds the display and a
 * full-screen GameCanvas on its first call only, and reset sets GameCanvas.state to -1 and stops
 * music. allocateImages must run before readObjects, since imageStart and imageTotal fix where the
 * object frames and the table's images sit in images. The drawing helpers paint into the static
 * graphics field, which must be set before they are called. playSound and stopMusic each run on a
 * new thread that locks the instance, and they share player, currentSound and the sound bits of
 * flags.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class GMIDlet extends MIDlet implements PlayerListener {

    public static final byte[] scratch = new byte[15];
    public static Graphics graphics;
    private static Display display;
    private static GameCanvas canvas;
    protected static int imageTotal = Integer.MAX_VALUE;
    /**
     * Both stay at Integer.MAX_VALUE until allocateImages runs, so readObjects sees a count of
     * zero before then.
     */
    protected static int imageStart = Integer.MAX_VALUE;
    private static GMIDlet instance = null;
    public static Image[] images;
    /**
     * One byte per image slot: the low 7 bits hold a frame count and bit 7 copies bit 2 of the
     * loader's flag byte.
     */
    public static byte[] imageFlags;
    public static final byte[] thresholds = new byte[]{ 33, 66, 100 };
    // Settings bits: bits 0-1 enable sound, bits 5-6 hold a two-bit value.
    protected static byte flags = 0xf;
    protected static Object[] sounds;
    /**
     * Indexed by the last byte of each sampled sound, so a final byte of 1 gives the type
     * "audio/x-wav".
     */
    private static final String[] mimeSubtypes = new String[]{ "midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb" };
    private static Player player;
    protected static int currentSound = -1;
    private static String title, author;
    private static byte[] extra;
    private static String[] labels;
    private static byte[] textWidths, heights, offsetX, offsetY;
    private static byte[][] extraData;
    private static boolean[] centered, flagged;
    private static byte[] spacing, styles;
    public static byte[] caption;
    public static byte currentFontSize;
    public static byte defaultFontSize = 3;
    public static byte captionIndex;
    public static byte[] table;

    protected final void startApp() throws MIDletStateChangeException {
        instance = this;
        // A later startApp, such as a resume after pauseApp, only updates instance and keeps the
        // existing display and canvas.
        if (display == null) {
            display = Display.getDisplay(this);
            canvas = new GameCanvas(this);
            canvas.setFullScreenMode(true);
            canvas.start();
        }
    }

    protected final void pauseApp() {
            if(canvas != null) {
                canvas.hideNotify();
            }
    }

    protected final void destroyApp(boolean now) {
        reset();
    }

    public final void reset() {
        GameCanvas.state = -1;
        stopMusic();
    }

    public static final String[] readStringArray(DataInputStream strm) throws IOException {
        short length = strm.readShort();
        String[] arr = new String[length];
        for (int i = 0; i < length; ++i) {
            arr[i] = strm.readUTF();
        }
        return arr;
    }

    /**
     * Slots run as [0, base) for other images, [base, base + start) for the object frames read by
     * readObjects, and [base + start, end) for the extra images that readTable indices point at.
     */
    public static final void allocateImages(int base, int start, int extra) {
        imageStart = base;
        imageTotal = base + start;
        images = new Image[base + start + extra];
        imageFlags = new byte[images.length];
    }

    public static final int getImageWidth(int i) {
        return images[i].getWidth();
    }

    public static final int getImageHeight(int i) {
        return images[i].getHeight();
    }

    /**
     * Stream layout: flag byte, a short length, that many bytes of base image data, then, if flag
     * bit 1 is set, a short frame count and one delta for each frame after the first. A delta is a
     * count byte (0 means a short count follows) and then that many pairs of short offset and byte
     * value. With k < 0 every frame is decoded into consecutive slots from base; with k >= 0 only
     * frame k is decoded into base and the other deltas are skipped.
     */
    public static final void loadFrames(DataInputStream strm, int base, int k) throws IOException {
        byte[] frame = null;
        byte flag = strm.readByte();
        short length = strm.readShort();
        
        boolean single = false;
        if ((flag & 2) == 0) {
            single = true;
            k = 0;
        }
        // A zero length returns before imageFlags[base] is written, so that slot keeps its old
        // frame count.
        if (length == 0) {
            return;
        }
        
        frame = new byte[length];
        strm.readFully(frame);
        int frames = 1;
        
        if (!single) {
            frames = strm.readShort();
        }
        
        if (k < 0) {
            int index = base;
            byte[] frameBytes = new byte[length];
            for (int n = 0; n < frames; ++n) {
                // Each frame restarts from a fresh copy of the base image, so deltas patch frame 0
                // and do not build on each other.
                System.arraycopy(frame, 0, frameBytes, 0, frame.length);
                if (n > 0) {
                    int size = Sprite.toUnsigned(strm.readByte());
                    if (size == 0) {
                        size = strm.readShort();
                    }
                    for (int ci = 0; ci < size; ++ci) {
                        frameBytes[strm.readShort()] = strm.readByte();
                    }
                }
                // A slot that already holds an image is not rebuilt, but its delta is still read
                // so the stream stays aligned.
                if (images[index] == null) {
                    images[index] = Image.createImage(frameBytes, 0 , frameBytes.length);
                    try { Thread.sleep(50L); } catch(InterruptedException e){}
                }
                ++index;
            }
        } else {
            int n = 0;

            if (k > 0) {
                // Skips deltas 1 to k-1, whose pairs are three bytes each, then applies delta k in
                // place; for 4 frames and k = 2 it skips delta 1, applies delta 2, and the loop
                // below skips delta 3.
                while (++n < k) {
                   int size = Sprite.toUnsigned(strm.readByte());
                   if (size == 0) {
                       size = strm.readShort();
                   }
                   strm.skipBytes(size * 3);
                }
                int size = Sprite.toUnsigned(strm.readByte());
                if (size == 0) {
                   size = strm.readShort();
                }
                for (int ci = 0; ci < size; ++ci) {
                   frame[strm.readShort()] = strm.readByte();
                }
            }
            if (images[base] == null) {
                Image img = Image.createImage(frame, 0, frame.length);
                try { Thread.sleep(50L); } catch(InterruptedException e){}
                images[base] = img;
            }
            while (++n < frames) {
                int size = Sprite.toUnsigned(strm.readByte());
                if (size == 0) {
                    size = strm.readShort();
                }
                strm.skipBytes(size * 3);
            }
        }
        // readObjects advances by this count, so each animation's frames are treated as one
        // object.
        imageFlags[base] = (byte) frames;
        if ((flag & 4) != 0) {
            int b = imageFlags[base];
            imageFlags[base] = (byte)(b | 0x80);
        }
    }

    /**
     * Clears slot i before reading, so a record with zero length leaves the slot null; a negative
     * i decodes the image without storing it anywhere.
     */
    public static final Image readImage(DataInputStream strm, int i) throws IOException {
        int off;
        byte[] data = null;
        Image img = null;

        if (i >= 0) {
           images[i] = null;
        }
        // The leading flag byte is read and ignored.
        strm.readByte();
        off = strm.readShort();
        if (off > 0) {
            data = new byte[off];
            strm.readFully(data, 0, off);
            img = Image.createImage(data, 0, off);
            try { Thread.sleep(50L); } catch (InterruptedException e) {}
            if (i >= 0) {
                images[i] = img;
            }
        }
        return img;
    }

    public static final Image loadImage(String name) throws IOException {
        return Image.createImage(name);
    }

    public static final void drawImage(Image img, int x, int y, int anchor) {
        graphics.drawImage(img, x, y, anchor);
    }

    public static final void drawImageIndex(int i, int x, int y, int anchor) {
        graphics.drawImage(images[i], x, y, anchor);
    }
    /**
     * Treats the image as a grid of cols by rows equal cells; a 64-pixel-wide image with 4 columns
     * gives 16-pixel cells, so col 2 starts at x 32 in the source.
     */
    public static final void drawFrame(int index, int x, int y, int cols, int rows, int col, int row) {
        Image img = images[index];
        int w = img.getWidth() / cols;
        int h = img.getHeight() / rows;
        graphics.drawRegion(img, col * w, row * h, w, h, 0, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Clears the bits in index, then sets them from value. For indices other than 0x3 and 0x60 a
     * nonzero value becomes -1, so every bit of index is set. For 0x3 the value is used as given,
     * so setSoundFlag(0x3, 1) sets bit 0 and clears bit 1. For 0x60 the value is shifted into bits 5-6,
     * so setSoundFlag(0x60, 2) stores 0x40.
     */
    public static final void setSoundFlag(int index, int value) {
        if (index != 0x3 && value != 0 && index != 0x60) {
            value = -1;
        }
        if (index == 0x60) {
            value <<= 5;
        }
        // flags is updated before the sound bits are acted on, because playSound checks these bits
        // and would return at once if they were still clear.
        flags = (byte) ((~index & flags) | (index & value));
        if (index == 0x3) {
            if (value == 0) {
                stopMusic();
            } else {
                if (GameCanvas.game == null) {
                    playSound(0);
                }
            }
        }
     }

    public static final int getSoundFlag(int index) {
        if (index == 0x60) {
            // Gives the two-bit value 0 to 3; any other index gives 1 if any of its bits is set in
            // flags.
            return (index & flags) >> 5;
        }
        return (index & flags) > 0 ? 1 : 0;
    }

    /**
     * Stopping runs on its own thread under the instance monitor, so it cannot overlap a playSound
     * thread. Each release step has its own try, so one failure does not skip the rest. The player
     * is taken when the stop is asked for: a playSound thread that asked for it may have started
     * a new player by the time this one runs.
     */
    public static final void stopMusic() {
        final Player old = GMIDlet.getPlayer();
        new Thread() {
            public void run(){
                synchronized(GMIDlet.getInstance()){
            // With currentSound at -1 the old player is left open, but the reference to it is
            // still cleared below.
            if (currentSound >= 0 && old != null) {
                try {
                    old.stop();
                } catch (Exception e) {}
                try {
                    old.deallocate();
                } catch (Exception e) {}
                try {
                    old.close();
                } catch (Exception e) {}
            }
            // Cleared even when no player exists, but not once a newer player has started.
            if (GMIDlet.getPlayer() == old) {
                GMIDlet.setPlayer(null);
                currentSound = -1;
            }
            }
            }
        }.start();
    }

    public static final void playSound(final int index) {
        // The bits are checked before a thread is made, so with sound off nothing is started or
        // stopped.
        if ((flags & 0x3) == 0) { // no sound
            return;
        }
        new Thread() {
            private final int i = index;
            
            public void run() {
                synchronized(GMIDlet.getInstance()) {
        try {
            if (sounds == null || i < 0 || i >= sounds.length || sounds[i] == null) {
                if (i == 1 && currentSound >= 0) { // requested music missing: stop the current one
                    stopMusic();
                }
                return;
            }

            if (currentSound >= 0 && GMIDlet.getPlayer() != null) {
                // Sounds 0 and 1 loop forever, so asking for the one already playing leaves it
                // running. Any other request stops and closes the current player first, even one
                // that has finished.
                if (currentSound == i && (i == 0 || i == 1) && GMIDlet.getPlayer().getState() == Player.STARTED) { // don't restart music
                    return;
                } else {
                    // The stop thread waits on the same monitor, so it runs only after this run
                    // returns; the old player can keep sounding until then, while the new one is
                    // created.
                    stopMusic();
                }
            }

            if (sounds[i] instanceof byte[]) {
                byte[] sdata = (byte[]) sounds[i];
                // A sampled sound's last byte indexes mimeSubtypes and is not part of the audio
                // passed to the player.
                InputStream bais = new ByteArrayInputStream(sdata, 0, sdata.length - 1); // strip MIME type index
                Player player = null;
                try {
                    player = Manager.createPlayer(bais, "audio/" + getMimeSubtypes()[sdata[sdata.length - 1]]);
                    player.realize();
                    player.prefetch();
                    player.addPlayerListener(GMIDlet.getInstance());
                    // A loop count of -1 repeats sounds 0 and 1 without end; other sounds play
                    // once.
                    player.setLoopCount(i == 1 || i == 0 ? -1 : 1);
                    player.start();
                    // currentSound and player change only after start succeeds, so a failed load
                    // leaves the previous state in place.
                    currentSound = i;
                    GMIDlet.setPlayer(player);
                } catch (Exception sfx) {
                    // If createPlayer itself threw, player is still null and the failed close is
                    // caught here.
                    try { player.close(); } catch (Exception e) {}
                } finally {
                    try { bais.close(); } catch (IOException iofin) {}
                }
            } else {
                // A tone holds note, duration and volume in the order Manager.playTone takes them,
                // and it leaves player and currentSound unchanged.
                short[] tdata = (short[])sounds[i];
                try { Manager.playTone(tdata[0], tdata[1], tdata[2]); } catch (Exception e) {}
            }
        } catch (Exception e) {}
        }
        }
        }.start();
    }

    public static final void readSounds(DataInputStream strm) throws IOException {
        // There are always 14 slots, and one decoded sound object is shared by every slot listed
        // for it.
        sounds = new Object[14];
        Object sound = null;
        int len = strm.readShort();
        
        while (len-- > 0) {
        try {
            int tag = strm.readByte();
            switch (tag) {
            case 4:
                // Tag 4 holds sampled data: a short length and then length + 1 bytes, the last
                // being the MIME index.
                sound = new byte[strm.readShort() + 1]; // extra byte for MIME subtype index
                strm.readFully((byte[]) sound);
             break;
            case 5:
                // Tag 5 holds a tone: a byte note, a short duration and a byte volume.
                sound = new short[3];
                ((short[]) sound)[0] = strm.readByte();
                ((short[]) sound)[1] = strm.readShort();
                ((short[]) sound)[2] = strm.readByte();
                break;
            default:
                // Any other tag ends reading, since len is 0 when the loop condition is next
                // checked.
                len = 0;
                continue;
            }
            // A short count of slot numbers follows, each a byte giving a slot in sounds.
            int count = strm.readShort();
            while (count-- > 0) {
                sounds[strm.readByte()] = sound;
            }
            strm.readShort(); // not currently using this
        } catch (Exception e) {
        }
        }
    }

    /**
     * Registered on every sampled player, but player events are ignored.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
    }

    public static final void readObjects(DataInputStream strm) throws IOException {
        int i = 0;
        int count = imageTotal - imageStart;
        int n, npush, ncount;

        // Each call decodes a whole animation into consecutive slots, and i skips ahead by its
        // frame count.
        for (i = 0; i < count; ) {
            loadFrames(strm, imageStart + i, -1);
            i += imageFlags[imageStart + i] & 0x7f;
        }

        i = 0;

        title = strm.readUTF();
        author = strm.readUTF();

        extra = new byte[strm.readShort()];
        strm.readFully(extra, 0, extra.length);
 
        // Stays -1 unless some label carries a caption record (tag 3); if several do, the last one
        // wins.
        captionIndex = -1;
        strm.readShort();
        
        labels = new String[count];
        heights = new byte[count];
        textWidths = new byte[count];
        offsetX = new byte[count];
        offsetY = new byte[count];
        centered = new boolean[count];
        flagged = new boolean[count];
        extraData = new byte[count][];
        styles = new byte[count];
        spacing = new byte[count];
        
        strm.readShort();
        for (i = 0; i < count; ++i) {
            n = i + imageStart;
            npush = imageFlags[n] & 0x7f;
            labels[i] = strm.readUTF();
            int strlen = labels[i].length();
            // Label height comes from the object's own image, not from a font.
            heights[i] = (byte)images[n].getHeight();
            centered[i] = false;
            extraData[i] = null;
            styles[i] = 0;
            
            ncount = strm.readShort();
            // Each label carries ncount tagged property records; an unknown tag reads no further
            // bytes.
            while (--ncount >= 0) {
                switch (strm.readByte()) {
                case 0:
                    centered[i] = strm.readBoolean();
                    break;
                case 1:
                    extraData[i] = new byte[ strm.readShort() ];
                    strm.readFully(extraData[i]);
                    break;
                case 2:
                    styles[i] = strm.readByte();
                    break;
                case 3:
                    caption = new byte[ strm.readShort() ];
                    strm.readFully(caption);
                    captionIndex = (byte)i;
                    currentFontSize = defaultFontSize;
                    break;
                case 4:
                    // Sets both the default size and the current size; a later caption record
                    // resets the current size to this default.
                    currentFontSize = defaultFontSize = strm.readByte();
                    break;
                case 5:
                    offsetX[i] = strm.readByte();
                    break;
                case 6:
                    offsetY[i] = strm.readByte();
                    break;
                case 7:
                    flagged[i] = strm.readByte() != 0;
                    break;
                case 8:
                    spacing[i] = strm.readByte();
                    break;
                default:
                }
            }
            
            // Labels with extra data get a width of -1, and a spacing that is zero or negative
            // falls back to the first extra byte. Otherwise the width is the image width divided
            // by 25 plus the label length if centered, or 50 plus it if not: a 200-pixel image
            // with "abc" gives 7 centered and 3 otherwise.
            if (extraData[i] != null) {
                textWidths[i] = -1;
                if (spacing[i] <= 0) {
                    spacing[i] = extraData[i][0];
                }
            } else if (centered[i]) {
                textWidths[i] = (byte)(images[n].getWidth() / (25 + strlen));
            } else {
                textWidths[i] = (byte)(images[n].getWidth() / (50 + strlen));
            }
            
            // duplicate label for following frames if required
            while (--npush > 0) {
                labels[i+1] = labels[i];
                strlen = labels[i+1].length();
                heights[i+1] = heights[i];
                textWidths[i+1] = textWidths[i];
                centered[i+1] = centered[i];
                extraData[i+1] = extraData[i];
                styles[i+1] = styles[i];
                spacing[i+1] = spacing[i];
                offsetX[i+1] = offsetX[i];
                offsetY[i+1] = offsetY[i];
                flagged[i+1] = flagged[i];
                ++i;
            }
        }
    }

    /**
     * Only str is used: it is measured in the system font at small size, and index and indent have
     * no effect.
     */
    public static final int textWidth(int index, String str, int indent) {
        int px = 0;
        int width = 0;
            width = Font.getFont(0,0,Font.SIZE_SMALL).stringWidth(str);
            return width;
    }

    /**
     * Returns without drawing when the object index falls past the end of images.
     */
    public static final void drawText(int index, String str, int x, int y, int anchor) {
        if((imageStart + index) >= images.length) {
            return;
        }
        Image img = images[imageStart + index];
        final boolean isCentered = centered[index];
        
        // Turns the anchor into a top-left point: a 40-pixel-wide string anchored HCENTER at x 100
        // is drawn from x 80. Vertical shifts use the label's stored height rather than the font
        // height.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(index, str, 0);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth(index, str, 0) >> 1;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= heights[index];
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= heights[index] >> 1;
        }
        
        graphics.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
        graphics.drawString(str, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Returns -1 before labels are loaded or when i is past the end. Otherwise it adds a quarter
     * of the height plus 3, so a height of 16 gives 23.
     */
    public static final int getLabelHeight(int i) {
        if ((heights == null) || (i >= heights.length)) {
            return -1;
        }
        // label height and a bit of padding
        return heights[i] + (heights[i] >> 2) + 3;
    }

    /**
     * The first short must be at least the total of all group counts, or the writes run past
     * table. Image indices are stored relative to imageTotal, so they point into the extra
     * slots.
     */
    public static void readTable(DataInputStream strm) throws IOException {
        // each entry is four bytes read from the stream followed by an image index
        table = new byte[strm.readShort() * 5];
        // pc is the write position; entry j starts at table[j * 5].
        int pc = 0;
        for (int pcount = strm.readShort(); pcount > 0; --pcount) {
            short count = strm.readShort();
            // One image index is shared by each entry in this group; with imageTotal 20, a stored
            // byte of 3 gives 23.
            byte index = (byte)(strm.readByte() + imageTotal);
            while (count > 0) {
                strm.readFully(table, pc, 4);
                pc += 4;
                table[pc++] = index;
                --count;
            }
        }
    }
    
    public static GMIDlet getInstance() {
        return instance;
    }

    public static Player getPlayer() {
        return player;
    }

    /**
     * Returns the value just stored.
     */
    public static Player setPlayer(Player p) {
        return player = p;
    }

    public static String[] getMimeSubtypes() {
        return mimeSubtypes;
    }
}
