/*
 * Serialises a level defined in a test into the byte layout read by the game's level loaders, so
 * tests can build their own maps. Callers fill rows, inventory, the script fields and the object
 * lists, and then call bytes(). bytes() writes the map section through writeMap, then the
 * inventory, the start script, and each object list as a short count followed by its entries, in a
 * fixed order. Sprite positions are given as cells and turned into pixels by sprite. Each list
 * entry is a raw int array whose meaning depends on its list.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A level built in a test, written the way TileMapRenderer.load and GameScreen.loadLevelData read
 * it. Map tiles are digits: 1 floor, 2 wall (attribute 1), 3 upper level (32), 4 and 5 vertical
 * ramps (8, 16), 6 and 7 horizontal ramps (64, -128). Sprite kinds are the game's /spr entries.
 */
public class Level {
    /**
     * These are sprite kinds written before a sprite's properties; RECORD and EXTRA lists share
     * one entry layout.
     */
    static final int RECORD = 0, CRATE = 1, ACTOR = 3, BLOCKER = 4, EXTRA = 8;

    /**
     * Every row must be as long as rows[0], because the map width is taken from that row alone.
     */
    final String[] rows;
    /**
     * These are four arrow counts, written one byte each in array order.
     */
    int[] inventory = new int[4];
    /**
     * A negative value writes an empty start-script list; 0 or more writes one entry running that
     * script.
     */
    int startScript = -1;
    short[][] scripts = new short[0][];
    /**
     * The arrays are written raw after a count of entries: two bytes per entry for masks and
     * triggerIds, three bytes per entry for mapTriggers.
     */
    byte[] masks = {}, triggerIds = {}, mapTriggers = {};
    /**
     * Each int[] holds raw bytes or cell coordinates: blockers hold two property values, records
     * and extras hold a direction then a column and row, and triggers hold two bytes then a script
     * id.
     */
    final List<int[]> blockers = new ArrayList<>(), records = new ArrayList<>(), extras = new ArrayList<>(),
            crates = new ArrayList<>(), actors = new ArrayList<>(), switches = new ArrayList<>(),
            walls = new ArrayList<>(), keys = new ArrayList<>(), triggers = new ArrayList<>(),
            doors = new ArrayList<>(), arrows = new ArrayList<>();

    Level(String... rows) {
        this.rows = rows;
    }

    static int[] at(int... values) {
        return values;
    }

    /**
     * Returns this, so levels can be built in one chained expression.
     */
    Level record(int dir, int col, int row) {
        records.add(at(dir, col, row));
        return this;
    }

    byte[] bytes() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        writeMap(out);
        for (int count : inventory) {
            out.writeByte(count);
        }
        // The start script is written in the same shape as a trigger's script list: a count of 1,
        // a 0 byte and the script id.
        if (startScript >= 0) {
            out.writeShort(1);
            out.writeByte(0);
            out.writeByte(startScript);
        } else {
            out.writeShort(0);
        }
        // Each blocker writes four keyed properties. Keys 1 and 2 take b[0] and b[1] as given,
        // with no cell-to-pixel step.
        out.writeShort(blockers.size());
        for (int[] b : blockers) {
            out.writeByte(BLOCKER);
            out.writeShort(4);
            out.writeByte(1);
            out.writeShort(b[0]);
            out.writeByte(2);
            out.writeShort(b[1]);
            out.writeByte(12);
            out.writeBoolean(true);
            out.writeByte(5);
            out.writeBoolean(false);
        }
        writeRecords(out, records, RECORD);
        writeRecords(out, extras, EXTRA);
        out.writeShort(crates.size());
        for (int[] c : crates) {
            sprite(out, CRATE, c[0], c[1]);
        }
        out.writeShort(actors.size());
        for (int[] a : actors) {
            sprite(out, ACTOR, a[0], a[1]);
        }
        out.writeShort(switches.size());
        for (int[] s : switches) {
            out.writeByte(0);
            cell(out, s);
        }
        out.writeShort(walls.size());
        for (int[] w : walls) {
            cell(out, w);
        }
        out.writeShort(keys.size());
        for (int[] k : keys) {
            cell(out, k);
        }
        out.writeShort(triggers.size());
        for (int[] t : triggers) {
            out.writeByte(t[0]);
            out.writeByte(t[1]);
            out.writeShort(1);
            out.writeByte(0);
            out.writeByte(t[2]);
        }
        out.writeShort(doors.size());
        for (int[] d : doors) {
            out.writeByte(0);
            cell(out, d);
        }
        out.writeShort(arrows.size());
        for (int[] a : arrows) {
            cell(out, a);
        }
        return bytes.toByteArray();
    }

    void writeMap(DataOutputStream out) throws IOException {
        // The width and height come before the tiles, which are written row by row, one byte per
        // digit.
        out.writeShort(rows[0].length());
        out.writeShort(rows.length);
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                out.writeByte(c - '0');
            }
        }
        out.writeByte(5);
        out.writeByte(4);
        // These are five entries, for ids 3 to 7, each written as a short followed by the same id
        // as a byte.
        for (int id = 3; id <= 7; id++) {
            out.writeShort(id);
            out.writeByte(id);
        }
        out.writeByte(0);
        // These are tile and attribute pairs, matching the class comment; -128 is the byte form of
        // 128. Twelve bytes give a count of 6.
        byte[] attrs = {2, 1, 3, 32, 4, 8, 5, 16, 6, 64, 7, -128};
        pairs(out, attrs, 2);
        pairs(out, masks, 2);
        pairs(out, triggerIds, 2);
        pairs(out, mapTriggers, 3);
    }

    private static void pairs(DataOutputStream out, byte[] values, int size) throws IOException {
        // The count is the number of entries, not the number of bytes: three mapTrigger entries
        // are 9 bytes with a count of 3.
        out.writeShort(values.length / size);
        out.write(values);
    }

    private static void writeRecords(DataOutputStream out, List<int[]> list, int kind) throws IOException {
        out.writeShort(list.size());
        for (int[] r : list) {
            // The short 0 between the direction and the sprite adds no bytes of its own.
            out.writeByte(r[0]);
            out.writeShort(0);
            sprite(out, kind, r[1], r[2]);
        }
    }

    /** A sprite on a cell; actors may be pushed at 8 px a tick. */
    private static void sprite(DataOutputStream out, int kind, int col, int row) throws IOException {
        out.writeByte(kind);
        out.writeShort(kind == ACTOR ? 3 : 2);
        out.writeByte(1);
        // The cell is turned into pixels as column*16+8 and row*16+14; for example, column 2 and
        // row 1 give (40, 30).
        out.writeShort(col * 16 + 8);
        out.writeByte(2);
        out.writeShort(row * 16 + 14);
        // Only actors get the third property, which is why the property count above is 3 instead
        // of 2.
        if (kind == ACTOR) {
            out.writeByte(8);
            out.writeByte(8);
        }
    }

    /**
     * The values are written as single bytes and closed with a short 0.
     */
    private static void cell(DataOutputStream out, int[] values) throws IOException {
        for (int b : values) {
            out.writeByte(b);
        }
        out.writeShort(0);
    }
}
