import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes every resource the game reads into the folder given as the argument (the build's
 * classes folder). The layouts mirror the readers in src/main/java. Art is a blank placeholder:
 * every image is one flat colour, sized as the code draws from it. Sound is one short silent WAV.
 */
public class Resources {
    static File dir;
    static DataOutputStream out;

    // Sprite image files /s<k>: k is the TABLE group's image index.
    static final int S_RECORD = 0, S_INTRO = 1, S_BAR = 2, S_CRATE = 3, S_CURSOR = 4, S_ACTOR = 8,
            S_BLOCKER = 9, S_POINTER = 10, S_DOOR = 11, S_EFFECT = 12, S_EXTRA = 13, SPRITE_IMAGES = 14;
    // TABLE entries, numbered in the order they are written.
    static final int E_RECORD = 0, E_INTRO = 1, E_BAR = 2, E_CRATE = 22, E_CURSOR = 23, E_ACTOR = 31,
            E_BLOCKER = 32, E_POINTER = 33, E_DOOR = 34, E_EFFECT = 35, E_EXTRA = 36, ENTRIES = 37;
    // Registry indices in /spr.
    static final int RECORD = 0, CRATE = 1, CURSOR = 2, ACTOR = 3, BLOCKER = 4, POINTER = 5, DOOR = 6,
            EFFECT = 7, EXTRA = 8;

    public static void main(String[] args) throws IOException {
        dir = new File(args[0]);
        dir.mkdirs();
        writeStart();
        writeSprites();
        writeTexts();
        writeLevels();
    }

    static void open(String name) throws IOException {
        out = new DataOutputStream(new FileOutputStream(new File(dir, name)));
    }

    static void close() throws IOException {
        out.close();
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }

    /** Image record as GMIDlet.readImage and loadFrames read it: a flag byte, a length, the PNG. */
    static void image(int w, int h, int rgb) throws IOException {
        byte[] data = w == 0 ? new byte[0] : png(w, h, rgb);
        out.writeByte(0);
        out.writeShort(data.length);
        out.write(data);
    }

    static void strings(String... list) throws IOException {
        out.writeShort(list.length);
        for (String s : list) {
            out.writeUTF(s);
        }
    }

    static void bytes(int... list) throws IOException {
        out.writeShort(list.length);
        for (int b : list) {
            out.writeByte(b);
        }
    }

    /**
     * Sprite.readFrames. A variant is {type, left, top, right, bottom, then x, y, entry per block};
     * a sequence is {repeat, endFlags, then duration, variant per step}, always mode 4.
     */
    static void sprite(int[][] variants, int[][] sequences) throws IOException {
        out.writeShort(variants.length);
        for (int[] v : variants) {
            out.writeShort((v.length - 5) / 3);
            for (int i = 0; i < 5; i++) {
                out.writeByte(v[i]);
            }
            for (int i = 5; i < v.length; i += 3) {
                out.writeByte(v[i]);
                out.writeByte(v[i + 1]);
                out.writeShort(v[i + 2]);
            }
        }
        out.writeShort(sequences.length);
        for (int[] s : sequences) {
            out.writeShort((s.length - 2) / 2);
            out.writeByte(4);
            out.writeByte(s[0]);
            out.writeByte(s[1]);
            for (int i = 2; i < s.length; i++) {
                out.writeShort(s[i]);
            }
        }
    }

    /** One block on one TABLE entry, drawn at (x, y) from the sprite's origin. */
    static int[] block(int x, int y, int entry) {
        return new int[] {1, x, y, -x, 1, x, y, entry};
    }

    /** count sequences of one 4-update step each, showing variant 0, or variant i with own set. */
    static int[][] steps(int count, boolean own) {
        int[][] all = new int[count][];
        for (int i = 0; i < count; i++) {
            all[i] = new int[] {0, 0, 4, own ? i : 0};
        }
        return all;
    }

    static void writeStart() throws IOException {
        open("disney.png");
        out.write(png(64, 32, 0x2060C0));
        close();

        open("l0");
        out.writeShort(0);
        // Key table: 0 run, 1 pause, 3/4 fire, 7-10 up, down, left, right, 11 select, 12 back.
        out.write(new byte[] {6, 7, 0, 5, 5, 0, 0, 1, 2, 3, 4, 6, 7, 0, 0});
        out.writeByte(23);
        out.writeByte(3);
        out.writeByte(SPRITE_IMAGES);
        out.writeShort(ENTRIES);
        out.writeShort(14);
        group(S_RECORD, 0, 0, 12, 14);
        group(S_INTRO, 0, 0, 48, 48);
        out.writeShort(20);
        out.writeByte(S_BAR);
        for (int p = 0; p < 20; p++) {
            entry(0, 0, 5 * (p + 1), 6);
        }
        group(S_CRATE, 0, 0, 14, 14);
        for (int k = 0; k < 4; k++) {
            out.writeShort(2);
            out.writeByte(S_CURSOR + k);
            entry(0, 0, 16, 2);
            entry(0, 0, 2, 16);
        }
        group(S_ACTOR, 0, 0, 12, 12);
        group(S_BLOCKER, 0, 0, 16, 16);
        group(S_POINTER, 0, 0, 8, 8);
        group(S_DOOR, 0, 0, 16, 32);
        group(S_EFFECT, 0, 0, 16, 16);
        group(S_EXTRA, 0, 0, 12, 14);
        // Loading bar: step p of sequence 0 shows variant p, a bar 5 * (p + 1) px long.
        int[][] bar = new int[20][];
        int[] steps = new int[42];
        for (int p = 0; p < 20; p++) {
            bar[p] = new int[] {1, -50, 0, 50, 41, -50, -6, E_BAR + p};
            steps[2 + 2 * p] = 1000;
            steps[3 + 2 * p] = p;
        }
        sprite(bar, new int[][] {steps});
        close();

        open("lang");
        strings("en", "en");
        close();

        open("sp__en");
        sprite(new int[][] {block(-24, -24, E_INTRO)}, new int[][] {{0, 0, 1000, 0}});
        close();

        open("l");
        int[][] sizes = {{16, 16}, {16, 16}, {0, 0}, {16, 16}, {66, 10}, {8, 24}, {10, 10}, {8, 8}, {16, 404},
                {16, 8}, {64, 16}, {16, 16}, {16, 16}, {16, 16}, {16, 16}, {11, 44}, {8, 8}, {64, 16}, {16, 24},
                {16, 16}, {19, 11}, {0, 0}, {0, 0}};
        int[] colours = {0x404040, 0x60A040, 0, 0x000080, 0xFFFFFF, 0x000080, 0xC00000, 0x808080, 0xE0A000,
                0x505050, 0xFFD000, 0x7090B0, 0x40A0FF, 0x40C040, 0xFF8040, 0xFFFFFF, 0x890E0B, 0xC47841,
                0x008000, 0x90C0E0, 0x000000, 0, 0};
        for (int i = 0; i < 23; i++) {
            image(sizes[i][0], sizes[i][1], colours[i]);
        }
        out.writeByte(5);  // levelCount
        out.writeByte(4);  // splitIndex
        out.writeByte(POINTER);
        out.writeByte(EFFECT);
        out.writeByte(RECORD);
        out.writeByte(RECORD);
        out.writeByte(CURSOR);
        out.writeByte(DOOR);
        out.writeByte(RECORD);  // hud: needs 16 sequences
        bytes(0, 0, 0, 0, 0);  // mapData: every level uses tileset /t0
        bytes();
        bytes(8, 8, 8, 8, 8, 8, 8, 8);
        bytes(6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6);
        out.writeByte(RECORD);  // lastLevelId: a failed run picks one of the tips
        out.writeByte(CRATE);  // startSpriteId: a win shows labels[0]
        out.writeShort(1);
        bytes(new int[16]);  // frames[0]: no edge strips
        out.writeShort(0);
        out.writeShort(1);
        out.writeByte(4);
        byte[] wav = silentWav();
        out.writeShort(wav.length);
        out.write(wav);
        out.writeByte(1);  // audio/x-wav
        bytes(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13);
        out.writeShort(0);
        close();

        open("font");
        for (int i = 0; i < 3; i++) {
            image(8, 12, 0);
        }
        out.writeUTF("game");
        out.writeUTF("");
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
        for (int i = 0; i < 3; i++) {
            out.writeUTF("f" + i);
            out.writeShort(0);
        }
        close();
    }

    static void writeSprites() throws IOException {
        int[][] sizes = {{12, 14}, {48, 48}, {100, 6}, {14, 14}, {16, 16}, {16, 16}, {16, 16}, {16, 16},
                {12, 12}, {16, 16}, {8, 8}, {16, 32}, {16, 16}, {12, 14}};
        int[] colours = {0x2040FF, 0xFF60C0, 0x20A020, 0xA06020, 0x00FF00, 0xFFFF00, 0xFF0000, 0xFFFFFF,
                0x808000, 0x602080, 0xFF0000, 0x806040, 0xFFFF80, 0xFF8000};
        for (int k = 0; k < SPRITE_IMAGES; k++) {
            open("s" + k);
            image(sizes[k][0], sizes[k][1], colours[k]);
            close();
        }

        open("spr");
        out.writeShort(9);
        // Records: the game picks sequences 0-19 by state; every one shows the same block.
        sprite(new int[][] {block(-6, -14, E_RECORD)}, steps(20, false));
        sprite(new int[][] {block(-7, -14, E_CRATE)}, steps(1, false));
        // Cursor: sequence k (free, over an arrow, blocked, placing) draws an outline from image k.
        int[][] cursor = new int[4][];
        for (int k = 0; k < 4; k++) {
            int h = E_CURSOR + 2 * k;
            cursor[k] = new int[] {1, 0, 0, 16, 16, 0, 0, h, 0, 14, h, 0, 0, h + 1, 14, 0, h + 1};
        }
        sprite(cursor, steps(4, true));
        sprite(new int[][] {block(-6, -13, E_ACTOR)}, steps(1, false));
        sprite(new int[][] {block(0, 0, E_BLOCKER)}, steps(1, false));
        sprite(new int[][] {block(0, 0, E_POINTER)}, steps(1, false));
        sprite(new int[][] {block(0, 0, E_DOOR)}, steps(1, false));
        // The trigger effect plays once and hides.
        sprite(new int[][] {block(-8, -14, E_EFFECT)}, new int[][] {{1, 2, 6, 0}});
        sprite(new int[][] {block(-6, -14, E_EXTRA)}, steps(20, false));
        close();
    }

    static void writeTexts() throws IOException {
        String[] texts = new String[35];
        java.util.Arrays.fill(texts, "");
        texts[0] = "OK";
        texts[1] = "Quit";
        texts[3] = "Options";
        texts[4] = "Play";
        texts[5] = "Quit to the main menu?";
        texts[6] = "Play";
        texts[7] = "Help";
        texts[8] = "About";
        texts[9] = "Challenge";
        texts[11] = "Language";
        texts[12] = "English";
        texts[13] = "Exit";
        texts[14] = "Back";
        texts[15] = "Select";
        texts[16] = "Change";
        texts[17] = "Continue";
        texts[18] = "Sound";
        texts[21] = "On";
        texts[22] = "Off";
        texts[23] = "Yes";
        texts[24] = "No";
        texts[28] = "Level";
        texts[31] = "Loading...";
        texts[33] = "Speed";
        texts[34] = "Lessons";
        open("text_en");
        strings(texts);
        strings("Well done! The record reached its goal.", "Level complete!");
        strings("Tip: place an arrow where the record has to turn.",
                "Tip: press Fire on one of your arrows to take it back.",
                "Tip: keys open gates and switches open walls.");
        strings("The orange walker pushes a record that stands in its way. Give that record an arrow to the goal.",
                "Lead the record to its goal. Move the cursor with the arrow keys, press Fire, then Down to place"
                + " your arrow where the record has to turn. Start the run with the left soft key; press it again"
                + " to stop. Fire on your own arrow takes it back.");
        close();

        open("help_en");
        strings("Lead the walking records to their goal.",
                "Arrows or 2 4 6 8: move the cursor.",
                "Fire or 5, then a direction: place an arrow from your stock.",
                "Left soft key or 0: start the run, or stop it.");
        strings("Records walk straight on and turn on arrows.",
                "Fire on your own arrow takes it back.",
                "Walls stop records. A key opens a gate, a switch its walls.",
                "Records push boxes.",
                "Right soft key: pause.");
        close();

        open("about_en");
        strings("A puzzle game", "", "Version 1.0");
        close();
    }

    static void writeLevels() throws IOException {
        // Tileset /t0: tile k is drawn for map tile id k + 1; the second row is under gates.
        BufferedImage img = new BufferedImage(112, 32, BufferedImage.TYPE_INT_RGB);
        int[] tiles = {0xC8C8A0, 0x404040, 0xA0D0FF, 0x80B060, 0x609040, 0xB080C0, 0x906CA0};
        for (int x = 0; x < 112; x++) {
            for (int y = 0; y < 32; y++) {
                img.setRGB(x, y, y < 16 ? tiles[x / 16] : 0x804000);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        open("t0");
        out.writeByte(0);
        out.writeShort(bytes.size());
        out.write(bytes.toByteArray());
        close();

        // Scripts: 0 is level 0's start script, 1 is level 4's. The first short is the pass limit.
        open("s");
        out.writeShort(2);
        script(1, 6, 0, 1, 0, 0);
        // Message, then during the run: freeze input, pan to the goal, show the blocker, follow
        // record 0 again, free input.
        script(1, 6, 3, 0, 0, 0, 2, 0, 0, 9, 200, 30, 8, 52, 0, 0, 0, 1, 0, 8, 3, 0);
        close();

        // Level 0. Solution: Right x3, Fire, Down (the arrow), left soft key.
        open("0");
        map("11111111", "11111111", "11111111", "11111111", "11111111", "11111111");
        out.write(new byte[] {0, 1, 0, 0});
        out.writeShort(1);
        out.writeByte(0);
        out.writeByte(0);
        out.writeShort(0);
        recordAndCrate(5, 4);
        empty(7);
        close();

        // Level 1: walls, a key and the gate it opens, a permanent and a one-shot level arrow.
        // Solution: Right, Down x4, Fire, Up, left soft key.
        open("1");
        map("111111111", "111111111", "111111111", "111122211", "111111111", "112111111", "111111111");
        out.write(new byte[] {1, 0, 0, 0});
        empty(2);
        recordAndCrate(3, 3);
        empty(2);
        out.writeShort(1);
        cell(1, 4, 5);
        out.writeShort(1);
        cell(3, 1);
        empty(2);
        out.writeShort(2);
        cell(5, 7, 1);
        cell(2, 7, 5);
        close();

        // Level 2: a switch opens two walls and flips a door; the record crosses a trigger.
        // Solution: Right, Fire, Down, Down x2, Fire, Right, left soft key.
        open("2");
        map("111111111", "111111111", "111111111", "111111111", "111111111", "111111111", "111111111");
        out.write(new byte[] {0, 1, 0, 1});
        empty(2);
        recordAndCrate(8, 3);
        out.writeShort(0);
        out.writeShort(3);
        switchTo(3, 2, 6, 3);
        switchTo(3, 2, 7, 3);
        switchTo(3, 2, 6, 5);
        out.writeShort(2);
        cell(3, 6, 3);
        cell(2, 7, 3);
        out.writeShort(0);
        out.writeShort(1);
        cell(5, 3);
        out.writeShort(1);
        cell(0, 6, 5);
        out.writeShort(0);
        close();

        // Level 3: larger than the screen, an actor to push, ramps up to and down from the upper
        // level. Solution: Right x6, Fire, Down, Down x8, Fire, Right, left soft key.
        open("3");
        String[] rows = new String[14];
        java.util.Arrays.fill(rows, "1111111111111111");
        rows[3] = "1111111151111111";
        rows[4] = "1111111133311111";
        rows[5] = "1111111133311111";
        rows[6] = "1111111141111111";
        rows[9] = "1111111111733611";
        map(rows);
        out.write(new byte[] {0, 1, 0, 1});
        empty(2);
        recordAndCrate(15, 9);
        out.writeShort(1);
        thing(ACTOR, 4, 1, 8, 8);
        empty(6);
        close();

        // Level 4: two records, an extra record that pushes the second one along, a blocker the
        // script shows. Solution: Right x7, Up x4, Fire, Right, left soft key.
        open("4");
        map("11111111111111", "11111111111111", "22222222212222", "11111111111111", "11111111111111",
                "11111111111111", "11111111111111", "11111111111111");
        out.write(new byte[] {0, 0, 0, 1});
        out.writeShort(1);
        out.writeByte(0);
        out.writeByte(1);
        out.writeShort(1);
        out.writeByte(BLOCKER);
        out.writeShort(4);
        out.writeByte(1);
        out.writeShort(13 * 16);
        out.writeByte(2);
        out.writeShort(0);
        out.writeByte(12);
        out.writeByte(1);
        out.writeByte(5);
        out.writeByte(0);
        out.writeShort(2);
        record(1, RECORD, 1, 5);
        record(0, RECORD, 2, 3);
        out.writeShort(1);
        record(1, EXTRA, 0, 3);
        out.writeShort(1);
        thing(CRATE, 12, 1);
        empty(7);
        close();
    }

    /** The map part: tile ids as digits. Ids 3-7 draw tileset tiles 2-6. */
    static void map(String... rows) throws IOException {
        out.writeShort(rows[0].length());
        out.writeShort(rows.length);
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                out.writeByte(c - '0');
            }
        }
        out.writeByte(5);
        out.writeByte(4);
        for (int id = 3; id <= 7; id++) {
            out.writeShort(id);
            out.writeByte(id);
        }
        out.writeByte(0);
        // Attributes: 2 wall, 3 upper level, 4 and 5 vertical ramps, 6 and 7 horizontal ramps.
        int[] attrs = {2, 1, 3, 32, 4, 8, 5, 16, 6, 64, 7, -128};
        out.writeShort(attrs.length / 2);
        for (int b : attrs) {
            out.writeByte(b);
        }
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(0);
    }

    /** One record at (1, 1) facing east, no extra records, and one crate. */
    static void recordAndCrate(int col, int row) throws IOException {
        out.writeShort(1);
        record(1, RECORD, 1, 1);
        out.writeShort(0);
        out.writeShort(1);
        thing(CRATE, col, row);
    }

    /** A sprite on a cell, with more one-byte tags (tag, value) after the position. */
    static void thing(int kind, int col, int row, int... tags) throws IOException {
        out.writeByte(kind);
        out.writeShort(2 + tags.length / 2);
        out.writeByte(1);
        out.writeShort(col * 16 + 8);
        out.writeByte(2);
        out.writeShort(row * 16 + 14);
        for (int b : tags) {
            out.writeByte(b);
        }
    }

    static void record(int dir, int kind, int col, int row) throws IOException {
        out.writeByte(dir);
        out.writeShort(0);
        thing(kind, col, row);
    }

    /** A switch, wall, key, trigger, door or arrow entry: its bytes, then the ignored short. */
    static void cell(int... values) throws IOException {
        for (int b : values) {
            out.writeByte(b);
        }
        out.writeShort(0);
    }

    static void switchTo(int col, int row, int targetCol, int targetRow) throws IOException {
        cell(0, col, row, targetCol, targetRow);
    }

    /** Empty lists for the last n kinds of level content. */
    static void empty(int n) throws IOException {
        for (int i = 0; i < n; i++) {
            out.writeShort(0);
        }
    }

    static void script(int... values) throws IOException {
        out.writeShort(values.length * 2);
        for (int v : values) {
            out.writeShort(v);
        }
    }

    static void group(int image, int u, int v, int w, int h) throws IOException {
        out.writeShort(1);
        out.writeByte(image);
        entry(u, v, w, h);
    }

    static void entry(int u, int v, int w, int h) throws IOException {
        out.writeByte(u);
        out.writeByte(v);
        out.writeByte(w);
        out.writeByte(h);
    }

    static byte[] silentWav() throws IOException {
        int samples = 400;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream wav = new DataOutputStream(bytes);
        wav.writeBytes("RIFF");
        wav.writeInt(Integer.reverseBytes(36 + samples));
        wav.writeBytes("WAVEfmt ");
        wav.writeInt(Integer.reverseBytes(16));
        wav.writeShort(Short.reverseBytes((short) 1));
        wav.writeShort(Short.reverseBytes((short) 1));
        wav.writeInt(Integer.reverseBytes(8000));
        wav.writeInt(Integer.reverseBytes(8000));
        wav.writeShort(Short.reverseBytes((short) 1));
        wav.writeShort(Short.reverseBytes((short) 8));
        wav.writeBytes("data");
        wav.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            wav.writeByte(128);
        }
        return bytes.toByteArray();
    }
}
