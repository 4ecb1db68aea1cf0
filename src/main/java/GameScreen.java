/*
 * Runs one level of a tile puzzle: records walk the grid, turn on arrow tiles and push objects,
 * while the player steers a cursor to place or collect arrows. initGame loads the level through
 * loadLevelData, which builds the map, the sprite arrays and tileFlags, a per-cell bit field that
 * the drawing, cursor, movement and trigger methods all read and rewrite. resetLevel fills the
 * spawn fields that restoreLevelState copies back after each run. Each update call is one tick of
 * about 70 ms covering messages, the run toggle, countdowns, triggers, tile-aligned movement
 * decisions and the camera, then repaints through paint.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

// Game state management and rendering:
// level loading, player input, record movement and tile gimmicks.
public class GameScreen {
    // Constants
    private int lookahead = 200;

    // Core state
    private static int arrowHeight;
    /**
     * Set by resize from the height of font 2; the message box advances fontHeight + 2 px per line
     * and sizes itself from it.
     */
    private static int fontHeight;
    /**
     * Returned by update as its result; stop() sets it, so update returns true from then on.
     */
    private boolean stopped = false;

    // Timing
    public boolean started;
    private boolean timing;
    /**
     * Sum of tick gaps below 1000 ms gathered in update while timing is on and the screen is not
     * suspended; longer gaps are dropped, so a stall does not count as play time.
     */
    private long accumulatedTime;
    public long lastTickTime;

    // Display and host
    public static GMIDlet screen;
    /**
     * The canvas this screen draws on; update, paint, resetLevel and initGame use it for repaint
     * requests, the canvas height, the loading screen and saved data blocks.
     */
    private GameCanvas host;
    /**
     * While true, paint draws nothing, key events are dropped and update skips its whole game
     * step. resetLevel sets it and resume clears it, so initGame must call resume after
     * resetLevel.
     */
    private boolean suspended;

    // Frame timing
    public static boolean loading;
    /**
     * Tick value used for pause bookkeeping: suspend and showMessage record it in pauseStart, and
     * resume, the message close paths and runScript add tickCounter - pauseStart to totalPlayTime.
     */
    public static int tickCounter;
    /**
     * Counts update calls; the first tick that sees a value above 1 ends loading and starts play.
     */
    public static int frameCount;
    public static int startFrames;

    // Screen dimensions
    public static int viewOffsetX;
    /**
     * viewOffsetX and viewOffsetY shift the whole game view to centre a map smaller than the
     * screen; paint draws the drifting background only when one of them is positive.
     */
    public static int viewOffsetY;
    public static int screenWidth;
    /**
     * Height of the play area: resize and centerCamera take fullHeight and subtract the 18 px HUD
     * bar, e.g. a 320 px canvas gives 302.
     */
    public static int screenHeight;
    public static int fullHeight;
    /**
     * Vertical offset captured by resize; centerCamera restores viewOffsetY from it before
     * recentring.
     */
    public static int savedOffsetY;

    // Input state
    private int keyState;
    /**
     * Action bit of the most recent key press; handleActions tests it for the fire value 16 and
     * clears it after handling, so one press picks up or toggles only once.
     */
    private int keyAction;
    private static long keyPressTime;

    // Play tracking
    public long totalPlayTime;
    /**
     * Tick at which a pause or message began, or 0 when not paused; whichever path ends the pause
     * adds the gap to totalPlayTime and resets it to 0.
     */
    public long pauseStart;
    /**
     * Set by stop; dispose drops the records and the tileset only when it is true, and initGame
     * clears it for the next level.
     */
    private static boolean disposeRequested;

    // Camera
    private int quarterWidth = screenWidth / 4;
    private int negQuarterHeight = -screenHeight / 4;
    /**
     * Pixels the camera centre moves per tick toward its target. Script opcodes 0 and 1 set it,
     * and a value of 0 or less becomes Integer.MAX_VALUE, so the next move snaps straight to the
     * target.
     */
    private static int scrollStep = 8;
    private int cameraTarget = 0;       // 0=follow first record, 1=follow cursor, 2=script target
    /**
     * Camera target in world pixels; update overwrites it each tick from record 0 (cameraTarget 0)
     * or from the cursor (cameraTarget 1), while with cameraTarget 2 the value a script wrote
     * stays.
     */
    private int targetX;
    private int targetY;
    /**
     * World coordinate shown at the screen centre; the top-left of the view is cameraCenterX -
     * screenWidth / 2, which paint, drawTile, drawTileLayer and drawPlayer all use to convert to
     * screen space.
     */
    private static int cameraCenterX;
    private static int cameraCenterY;
    /**
     * Camera clamp set by loadLevelData: half a screen in from each edge of the map's pixel
     * extent, so a scrolling view never shows past the map.
     */
    private int minCameraX;
    private int minCameraY;
    private int maxCameraX;
    private int maxCameraY;

    // Level objects
    public static TileMapRenderer map;
    /**
     * Walking records; record 0 gives the camera target when cameraTarget is 0, places the cursor
     * and, by its sprite kind, picks tips. drawSprites encodes their indices as 0 to 15.
     */
    public static StoredRecord[] records;
    /**
     * Second set of walkers that can push records and each other; update applies their pushes, and
     * drawSprites encodes them as 16 plus their index.
     */
    public static StoredRecord[] extraRecords;
    /**
     * Overlay sprites read first from the level; paint moves them with the camera, and script
     * opcodes 52 and 54 change their visibility and sequence.
     */
    private Sprite[] blockers;
    private int otherCount;
    public Sprite[] others;
    /**
     * Shared effect sprite, created once from the registry; checkTrigger moves it onto a record
     * standing on a trigger cell and restarts its sequence 0.
     */
    public static Sprite effectSprite;
    /**
     * Cursor sprite. Its position is in tile-corner pixels, the same space as a record's posX - 8
     * and posY - 14, and its sequence 0, 1, 2 or 3 marks a free cell, an arrow cell, a blocked
     * cell or placing mode.
     */
    public static Sprite player;
    /**
     * Static hazards; resetLevel marks each crate's cell in tileFlags so tryMove can find it, and
     * drawSprites encodes them as 32 plus their index.
     */
    private Sprite[] crates;
    private int crateCount;
    /**
     * Pushable objects; tryMove starts one moving with the mover that pushes it, and update stops
     * it on the next decision tick and sets the pusher walking again.
     */
    private Sprite[] actors;
    private int actorCount;
    public int extraRecordCount;
    public int recordCount;
    /**
     * Read from saves by loadState; paint switches on it but has only a default branch, so every
     * value draws the same way.
     */
    public static byte renderMode;
    private long levelStartTime;
    private int loadDelay = 2000;
    private int padding = 20;
    /**
     * The screen currently running; initGame sets it and dispose clears it.
     */
    public static GameScreen current;
    /**
     * Height of a four-line message box: each line takes the label height of font 2 plus 2, and 2
     * more are added.
     */
    private static final int maxMessageHeight = (GMIDlet.getLabelHeight(2) + 2) * 4 + 2;

    // Message system
    private int listFirst;      // scroll offset for message list
    /**
     * Wrapped lines of the open message, or null when none is open. While set, the cursor is
     * hidden and, unless scriptMode is on, keys page the text and update returns early, so play
     * waits.
     */
    public String[] messageLines;
    /**
     * Pixel height of the message box, or -1 to make paint recompute it from the visible line
     * count on the next frame.
     */
    private int messageHeight = -1;
    public static int panelSize = 0;       // dialog animation offset
    public int lastTrigger;
    /**
     * Save slot for resetLevel to read from host.dataBlocks; loadSaved calls loadState with -1, so
     * a slot is read once and later resets start fresh.
     */
    public static int loadSlot = -1;
    private static byte mapId;

    // Saved level data and recorded tile changes
    private byte[][] savedBlocks;
    /**
     * Flat list of x, y, value triples written by setTile, one triple per cell changed by scripts;
     * triggerCount counts used shorts, not triples.
     */
    private static short[] triggerTable = new short[21];
    private static short triggerCount;
    /**
     * Distinct trigger ids that map.findTrigger returned for cells named by scripts, appended by
     * recordTile; pendingCount is the number in use.
     */
    private static byte[] pendingTriggers = new byte[21];
    private static short pendingCount;
    /**
     * Copy of GameCanvas.objectData made by saveState; loadState reads exactly its length in
     * bytes, so it must already exist when a save is loaded.
     */
    public static byte[] savedObjectData;

    // Sprite indices for level logic
    private int firstSpriteKind;
    /**
     * firstSpriteKind is records[0].spriteIndex and lastSpriteKind the spriteIndex of the last
     * crate read; pickMessageIndex turns them into tip and death message indices.
     */
    private int lastSpriteKind;

    // Placed arrow tile flags
    private final int upArrowTile = 257; // 0x101
    /**
     * Values written for placed arrows: bit 0 marks a gimmick cell, bit 8 an arrow and bits 1 and
     * 2 the direction (0 up, 1 down, 2 left, 3 right). Bit 4 stays clear, so the player can take
     * placed arrows back, unlike arrows from the level.
     */
    private final int downArrowTile = 259; // 0x103
    private final int leftArrowTile = 261; // 0x105
    private final int rightArrowTile = 263; // 0x107

    private final byte codeA = 1;
    private final byte codeB = 2;
    private final byte codeC = 3;
    private final byte codeD = 4;
    /**
     * Pixels a record moves per tick; resetLevel sets 8, 4 or 2, giving 2, 4 or 8 ticks per 16 px
     * tile. Pushes use the same step, so pusher and pushed stay together.
     */
    public static int moveUnit = 4;
    private final byte codeE = 7;
    private final byte codeF = -8;
    private final byte codeG = -13;
    private final byte codeH = 1;
    public final int codeI = 1;
    /**
     * Half of a 16 px tile; updateCursor accepts cursor positions on whole or half tiles, and
     * handleActions probes slopes half a tile ahead.
     */
    private final int halfTile;

    // Tile attributes
    public static short[] tileFlags;

    // Arrow counts
    public int upArrows;
    /**
     * Arrow stock per direction: placing one decrements it, picking a placed arrow up increments
     * it, and the HUD prints all four.
     */
    public int downArrows;
    public int leftArrows;
    public int rightArrows;

    // Switch data
    private byte switchCount;
    /**
     * Switch tables from loadLevelData, indexed alike: whether the switch starts active, its cell,
     * and the target cell that triggerDoor toggles.
     */
    private boolean[] switchActive;
    private byte[] switchCol;
    private byte[] switchRow;
    private byte[] targetCol;
    private byte[] targetRow;

    // Player state
    private boolean running;     // records are running
    /**
     * True while the cursor is shown and accepts input; it goes off when a run starts or stops and
     * back on when restoreLevelState runs.
     */
    private boolean playerActive;
    /**
     * True while the cursor slides between cells; handleActions ignores new direction and fire
     * input until the slide reaches the next 16 px boundary.
     */
    private boolean moving;
    private boolean placing;    // placing an arrow
    public int moveDir;         // 1=east,2=west,4=north,8=south

    private int cursorLift;    // vertical draw offset of the cursor

    // Map dimensions
    public static int mapWidth;
    /**
     * Map size in tiles, stored through a byte cast in loadLevelData, so only sizes up to 127 keep
     * their value.
     */
    public static int mapHeight;
    public int mapPixelWidth;
    public int mapPixelHeight;

    private int keyCount;        // collected keys
    /**
     * Frame of the pickup animation, 0 to 7, advanced every tick in update.
     */
    private byte animIndex;
    /**
     * Per-frame source offset, width and horizontal centring for the pickup strip in image 10,
     * indexed by animIndex.
     */
    public static byte[] frameWidths;
    public static byte[] frameOffsets;
    public static byte[] frameCenters;
    public static byte[] digitWidths;
    public static byte[] digitOffsets;
    /**
     * Counts 0 to 11 in update; animPhase is 1 for steps 6 to 11, so arrows nudge one pixel for
     * half of each 12-tick cycle.
     */
    public int animStep;
    public static int animPhase = 0;

    private int idleTicks;          // ticks since a record was tile-aligned

    /**
     * Ticks a record needs to cross one tile, 16 / moveUnit as it stood when the screen was built;
     * restartEntity loads idleTicks from it.
     */
    private final int moveStep;
    /**
     * Recomputed on each running tick as true when no mover has velocity; update then ends the run
     * and starts the 78-tick reset countdown. die and restoreLevelState also set it.
     */
    private boolean allIdle;

    // Arrow wiggle offsets per direction
    private static final byte[] dirDy = { 1, -1, 0, 0 };
    /**
     * Wiggle offsets indexed by an arrow's direction bits: up nudges y by +1, down by -1, left
     * nudges x by +1 and right by -1.
     */
    private static final byte[] dirDx = { 0, 0, 1, -1 };

    // Layout metrics
    private final int tileSize;
    /**
     * Horizontal gap between the four HUD arrow slots, a quarter of the screen width less 32 px,
     * taken when the screen is built.
     */
    private final int hudSpacing;

    // Status flags
    private boolean hudShown;
    /**
     * Distance of the HUD strip's top from the bottom of the canvas; paint sets it to 18 every
     * frame before drawing the HUD.
     */
    private byte hudOffset;
    private final int hudMargin;
    /**
     * Ticks left before hudShown clears; arrow placement, pickup and fire toggles set 16, and
     * update counts it down except while placing.
     */
    private byte cooldown;
    /**
     * Set by die; update then counts fadeTimer down, shows a death message and finally ends the
     * level.
     */
    public boolean dying;
    /**
     * Set when a run stops; update counts fadeTimer down and then restores every record, actor and
     * spent tile.
     */
    private boolean restarting;

    // Dialog icon
    private byte iconIndex;
    /**
     * True while script opcode 6 shows a message, so showMessage picks icon 13 for the last-level
     * kind.
     */
    private boolean inScript;
    private final int fadeStart;
    /**
     * Countdown for the stop and death sequences, decremented once per tick; die and the run key
     * set 48, and the automatic stop sets 78.
     */
    private int fadeTimer;
    public final byte dirNone;
    /**
     * Size of background tile image 11; drawBackground steps by it, and bgOffsetX and bgOffsetY
     * wrap back to it.
     */
    private static final int tileWidth = GMIDlet.images[11].getWidth();
    private static final int tileHeight = GMIDlet.images[11].getHeight();
    private static final int tileHeight2 = tileHeight << 1;

    // Background scroll
    private byte bgOffsetX;
    /**
     * bgOffsetX and bgOffsetY drop by one each tick and reset to the tile size at 0; since
     * drawBackground starts at minus these, the pattern drifts down and right one pixel per tick.
     */
    private byte bgOffsetY;

    // Script system
    // Script layout: [pc][delay][loops][maxLoops][instructions...]
    public static short[][] scripts;
    public static Object[] scriptData;  // script arguments
    /**
     * True while a script-driven message is shown: keyToAction keeps the play key map, update
     * discards key state, paint hides the close marker, and the next instruction runScript
     * executes closes the message.
     */
    private boolean scriptMode;

    // Script IDs
    private int startScriptId;      // started when play begins
    private int pauseScriptId;      // ends the level when it finishes
    private int endScriptId;        // ends the level when it finishes
    private int stepScriptId;

    /**
     * Records a new canvas size: screenHeight loses 18 px for the HUD bar, fullHeight and
     * savedOffsetY keep the raw values for centerCamera, and the map buffer is resized. When a
     * game exists, map.viewTileX is set to -1073741824 before the view is moved to 0, 0.
     */
    public static void resize(int width, int height, int layoutReserve) {
        arrowHeight = GMIDlet.getImageHeight(5) / 3;
        fontHeight = GMIDlet.getLabelHeight(2);
        screenWidth = width;
        screenHeight = height;
        fullHeight = screenHeight;
        savedOffsetY = viewOffsetY;
        screenHeight -= 18; // reserve HUD bar height
        TileMapRenderer.initBuffer(screenWidth, screenHeight);
        if (GameCanvas.game != null) {
            map.viewTileX = -1073741824;
            map.moveView(0, 0);
        }
    }

    /**
     * Fixes tile-based metrics from the static screen size and moveUnit as they stand now:
     * halfTile 8, tileSize 16, moveStep 16 / moveUnit and hudSpacing. Script ids default to 0, 1
     * and 2, though loadLevelData resets them to -1 before reading the level's own.
     */
    public GameScreen(GameCanvas host) {
        halfTile = 16 / 2;
        running = false;
        playerActive = false;
        moving = false;
        placing = false;
        moveDir = 0;
        keyCount = 0;
        animIndex = 0;
        animStep = 0;
        idleTicks = 0;
        this.moveStep = 16 / moveUnit;
        this.tileSize = 16;
        this.hudSpacing = (screenWidth - 32) >> 2;
        this.hudMargin = 18;
        cooldown = 0;
        fadeStart = 48;
        dirNone = 0;
        scriptMode = false;
        startScriptId = 0;
        pauseScriptId = 1;
        endScriptId = 2;
        this.host = host;
        screen = GameCanvas.midlet;
    }

    // Reset level state to initial positions
    public void resetLevel() {
        // Puts every object at its level start and caches spawn data; a pending save slot is
        // applied afterwards. It ends suspended, so resume must follow before input or drawing
        // works.
        restarting = false;
        dying = false;
        for (int i = 0; i < recordCount; i++) {
            StoredRecord stored = records[i];
            stored.start();
        }
        for (int i = blockers.length - 1; i >= 0; i--) {
            Sprite overlay = blockers[i];
            overlay.start();
            overlay.reset();
            overlay.sequences[0][3] = 0;
            overlay.setSequence(0, false);
        }
        for (int i = crateCount - 1; i >= 0; i--) {
            Sprite crate = crates[i];
            crate.start();
            crate.reset();
            // Check if standing on raised tile
            int tileAttr = map.getTileAttribute(crate.posX - 8, crate.posY - 14);
            // Attribute 32 marks a raised cell: the crate counts as on the upper level and draws 5
            // px higher, the same lift used for records and actors there.
            if (tileAttr == 32) {
                crate.upperLevel = true;
                crate.dyOffset = 5;
            }
            crate.setSequence(0, false);
            crate.update();
            // Sprite positions sit 8 px right of and 14 px below their cell's corner, so
            // subtracting these and dividing by 16 gives the cell; e.g. posX 40 and posY 46 give
            // column 2, row 2.
            int tileCol = (crate.posX - 8) / 16;
            int tileRow = (crate.posY - 14) / 16;
            // (short) -32767 is 0x8001, bit 15 plus bit 0. tryMove reads bit 15 as a crate cell:
            // records stop there or, when on the same level as crates[0], die. updateCursor cannot
            // catch it with its >= 512 test because the short is negative.
            tileFlags[tileRow * mapWidth + tileCol] = -32767;
        }
        for (int i = actorCount - 1; i >= 0; i--) {
            Sprite actor = actors[i];
            actor.start();
            actor.reset();
            // Start positions are kept in spawnX and spawnY. For records, spawnUpperLevel also
            // holds the start level and spawnDir the start direction. restoreLevelState reads them
            // back.
            actor.spawnX = actor.posX;
            actor.spawnY = actor.posY;
            actor.update();
        }
        // Records face their spawnDir, stand still on the lower level and save their current
        // position as spawn data; spawnUpperLevel therefore always stores false here.
        for (int i = 0; i < recordCount; i++) {
            StoredRecord rec = records[i];
            rec.reset();
            rec.velX = 0;
            rec.velY = 0;
            rec.forcedDir = rec.spawnDir;
            renderMode = 0;
            rec.setSequence(StoredRecord.remapState(rec.forcedDir), false);
            rec.upperLevel = false;
            rec.dyOffset = 0;
            rec.spawnX = rec.posX;
            rec.spawnY = rec.posY;
            rec.spawnUpperLevel = rec.upperLevel;
            rec.update();
        }
        // Extra records get the same reset and spawn caching as records, with start() called
        // first.
        for (int i = 0; i < extraRecordCount; i++) {
            StoredRecord rec = extraRecords[i];
            rec.start();
            rec.reset();
            rec.velX = 0;
            rec.velY = 0;
            rec.forcedDir = rec.spawnDir;
            rec.setSequence(StoredRecord.remapState(rec.forcedDir), false);
            rec.upperLevel = false;
            rec.dyOffset = 0;
            rec.spawnX = rec.posX;
            rec.spawnY = rec.posY;
            rec.spawnUpperLevel = rec.upperLevel;
            rec.update();
        }
        // A save slot set by loadState is read from the host's blocks; read errors are swallowed,
        // leaving the freshly reset state.
        if (loadSlot >= 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(host.dataBlocks[loadSlot]));
            try {
                loadSaved(in);
                in.close();
                in = null;
            } catch (Exception e) {
            }
        }
        allIdle = false;
        hudShown = false;
        // Pixel extent of the map; handleActions keeps the cursor inside it.
        mapPixelWidth = mapWidth * 16;
        mapPixelHeight = mapHeight * 16;
        playerActive = true;
        // The camera follows the cursor until a run starts; its target starts on record 0.
        cameraTarget = 1;
        targetX = records[0].posX;
        targetY = records[0].posY;
        // map.offsetX serves as the map's pixel width. A map no wider than the screen is centred
        // with a fixed camera, e.g. screen 240 and map 160 give viewOffsetX 40 and cameraCenterX
        // 120; a wider map starts the camera one pixel left of record 0.
        if (map.offsetX <= screenWidth) {
            viewOffsetX = (screenWidth - map.offsetX) >> 1;
            cameraCenterX = screenWidth >> 1;
        } else {
            viewOffsetX = 0;
            cameraCenterX = targetX - 1;
        }
        centerCamera();
        // Stays suspended until resume; initGame calls resume right after this method.
        this.suspended = true;
        // Only record 0 places the cursor, one tile ahead in its spawn direction: 0 up, 1 right, 2
        // down, 3 left. The rest of this loop body resets shared values and runs on every pass.
        for (int i = 0; i < recordCount; i++) {
            Sprite rec = records[i];
            if (i == 0) {
                player.start();
                player.reset();
                player.posX = rec.posX - 8;
                player.posY = rec.posY - 14;
                switch (rec.forcedDir) {
                    case 0:
                        player.posY -= 16;
                        break;
                    case 1:
                        player.posX += 16;
                        break;
                    case 2:
                        player.posY += 16;
                        break;
                    case 3:
                        player.posX -= 16;
                        break;
                }
                // cursorLift 5 raises the cursor when record 0 starts on the upper level.
                if (rec.upperLevel) {
                    cursorLift = 5;
                } else {
                    cursorLift = 0;
                }
                updateCursor();
            }
            inScript = false;
            bgOffsetX = (byte) tileWidth;
            bgOffsetY = (byte) tileHeight;
            // GMIDlet.getSoundFlag(96) picks the record speed: 2 gives 8 px per tick, 1 gives 4
            // and anything else 2, i.e. 2, 4 or 8 ticks per tile.
            if (GMIDlet.getSoundFlag(96) == 2) {
                moveUnit = 8;
            } else if (GMIDlet.getSoundFlag(96) == 1) {
                moveUnit = 4;
            } else {
                moveUnit = 2;
            }
            // Each script's program counter, delay and pass count go to 0; a program counter of 0
            // marks a script idle, so only setSlot can start it again.
            for (int j = 0; j < scripts.length; j++) {
                short[] script = scripts[j];
                script[0] = 0;
                script[1] = 0;
                script[2] = 0;
            }
        }
    }

    // Center the view vertically
    public void centerCamera() {
        // Recomputes the play height from fullHeight, then centres a map shorter than the play
        // area with viewOffsetY; a taller map keeps the saved offset and starts the camera one
        // pixel above targetY.
        screenHeight = fullHeight;
        viewOffsetY = savedOffsetY;
        screenHeight -= 18;
        if (map.offsetY <= screenHeight) {
            viewOffsetY = (screenHeight - map.offsetY) >> 1;
            cameraCenterY = screenHeight >> 1;
        } else {
            cameraCenterY = targetY - 1;
        }
    }

    /**
     * Ends the level by way of stop, so update returns true.
     */
    public void end() {
        stop();
    }

    /**
     * Clears held keys and unsuspends. Paused time is added only when no message is open; with a
     * message open, closing it adds the time instead.
     */
    protected void resume() {
        keyState = 0;
        suspended = false;
        if (pauseStart > 0 && messageLines == null) {
            totalPlayTime += tickCounter - pauseStart;
            pauseStart = 0;
        }
    }

    /**
     * Clears held keys and records the pause start once; a second suspend keeps the first value.
     */
    protected void suspend() {
        keyState = 0;
        suspended = true;
        if (pauseStart == 0) {
            pauseStart = tickCounter;
        }
    }

    // Key down event
    public void pressKey(int key) {
        // Keys are dropped while suspended, and while loading unless a message is open, so a
        // message can still be paged during loading.
        if (suspended || (loading && messageLines == null)) {
            return;
        }
        this.keyAction = keyToAction(key);
        // Held actions accumulate as bits in keyState; releaseKey clears only the bit of the
        // released key.
        this.keyState |= this.keyAction;
        keyPressTime = System.currentTimeMillis();
    }

    // Key up event
    public final void releaseKey(int key) {
        if (suspended || (loading && messageLines == null)) {
            return;
        }
        int action = keyToAction(key);
        this.keyState &= ~action;
        keyPressTime = 0;
    }

    // Convert raw key code to action bitmask
    public final int keyToAction(int key) {
        // Outside messages, and during script messages, the configured keys in GMIDlet.scratch map
        // to play actions: 1 right, 2 left, 4 up, 8 down, 16 fire, 32 run.
        if (messageLines == null || scriptMode) {
            if (key == GMIDlet.scratch[9]) {
                return 2; // left
            }
            if (key == GMIDlet.scratch[10]) {
                return 1; // right
            }
            if (key == GMIDlet.scratch[7]) {
                return 4; // up
            }
            if (key == GMIDlet.scratch[8]) {
                return 8; // down
            }
            if (key == GMIDlet.scratch[3]) {
                return 16; // fire
            }
            if (key == GMIDlet.scratch[0]) {
                return 32; // start/stop run
            }
            // Key codes 48 to 57 are the MIDP keypad codes for digits 0 to 9: 2, 4, 6 and 8 move,
            // 5 fires, 0 runs, and 1, 3, 7 and 9 give bits 64, 128, 256 and 512.
            switch (key) {
                case 48:
                    return 32;
                case 49:
                    return 64;
                case 50:
                    return 4;
                case 51:
                    return 128;
                case 52:
                    return 2;
                case 53:
                    return 16;
                case 54:
                    return 1;
                case 55:
                    return 256;
                case 56:
                    return 8;
                case 57:
                    return 512;
                default:
                    return 0;
            }
        }
        // In an ordinary message box the bits mean paging instead: up or 2 gives 2, previous page;
        // down or 8 gives 1, next page; the select keys or 5 give 4, close.
        if (key == GMIDlet.scratch[7] || key == 50) {
            return 2; // previous page
        }
        if (key == GMIDlet.scratch[8] || key == 56) {
            return 1; // next page
        }
        if (key == GMIDlet.scratch[1] || key == GMIDlet.scratch[3] || key == GMIDlet.scratch[4] || key == 53) {
            return 4;
        }
        return 0;
    }

    /**
     * Draws a white rounded box that grows by 20 px on every call: panelSize is clamped separately
     * to the width and the height, and the box stays centred in the given area. showMessage resets
     * panelSize to 0, so the box opens from a point.
     */
    public static final void drawDialogBox(int x, int y, int width, int height) {
        panelSize += 20;
        int boxH = panelSize;
        int boxW = panelSize;
        if (boxH > height) {
            boxH = height;
        }
        if (boxW > width) {
            boxW = width;
        }
        // Example: width 208, height 60 and panelSize 100 give a 100 by 60 box starting 54 px in
        // from x.
        int left = x + ((width - boxW) >> 1);
        int top = y + ((height - boxH) >> 1);
        // Half the corner image width; the fills and edge lines stop this far from each corner so
        // the four corner frames of image 7 round them off.
        int corner = GMIDlet.getImageWidth(7) / 2;
        // The body is filled white as two overlapping rectangles that leave the corners open, then
        // outlined in black.
        GMIDlet.graphics.setColor(16777215);
        GMIDlet.graphics.fillRect(left + corner, top, boxW - (corner << 1), boxH);
        GMIDlet.graphics.fillRect(left, top + corner, boxW, boxH - (corner << 1));
        GMIDlet.graphics.setColor(0);
        GMIDlet.graphics.drawLine(left + corner, top, left + boxW - corner, top);
        GMIDlet.graphics.drawLine(left + corner, top + boxH, left + boxW - corner, top + boxH);
        GMIDlet.graphics.drawLine(left, top + corner, left, top + boxH - corner);
        GMIDlet.graphics.drawLine(left + boxW, top + corner - 2, left + boxW, top + boxH - corner + 2);
        // A second outline in grey 0x9E9E9E runs one pixel inside the black one.
        GMIDlet.graphics.setColor(10395294);
        GMIDlet.graphics.drawLine(left + corner, top + 1, left + boxW - corner, top + 1);
        GMIDlet.graphics.drawLine(left + corner, top + boxH - 1, left + boxW - corner, top + boxH - 1);
        GMIDlet.graphics.drawLine(left + 1, top + corner, left + 1, top + boxH - corner);
        GMIDlet.graphics.drawLine(left + boxW - 1, top + corner, left + boxW - 1, top + boxH - corner);
        // Image 7 is a 2 by 2 grid of corner frames, one drawn at each corner.
        GMIDlet.drawFrame(7, left, top, 2, 2, 0, 0);
        GMIDlet.drawFrame(7, left + boxW - corner, top, 2, 2, 1, 0);
        GMIDlet.drawFrame(7, left, top + boxH - corner, 2, 2, 0, 1);
        GMIDlet.drawFrame(7, left + boxW - corner, top + boxH - corner, 2, 2, 1, 1);
    }

    /**
     * Draws one frame in layers: background, map buffer, blockers, effect, arrow and pickup tiles,
     * actors, cursor, y-sorted records and crates, then HUD, message box and run icon. Any
     * exception is printed and the rest of the frame is skipped.
     */
    protected final void paint() {
        if (suspended) {
            return;
        }
        // World position of the view's top-left corner; sprites are drawn at their position minus
        // these.
        int camX = cameraCenterX - (screenWidth >> 1);
        int camY = cameraCenterY - (screenHeight >> 1);
        try {
            switch (renderMode) {
                default:
                    // The drifting background shows only around a map smaller than the screen.
                    if (viewOffsetX > 0 || viewOffsetY > 0) {
                        drawBackground();
                    }
                    // Graphics.translate is relative, so subtracting the current translation first
                    // moves the origin to exactly viewOffsetX, viewOffsetY.
                    GMIDlet.graphics.translate(viewOffsetX - GMIDlet.graphics.getTranslateX(),
                            viewOffsetY - GMIDlet.graphics.getTranslateY());
                    map.drawBuffer(camX, camY);
                    GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
                    Sprite.moveAll(blockers, -camX, -camY, true);
                    effectSprite.update();
                    effectSprite.paint(-camX, -camY);
                    drawTileLayer();
                    for (int i = 0; i < actorCount; i++) {
                        actors[i].paint(-camX, -camY);
                        // The strip of the cell below each actor is drawn after the actor, so it
                        // overlaps the actor's lower part.
                        drawTile(actors[i].posX - 8, actors[i].posY - 14 + 16, false);
                    }
                    // The cursor is hidden while a message is open and while records run.
                    if (playerActive && messageLines == null) {
                        drawPlayer();
                    }
                    for (int i = crateCount - 1; i >= 0; i--) {
                        crates[i].update();
                    }
                    // Records, extra records and crates are painted in y order; crates are updated
                    // just before so their positions are current.
                    drawSprites(camX, camY);
                    if (viewOffsetX > 0 || viewOffsetY > 0) {
                        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
                        GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
                    }
                    // hudOffset is forced to 18, so the HUD bar is drawn every frame.
                    this.hudOffset = 18;
                    if (hudOffset > 0) {
                        drawHud();
                    }
                    if (messageLines != null) {
                        GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
                        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
                        // At most four lines show at once, starting at listFirst.
                        int lineCount = Math.min(messageLines.length - this.listFirst, 4);
                        if (messageHeight < 0) {
                            // Example: fontHeight 12 with 4 lines gives 14*4+4 = 60, plus
                            // arrowHeight for the arrow row.
                            messageHeight = (fontHeight + 2) * lineCount + 4;
                            messageHeight += arrowHeight;
                        }
                        int col = 2;
                        // The box sits 4 px above the bottom of the play area, and text starts 4
                        // px below the box top.
                        int boxY = screenHeight - (messageHeight + 4);
                        int textY = col + (boxY + 2);
                        int halfBorder = GMIDlet.getImageWidth(7) / 2;
                        drawDialogBox(28, boxY, screenWidth - 32, messageHeight);
                        GMIDlet.graphics.setClip(0, boxY, screenWidth, screenHeight - boxY);
                        // Text and markers wait until the opening animation reaches the box width.
                        if (panelSize >= screenWidth - 32) {
                            for (int line = this.listFirst; line < this.listFirst + lineCount; line++) {
                                GMIDlet.drawText(2, messageLines[line], 44, textY, 20);
                                textY += fontHeight + 2;
                            }
                            int midX = screenWidth >> 1;
                            int arrowW = GMIDlet.getImageWidth(5);
                            // Frames 0 and 1 of image 5 are the page-up and page-down markers;
                            // with both shown they sit side by side at the centre, and either one
                            // alone is centred.
                            if (this.listFirst > 0) {
                                GMIDlet.drawFrame(5, midX + (this.listFirst < messageLines.length - 4 ? -arrowW : -(arrowW >> 1)),
                                        boxY + messageHeight - 2 - arrowHeight, 1, 3, 0, 0);
                            }
                            if (this.listFirst < messageLines.length - 4) {
                                GMIDlet.drawFrame(5, midX + (this.listFirst > 0 ? 0 : -(arrowW >> 1)),
                                        boxY + messageHeight - 2 - arrowHeight, 1, 3, 0, 1);
                            }
                            // Frame 2, drawn near the right edge, marks a message that keys can
                            // close; script messages omit it.
                            if (!scriptMode) {
                                GMIDlet.drawFrame(5, screenWidth - 16 - arrowW - 3,
                                        boxY + messageHeight - 2 - arrowHeight, 1, 3, 0, 2);
                            }
                            // The icon chosen by showMessage is drawn at the left edge, centred on
                            // the box's top border, with the clip widened to the whole play area.
                            if (iconIndex > -1) {
                                int iconHalf = GMIDlet.images[iconIndex].getHeight() >> 1;
                                GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
                                GMIDlet.graphics.drawImage(GMIDlet.images[iconIndex], 0, boxY - iconHalf, 0);
                            }
                        }
                    }
                    // Image 6 is drawn at x screenWidth - 13 with its bottom 3 px above the canvas
                    // bottom; the run icon from image 20, near the left edge, shows an 11 px frame
                    // while running and an 8 px frame when stopped, and neither while a message is
                    // open.
                    int hudY = host.getHeight() - GMIDlet.getImageHeight(6);
                    hudY -= 3;
                    int iconX = screenWidth - 13;
                    int iconY = 3;
                    GMIDlet.drawImageIndex(6, iconX, hudY, 20);
                    if (running) {
                        if (messageLines == null) {
                            GMIDlet.graphics.drawRegion(GMIDlet.images[20], 0, 0, 11, 11, 0, iconY,
                                    host.getHeight() - 15, 0);
                        }
                    } else if (messageLines == null) {
                        GMIDlet.graphics.drawRegion(GMIDlet.images[20], 11, 0, 8, 11, 0, iconY,
                                host.getHeight() - 15, 0);
                    }
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Tiles image 11 over the play area starting one offset before the origin, so as bgOffsetX and
     * bgOffsetY shrink the pattern drifts by a pixel a tick without gaps.
     */
    private final void drawBackground() {
        for (int y = -bgOffsetY; y < screenHeight; y += tileHeight) {
            for (int x = -bgOffsetX; x < screenWidth; x += tileWidth) {
                GMIDlet.graphics.drawImage(GMIDlet.images[11], x, y, 0);
            }
        }
    }

    // Draw tile with item overlay
    public void drawTile(int px, int py, boolean drawExtra) {
        // Redraws one cell's overlay strip and, if the cell holds an unspent arrow, the arrow
        // itself. px and py are tile-corner pixels; the strip comes from image 9 at row frame * 8
        // and sits 8 px above the cell. Each arrow recurses into the cell below, and with
        // drawExtra set, a marker strip from image 8 is drawn over any visible actor resting in
        // this cell.
        int frame = map.getFrame(px, py);
        if (frame > 0) {
            int frameOff = frame << 3;
            int tx = px >> 4;
            int ty = py >> 4;
            int cellX = tx << 4;
            int cellY = ty << 4;
            // A py not on a cell boundary rounds to the next cell down.
            if (py % 16 != 0) {
                cellY += 16;
            }
            GMIDlet.graphics.drawRegion(GMIDlet.images[9], 0, frameOff, 16, 8, 0,
                    cellX - cameraCenterX + (screenWidth >> 1),
                    (cellY - 8 - cameraCenterY) + (screenHeight >> 1), 20);
            if (tx < mapWidth && tx >= 0 && ty < mapHeight && ty >= 0) {
                int idx = ty * mapWidth + tx;
                short flags = tileFlags[idx];
                // Bit 0 marks a gimmick cell; the arrow is redrawn only when bit 8 is set and bit
                // 5, set once an arrow has fired, is clear.
                if ((flags & 1) == 1) {
                    int cx = px >> 4;
                    int cy = py >> 4;
                    int ox = cx << 4;
                    int oy = cy << 4;
                    int sx = ox;
                    int sy = oy;
                    int screenX = (sx - cameraCenterX) + (screenWidth >> 1);
                    int screenY = (sy - cameraCenterY) + (screenHeight >> 1);
                    if ((flags & 0x100) >> 8 == 1 && (flags & 0x20) >> 5 == 0) {
                        int dir = (flags & 6) >> 1;
                        int kind = (flags & 8) >> 3;
                        int yShift = 0;
                        if ((flags & 0x80) >> 7 == 1) {
                            yShift = -5;
                        }
                        // Item image rows: kind bit 3 selects a 64 px block and the direction a 16
                        // px row, and kind 0 level arrows (bit 4 set) come from 128 px further
                        // down; e.g. a kind 0 right arrow is at 48, or 176 with bit 4.
                        int srcY = (kind << 4 << 2) + (dir << 4);
                        if (kind == 0 && (flags & 0x10) >> 4 == 1) {
                            srcY += 128;
                        }
                        int dx = 0;
                        int dy = 0;
                        // During animPhase 1 the arrow is nudged one pixel by dirDx and dirDy.
                        if (animPhase == 1) {
                            dx += dirDx[dir];
                            dy += dirDy[dir];
                        }
                        GMIDlet.graphics.drawRegion(TileMapRenderer.itemImage, 0, srcY, 16, 16, 0,
                                screenX + dx, screenY + yShift + dy, 20);
                        // The cell below is redrawn after the arrow, with actor markers.
                        drawTile(cx << 4, (cy + 1) << 4, true);
                    }
                }
            }
        }
        // drawExtra matches actors by tile-corner position, so it marks only actors resting
        // exactly on this cell.
        if (drawExtra) {
            int tx = px >> 4;
            int ty = py >> 4;
            int cellX = tx << 4;
            int cellY = ty << 4;
            for (int i = actorCount - 1; i >= 0; i--) {
                if (actors[i].visible) {
                    int ax = actors[i].posX - 8;
                    int ay = actors[i].posY - 14;
                    if (cellX == ax && cellY == ay) {
                        GMIDlet.graphics.drawRegion(GMIDlet.images[8], 0, 352, 16, 8, 0,
                                cellX - cameraCenterX + (screenWidth >> 1),
                                (cellY - 4 - cameraCenterY) + (screenHeight >> 1), 20);
                    }
                }
            }
        }
    }

    private void drawTileLayer() {
        // First visible tile, from the camera's top-left corner in world pixels; the loops walk
        // map.visibleTilesX by map.visibleTilesY cells from it.
        int startX = ((cameraCenterX - (screenWidth >> 1)) >> 4);
        int startY = ((cameraCenterY - (screenHeight >> 1)) >> 4);
        int baseX = startX << 4;
        int baseY = startY << 4;
        int px = baseX;
        int py = baseY;
        for (int ty = startY; ty < startY + map.visibleTilesY; ty++) {
            for (int tx = startX; tx < startX + map.visibleTilesX; tx++) {
                if (tx < mapWidth && ty < mapHeight) {
                    int idx = ty * mapWidth + tx;
                    // A negative index, when the view starts above or left of the map, ends the
                    // whole pass.
                    if (idx < 0) {
                        return;
                    }
                    short flags = tileFlags[idx];
                    if ((flags & 1) == 1) {
                        int sx = px - cameraCenterX + (screenWidth >> 1);
                        int sy = py - cameraCenterY + (screenHeight >> 1);
                        // Same arrow drawing as drawTile: bit 8 set with bit 5 clear.
                        if ((flags & 0x100) >> 8 == 1 && (flags & 0x20) >> 5 == 0) {
                            int dir = (flags & 6) >> 1;
                            int kind = (flags & 8) >> 3;
                            int yShift = 0;
                            if ((flags & 0x80) >> 7 == 1) {
                                yShift = -5;
                            }
                            int srcY = (kind << 4 << 2) + (dir << 4);
                            if (kind == 0 && (flags & 0x10) >> 4 == 1) {
                                srcY += 128;
                            }
                            int dx = 0;
                            int dy = 0;
                            if (animPhase == 1) {
                                dx += dirDx[dir];
                                dy += dirDy[dir];
                            }
                            GMIDlet.graphics.drawRegion(TileMapRenderer.itemImage, 0, srcY, 16, 16, 0,
                                    sx + dx, sy + yShift + dy, 20);
                            drawTile(tx << 4, (ty + 1) << 4, true);
                        }
                        // Pickups (bit 6) not yet collected animate through image 10 using
                        // animIndex, lifted 5 px on raised cells with attribute 32.
                        if ((flags & 0x40) >> 6 == 1 && (flags & 0x20) >> 5 == 0) {
                            int tileAttr = map.getTileAttribute(tx << 4, ty << 4);
                            int lift = 0;
                            if (tileAttr == 32) {
                                lift = 5;
                            }
                            GMIDlet.graphics.drawRegion(GMIDlet.images[10], frameOffsets[animIndex], 0,
                                    frameWidths[animIndex], 16, 0, sx + frameCenters[animIndex],
                                    sy - lift, 20);
                            drawTile(tx << 4, (ty + 1) << 4, true);
                        }
                    }
                }
                px += 16;
            }
            py += 16;
            px = baseX;
        }
        GMIDlet.graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Fills the bottom 18 px with 16 px tiles from effectImage centred across the width, caps both
     * ends with 8 px pieces, then prints the four arrow stocks.
     */
    private final void drawHud() {
        // cols is the number of whole 16 px tiles and startX splits the remainder evenly; e.g.
        // width 240 gives 15 tiles from x 0, width 250 gives 15 tiles from x 5.
        int cols = screenWidth >> 4;
        int startX = (screenWidth - (cols << 4)) >> 1;
        int height = host.getHeight();
        GMIDlet.graphics.setClip(0, 0, screenWidth, height);
        int x = startX;
        for (int c = 0; c < cols; c++) {
            GMIDlet.graphics.drawRegion(TileMapRenderer.effectImage, 0, 386, 16, 18, 0, x,
                    height - hudOffset, 20);
            x += 16;
        }
        GMIDlet.graphics.drawRegion(TileMapRenderer.effectImage, 0, 368, 8, 18, 0, 0,
                height - hudOffset, 20);
        GMIDlet.graphics.drawRegion(TileMapRenderer.effectImage, 8, 368, 8, 18, 0,
                screenWidth - 8, height - hudOffset, 20);
        GMIDlet.graphics.setColor(16777215);
        // Slots start at x 16 and step by hudSpacing; each prints "x" and its count just right of
        // its 11 px icon.
        int spacing = hudSpacing;
        int itemX = 16;
        int iconOff = 0;
        // k runs 3 down to 0, so the slots show the up, down, left and right arrows from left to
        // right. Each icon is 11 px further down image 15.
        for (int k = 3; k >= 0; k--) {
            drawIcon(iconOff, itemX, height - (hudOffset - 5));
            String text = "x";
            switch (k) {
                case 0:
                    text = new StringBuffer().append(text).append(rightArrows).toString();
                    break;
                case 1:
                    text = new StringBuffer().append(text).append(leftArrows).toString();
                    break;
                case 2:
                    text = new StringBuffer().append(text).append(downArrows).toString();
                    break;
                case 3:
                    text = new StringBuffer().append(text).append(upArrows).toString();
                    break;
            }
            drawText(text, itemX + 11 + 1, height - hudOffset + 5);
            itemX += spacing;
            iconOff += 11;
        }
    }

    /**
     * Draws a string left to right with 10 px tall glyphs from image 4, advancing x by each
     * glyph's width so narrow glyphs pack tightly.
     */
    private final void drawText(String text, int x, int y) {
        for (int i = 0; i < text.length(); i++) {
            // Digits 0 to 9 use glyphs 0 to 9. Every other character, such as the leading "x",
            // uses glyph 10, so digitOffsets and digitWidths need 11 entries.
            int digit = text.charAt(i) - 48;
            if (digit < 0 || digit > 10) {
                digit = 10;
            }
            GMIDlet.graphics.drawRegion(GMIDlet.images[4], digitOffsets[digit], 0, digitWidths[digit],
                    10, 0, x, y, 0);
            x += digitWidths[digit];
        }
    }

    /**
     * Draws an 11 by 11 icon from image 15; srcX is used as the vertical offset into the image, so
     * the icons are stacked in one column.
     */
    private final void drawIcon(int srcX, int x, int y) {
        GMIDlet.graphics.drawRegion(GMIDlet.images[15], 0, srcX, 11, 11, 0, x, y, 20);
    }

    /**
     * Snaps cursorLift to 5 on a raised cell (bits 32) and to 0 on flat ground; other cells keep
     * the lift handleActions accumulates while sliding across slopes. The cursor is then drawn
     * cursorLift pixels higher.
     */
    private final void drawPlayer() {
        int attr = map.getCollisionBits(player.posX, player.posY);
        if (attr == 32) {
            cursorLift = 5;
        }
        attr = map.getCollisionBits(player.posX, player.posY);
        if (attr == 0) {
            cursorLift = 0;
        }
        player.posX = (player.posX);
        player.posY = (player.posY);
        player.update();
        player.paint(-cameraCenterX + (screenWidth >> 1),
                (-cameraCenterY + (screenHeight >> 1)) - cursorLift);
    }

    /**
     * Pixel position to tileFlags index; e.g. (40, 20) with mapWidth 10 gives row 1, column 2,
     * index 12.
     */
    private int tileIndex(int x, int y) {
        return ((y >> 4) * mapWidth) + (x >> 4);
    }

    /**
     * Reads a level in fixed order: map, arrow stocks, script ids, blockers, records, extra
     * records, crates, actors, switches, walls, pickups, triggers, doors and arrows, each list
     * preceded by a short count. Each list builds sprites or writes codes into tileFlags, so this
     * order must match the resource exactly.
     */
    private final void loadLevelData(DataInputStream input) throws IOException {
        int i;
        map = new TileMapRenderer(screenWidth, screenHeight);
        map.load(input);
        map.setBounds(0, 0, 1, 1);
        centerCamera();
        mapWidth = (byte) map.mapWidth;
        mapHeight = (byte) map.mapHeight;
        // One short per cell: bit 0 marks a gimmick, bits 1-2 a direction, bit 3 a kind, bit 4 a
        // fixed level arrow, bit 5 a spent or opened state, bit 6 a pickup, bit 7 a 5 px lift, bit
        // 8 an arrow, bit 9 a lock, bit 10 a wall, bit 11 a door, bit 12 an active switch, bit 13
        // an inactive one, bit 14 a trigger and bit 15 a crate.
        tileFlags = new short[mapWidth * mapHeight];
        // Refreshes the loading screen between reading the map and the objects.
        GameCanvas.titleSprite.selectVariant(0, 19);
        host.repaint();
        host.serviceRepaints();
        // Script ids default to -1, none; only entries in the level override them.
        startScriptId = -1;
        stepScriptId = -1;
        endScriptId = -1;
        pauseScriptId = -1;
        upArrows = input.readByte();
        downArrows = input.readByte();
        leftArrows = input.readByte();
        rightArrows = input.readByte();
        // Script entries: a type byte, then for types 0 and 1 an id byte naming the start or step
        // script; any other type byte is read alone.
        short scriptEntries = input.readShort();
        while (true) {
            scriptEntries--;
            if (scriptEntries < 0) {
                break;
            }
            switch (input.readByte()) {
                case 0:
                    startScriptId = input.readByte();
                    continue;
                case 1:
                    stepScriptId = input.readByte();
                    continue;
                default:
                    continue;
            }
        }
        short blockerCount = input.readShort();
        blockers = new Sprite[blockerCount];
        for (i = 0; i < blockerCount; i++) {
            Sprite blocker = new Sprite();
            blocker.readSprite(input);
            blocker.loadImages();
            blockers[i] = blocker;
        }
        levelStartTime = GameCanvas.startTime;
        host.repaint();
        this.recordCount = input.readShort();
        records = new StoredRecord[this.recordCount];
        for (i = 0; i < records.length; i++) {
            StoredRecord rec = new StoredRecord();
            rec.readSprite(input);
            rec.setVisible(true);
            rec.loadImages();
            records[i] = rec;
            // The first record's sprite kind selects tips and message icons.
            if (i == 0) {
                firstSpriteKind = rec.spriteIndex;
            }
        }
        extraRecordCount = input.readShort();
        extraRecords = new StoredRecord[extraRecordCount];
        for (i = 0; i < extraRecordCount; i++) {
            StoredRecord rec = new StoredRecord();
            rec.readSprite(input);
            rec.loadImages();
            extraRecords[i] = rec;
        }
        Sprite.minX = map.offsetX;
        Sprite.minY = map.offsetY;
        crateCount = input.readShort();
        this.crates = new Sprite[crateCount];
        for (i = 0; i < crateCount; i++) {
            Sprite crate = new Sprite();
            crate.readSprite(input);
            crate.loadImages();
            // After the loop this holds the last crate's kind, used for death messages; with no
            // crates it keeps its previous value.
            lastSpriteKind = crate.spriteIndex;
            this.crates[i] = crate;
        }
        actorCount = input.readShort();
        actors = new Sprite[actorCount];
        for (i = 0; i < actorCount; i++) {
            Sprite actor = new Sprite();
            actor.readSprite(input);
            actor.loadImages();
            actors[i] = actor;
        }
        // Switch records: a state byte (0 means active), the cell, the target cell and a skipped
        // short. Active switches get 4097 (bits 12 and 0), others 8193 (bits 13 and 0); only bit
        // 12 cells call triggerDoor.
        this.switchCount = (byte) input.readShort();
        if (this.switchCount > 0) {
            switchActive = new boolean[this.switchCount];
            switchCol = new byte[this.switchCount];
            switchRow = new byte[this.switchCount];
            targetCol = new byte[this.switchCount];
            targetRow = new byte[this.switchCount];
        }
        for (i = 0; i < this.switchCount; i++) {
            if (input.readByte() == 0) {
                switchActive[i] = true;
            } else {
                switchActive[i] = false;
            }
            switchCol[i] = input.readByte();
            switchRow[i] = input.readByte();
            targetCol[i] = input.readByte();
            targetRow[i] = input.readByte();
            input.readShort();
            if (switchActive[i]) {
                tileFlags[(switchRow[i] * mapWidth) + switchCol[i]] = 4097;
            } else {
                tileFlags[(switchRow[i] * mapWidth) + switchCol[i]] = 8193;
            }
        }
        // Wall records: kind, cell and a skipped short. Kinds 0 and 1 write bit 9, the lock a key
        // opens; kinds 2 and 3 write bit 10, a solid wall; odd kinds also set direction value 1.
        // Other kinds leave the cell unchanged.
        short wallCount = input.readShort();
        for (i = 0; i < wallCount; i++) {
            byte kind = input.readByte();
            byte col = input.readByte();
            byte row = input.readByte();
            input.readShort();
            switch (kind) {
                case 0:
                    tileFlags[(row * mapWidth) + col] = 513;
                    break;
                case 1:
                    tileFlags[(row * mapWidth) + col] = 515;
                    break;
                case 2:
                    tileFlags[(row * mapWidth) + col] = 1025;
                    break;
                case 3:
                    tileFlags[(row * mapWidth) + col] = 1027;
                    break;
            }
        }
        short pickupCount = input.readShort();
        for (i = 0; i < pickupCount; i++) {
            byte col = input.readByte();
            byte row = input.readByte();
            input.readShort();
            // A pickup cell, 65 = bit 6 plus bit 0; checkTrigger turns it into a key.
            tileFlags[(row * mapWidth) + col] = 65;
        }
        // Trigger records: a cell and a count of byte pairs, of which only the second byte of the
        // last pair matters. A 1 becomes 10 (kind bit 3 plus direction 1), giving 16395; otherwise
        // the value is added to 16385, bit 14 plus bit 0, and no pairs give 16385.
        short triggerEntries = input.readShort();
        for (i = 0; i < triggerEntries; i++) {
            byte col = input.readByte();
            byte row = input.readByte();
            short count = input.readShort();
            byte lastKind = 0;
            if (count > 0) {
                for (int j = 0; j < count; j++) {
                    input.readByte();
                    lastKind = input.readByte();
                }
                if (lastKind == 1) {
                    lastKind = 10;
                }
            }
            tileFlags[(row * mapWidth) + col] = (short) (16385 + lastKind);
        }
        // Door records: a skipped byte, the cell, then a skipped short; each door cell is 2049,
        // bit 11 plus bit 0.
        short doorCount = input.readShort();
        for (i = 0; i < doorCount; i++) {
            input.readByte();
            byte col = input.readByte();
            byte row = input.readByte();
            tileFlags[(row * mapWidth) + col] = 2049;
            input.readShort();
        }
        // Arrow records: direction, cell and a skipped short. Directions 0 to 3 are kind 0 and 4
        // to 7 kind 1 with the same four directions; bit 4 marks the arrow fixed so the player
        // cannot collect it. On a raised cell bit 7 is added; e.g. direction 5 there gives 256 + 2
        // + 8 + 16 + 128 + 1 = 411.
        short arrowEntries = input.readShort();
        for (i = 0; i < arrowEntries; i++) {
            byte dir = input.readByte();
            byte col = input.readByte();
            byte row = input.readByte();
            input.readShort();
            int flagBits = 256 + (dir << 1) + 16;
            if (dir >= 4) {
                flagBits = 256 + ((dir - 4) << 1) + 8 + 16;
            }
            int attr = map.getTileAttribute(col * 16, row * 16);
            if (attr == 32) {
                flagBits += 128;
            }
            tileFlags[(row * mapWidth) + col] = (short) (1 + flagBits);
        }
        // Camera centre limits: half a screen in from each edge of the map's pixel extent.
        minCameraX = screenWidth >> 1;
        minCameraY = screenHeight >> 1;
        maxCameraX = map.offsetX - (screenWidth >> 1);
        maxCameraY = map.offsetY - (screenHeight >> 1);
    }

    // Main game initialization
    public final void initGame() {
        // Loads a level in a fixed order: level resource, tileset, effect sprite and scripts, then
        // resetLevel and resume. Failures inside the loading block are swallowed, and resetLevel
        // still runs on whatever loaded.
        try {
            current = this;
            disposeRequested = false;
            host.serviceRepaints();
            try {
                DataInputStream input = null;
                // The level's map id selects its frame table and the tileset resource named "/t"
                // plus that id; the level itself is the resource named "/" plus its number.
                mapId = GameCanvas.mapData[GameCanvas.currentLevel];
                TileMapRenderer.frameTable = TileMapRenderer.frames[mapId];
                input = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/").append(GameCanvas.currentLevel).toString()));
                try {
                    Thread.sleep(2000L);
                } catch (Exception e) {
                }
                loadLevelData(input);
                input.close();
                input = null;
                // The pauses and System.gc calls sit between dropping image 22 and reading the new
                // tileset into the same slot.
                GMIDlet.images[22] = null;
                System.gc();
                try {
                    Thread.sleep(200L);
                } catch (Exception e) {
                }
                System.gc();
                try {
                    Thread.sleep(200L);
                } catch (Exception e) {
                }
                input = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/t").append(mapId).toString()));
                GMIDlet.readImage(input, 22);
                input.close();
                input = null;
                System.gc();
                try {
                    Thread.sleep(200L);
                } catch (Exception e) {
                }
                System.gc();
                try {
                    Thread.sleep(200L);
                } catch (Exception e) {
                }
                // tilesPerRow is the tileset width divided by 16 px tiles.
                TileMapRenderer.tileset = GMIDlet.images[22];
                TileMapRenderer.tilesPerRow = TileMapRenderer.tileset.getWidth() / 16;
                if (effectSprite == null) {
                    effectSprite = new Sprite(Sprite.registry[GameCanvas.effectSpriteId]);
                }
                // Scripts load once from "/s" and stay static across levels; resetLevel clears
                // only their run state.
                if (scripts == null) {
                    DataInputStream scriptInput = new DataInputStream(getClass().getResourceAsStream("/s"));
                    scripts = new short[scriptInput.readShort()][];
                    scriptData = new Object[scripts.length];
                    for (int i = 0; i < scripts.length; i++) {
                        // The resource gives each script's length in bytes. Halving gives its
                        // short count, and 3 header slots are added in front. Reading starts at
                        // index 3, so the first stored short becomes script[3], the pass limit, and
                        // instructions begin at 4. Example: 10 bytes gives 5 shorts, an array of
                        // 8, and script[3..7] filled.
                        short[] script = new short[(scriptInput.readShort() / 2) + 3];
                        for (int j = 3; j < script.length; j++) {
                            script[j] = scriptInput.readShort();
                        }
                        scripts[i] = script;
                    }
                    scriptInput.close();
                    scriptInput = null;
                }
                GameCanvas.titleSprite.selectVariant(0, 19);
                host.repaint();
                host.serviceRepaints();
            } catch (Exception e) {
            }
            // loading stays true after this, so keys are ignored until the first update with
            // frameCount above 1 starts play.
            resetLevel();
            resume();
            host.repaint();
            totalPlayTime = System.currentTimeMillis();
            frameCount = 0;
            startFrames = 0;
            started = false;
            loading = true;
        } catch (Exception e) {
        }
    }

    // Return the level to its start positions
    private final void restoreLevelState(boolean clearTriggers) {
        // Puts records, extra records, actors and the cursor back at their spawn data after a run;
        // with clearTriggers it also re-arms every spent tile and undoes map changes. allIdle is
        // set true first, and restoreEntity clears it again for any record still moving.
        allIdle = true;
        for (int i = recordCount - 1; i >= 0; i--) {
            restoreEntity(records[i]);
        }
        for (int i = extraRecordCount - 1; i >= 0; i--) {
            restoreEntity(extraRecords[i]);
        }
        for (int i = actorCount - 1; i >= 0; i--) {
            Sprite actor = actors[i];
            actor.setVisible(true);
            actor.setVelocity(0, 0);
            actor.posX = actor.spawnX;
            actor.posY = actor.spawnY;
            actor.upperLevel = false;
            actor.dyOffset = 0;
            actor.update();
        }
        // The cursor returns to record 0's own cell, not one tile ahead as in resetLevel.
        player.posX = records[0].posX - 8;
        player.posY = records[0].posY - 14;
        keyCount = 0;
        playerActive = true;
        this.keyState = 0;
        if (clearTriggers) {
            for (int i = mapWidth * mapHeight - 1; i >= 0; i--) {
                // Clearing bit 5 re-arms spent arrows, brings collected pickups back, relocks
                // opened locks and walls and resets switches.
                if (((tileFlags[i] & 32) >> 5) == 1) {
                    tileFlags[i] = (short) (tileFlags[i] - 32);
                }
                // Trigger cells flipped to direction 1 go back to direction 0, and kind 1 triggers
                // are rewritten to 16395, their loaded value.
                if (((tileFlags[i] & 16384) >> 14) == 1) {
                    int dir = (tileFlags[i] & 6) >> 1;
                    int kind = (tileFlags[i] & 8) >> 3;
                    if (dir == 1 && kind == 0) {
                        tileFlags[i] = (short) (tileFlags[i] - 2);
                    }
                    if (kind == 1) {
                        tileFlags[i] = 16395;
                    }
                }
                // Cells with a lock, active switch, wall or trigger are redrawn; map.undoAll then
                // reverts map edits.
                if (((tileFlags[i] & 512) >> 9) == 1 || ((tileFlags[i] & 4096) >> 12) == 1
                        || ((tileFlags[i] & 1024) >> 10) == 1 || ((tileFlags[i] & 16384) >> 14) == 1) {
                    int row = i / mapWidth;
                    int col = i - (row * mapWidth);
                    map.redrawColumn(col, row);
                }
            }
            map.undoAll();
        }
    }

    // Game tick update
    public final boolean update() {
        // One game tick. Animation counters and background drift always advance; the game step
        // runs only when not suspended, and view, repaint and pacing follow. A plain message box
        // turns the tick into a paging-only tick that returns early.
        this.animStep++;
        if (this.animStep == 12) {
            this.animStep = 0;
        }
        animPhase = 0;
        if (this.animStep > 5) {
            animPhase = 1;
        }
        this.animIndex = (byte) (this.animIndex + 1);
        // animIndex runs 0 to 7, so frameOffsets, frameWidths and frameCenters need at least 8 entries.
        if (this.animIndex >= 8) {
            this.animIndex = 0;
        }
        this.bgOffsetX = (byte) (this.bgOffsetX - 1);
        if (this.bgOffsetX <= 0) {
            this.bgOffsetX = (byte) tileWidth;
        }
        this.bgOffsetY = (byte) (this.bgOffsetY - 1);
        if (this.bgOffsetY <= 0) {
            this.bgOffsetY = (byte) tileHeight;
        }
        // started is set once: the first tick with frameCount above 1
        // clears the loading screen, starts the start script and steps every script once.
        if (!started && frameCount > 1) {
            started = true;
            loading = false;
            host.setScreen(null);
            host.serviceRepaints();
            if (startScriptId >= 0) {
                setSlot(startScriptId, null);
            }
            if (messageLines == null || scriptMode) {
                // Every script gets one step here when play begins. After that, runScript is
                // called only from tryMove, so script delays count record movement decisions,
                // not ticks.
                for (int i = 0; i < scripts.length; i++) {
                    runScript(i);
                }
            }
        }
        // Tick start time, used for pacing to 70 ms and for play-time accumulation.
        long now = System.currentTimeMillis();
        frameCount++;
        if (!suspended) {
            if (messageLines != null) {
                if (scriptMode) {
                    this.keyState = 0;
                } else {
                    int exitFlag = 0;
                    // Keys count only once the box has grown to twice its height; each accepted
                    // press is handled once because keyState is cleared, and messageHeight is
                    // reset so the next frame resizes the box.
                    if (this.keyState != 0 && panelSize >= (messageHeight << 1)) {
                        if ((this.keyState & 2) != 0) {
                            this.listFirst -= 4;
                            if (this.listFirst < 0) {
                                this.listFirst = 0;
                            }
                        } else if ((this.keyState & 1) != 0) {
                            if (this.listFirst + 4 < messageLines.length) {
                                this.listFirst += 4;
                            }
                        } else if ((this.keyState & 4) != 0) {
                            exitFlag = 1;
                        }
                        messageHeight = -1;
                        this.keyState = 0;
                    }
                    // Closing the box also ends the pause opened by showMessage.
                    if (exitFlag != 0) {
                        messageLines = null;
                        this.listFirst = 0;
                        messageHeight = -1;
                        if (pauseStart > 0) {
                            totalPlayTime += tickCounter - pauseStart;
                            pauseStart = 0;
                        }
                    }
                    host.repaint();
                    host.serviceRepaints();
                    // Waits 70 ms and skips the rest of the tick, so movement, triggers and the
                    // camera stay frozen while a plain message is open.
                    synchronized (this) {
                        try {
                            wait(70L);
                        } catch (Exception e) {
                        }
                    }
                    return false;
                }
            }
            // start or stop the run
            if (!loading && (this.keyState & 32) != 0 && !dying && !placing && !restarting) {
                // Starting a run sets each record off in its spawn direction and hides the cursor.
                // The run key is ignored while loading, dying, placing or during the stop
                // countdown.
                if (!running || restarting) {
                    GMIDlet.playSound(7);
                    for (int i = recordCount - 1; i >= 0; i--) {
                        restartEntity(records[i]);
                    }
                    for (int i = extraRecordCount - 1; i >= 0; i--) {
                        restartEntity(extraRecords[i]);
                    }
                    playerActive = false;
                    this.keyState = 0;
                    running = true;
                    restarting = false;
                    allIdle = false;
                } else {
                    // Stopping mid-run freezes records on sequence 14 and starts a countdown from
                    // 48 that ends in restoreLevelState.
                    GMIDlet.playSound(3);
                    running = false;
                    restarting = true;
                    for (int i = recordCount - 1; i >= 0; i--) {
                        records[i].setVelocity(0, 0);
                        records[i].setSequence(14, false);
                    }
                    for (int i = extraRecordCount - 1; i >= 0; i--) {
                        extraRecords[i].setVelocity(0, 0);
                        extraRecords[i].setSequence(14, false);
                    }
                    fadeTimer = 48;
                    loading = true;
                    playerActive = false;
                    this.keyState = 0;
                }
            }
            // Stages, checked around the decrement: the reset once the count has reached 0, the
            // stop effect at 48, a tip at 31 if allIdle holds, sequence 15 at 30. From the
            // automatic stop's 78 they fall 30, 47, 48 and 79 ticks later; from the run key's 48
            // the stop-effect stage never hits, as the key path already did it.
            if (restarting && !dying) {
                if (fadeTimer-- <= 0) {
                    restarting = false;
                    restoreLevelState(true);
                    loading = false;
                    playerActive = true;
                }
                if (fadeTimer == 48) {
                    GMIDlet.playSound(3);
                    for (int i = recordCount - 1; i >= 0; i--) {
                        records[i].setVelocity(0, 0);
                        records[i].setSequence(14, false);
                    }
                    for (int i = extraRecordCount - 1; i >= 0; i--) {
                        extraRecords[i].setVelocity(0, 0);
                        extraRecords[i].setSequence(14, false);
                    }
                    loading = true;
                    playerActive = false;
                    this.keyState = 0;
                }
                if (fadeTimer == 31 && allIdle) {
                    scriptMode = false;
                    int tipIndex = pickMessageIndex(firstSpriteKind, false);
                    showMessage(GameCanvas.tips[tipIndex], firstSpriteKind);
                }
                if (fadeTimer == 30) {
                    for (int i = recordCount - 1; i >= 0; i--) {
                        records[i].setVelocity(0, 0);
                        records[i].setSequence(15, false);
                    }
                    for (int i = extraRecordCount - 1; i >= 0; i--) {
                        extraRecords[i].setVelocity(0, 0);
                        extraRecords[i].setSequence(15, false);
                    }
                }
            }
            // Death countdown from die's 48: the death message at 31, sequence 13 at 30, and when
            // it runs out GameCanvas.state becomes 3 and the level ends.
            if (dying) {
                if (fadeTimer-- <= 0) {
                    loading = false;
                    GameCanvas.state = 3;
                    end();
                }
                if (fadeTimer == 31) {
                    scriptMode = false;
                    int labelIndex = pickMessageIndex(lastSpriteKind, true);
                    showMessage(GameCanvas.labels[labelIndex], firstSpriteKind);
                }
                if (fadeTimer == 30) {
                    for (int i = recordCount - 1; i >= 0; i--) {
                        records[i].setVelocity(0, 0);
                        records[i].setSequence(13, false);
                    }
                    for (int i = extraRecordCount - 1; i >= 0; i--) {
                        extraRecords[i].setVelocity(0, 0);
                        extraRecords[i].setSequence(13, false);
                    }
                }
            }
            // Triggers are checked every running tick, but checkTrigger acts only on tile-aligned
            // movers; extra records pass their own array index.
            if (running) {
                for (int i = recordCount - 1; i >= 0; i--) {
                    checkTrigger(records[i], i);
                }
                for (int i = extraRecordCount - 1; i >= 0; i--) {
                    checkTrigger(extraRecords[i], i);
                }
            }
            // The cursor slides and reacts only while it is active and play is not loading.
            if (!loading && playerActive) {
                updateCursor();
                handleActions();
            }
            int boolVar = 1;
            if (hudShown && hudOffset < 18 && boolVar == 0) {
                hudOffset += 6;
            }
            if (!hudShown && hudOffset > 0 && cooldown == 0 && boolVar == 0) {
                hudOffset -= 6;
            }
            // cooldown holds while placing, so hudShown stays on until the arrow is placed or
            // placing is cancelled.
            if (cooldown > 0 && !placing) {
                cooldown--;
            }
            if (cooldown == 0) {
                hudShown = false;
            }
            // idleTicks returns to 0 on any tick where a moving mover sits exactly on a cell,
            // which makes it a decision tick for every object; e.g. with moveUnit 4 a record at x
            // 24 moving right aligns at x 40, since (40 - 8) % 16 is 0.
            if (running && !dying) {
                idleTicks++;
                for (int i = 0; i < records.length + extraRecords.length; i++) {
                    StoredRecord r;
                    if (i < records.length) {
                        r = records[i];
                    } else {
                        r = extraRecords[i - records.length];
                    }
                    if ((r.velX != 0 && (r.posX - 8) % 16 == 0)
                            || (r.velY != 0 && (r.posY - 14) % 16 == 0)) {
                        idleTicks = 0;
                        break;
                    }
                }
                // On a decision tick every pushed actor stops and the mover that pushed it, named
                // by spriteTag, starts again; the actor's cell may then fire a switch, change its
                // level or swallow it into an unspent trigger.
                if (idleTicks == 0) {
                    for (int i = actorCount - 1; i >= 0; i--) {
                        Sprite a = actors[i];
                        if ((a.velX != 0 || a.velY != 0) && a.dyOffset > -5) {
                            a.setVisible(true);
                        }
                        a.setVelocity(0, 0);
                        byte spriteTag = a.spriteTag;
                        if (spriteTag < 16 && spriteTag > -1) {
                            startMove(records[spriteTag]);
                        }
                        if (spriteTag >= 16) {
                            startMove(extraRecords[spriteTag - 16]);
                        }
                        a.spriteTag = -1;
                        int col = (a.posX - 8) >> 4;
                        int row = (a.posY - 14) >> 4;
                        int idx = (row * mapWidth) + col;
                        if (((tileFlags[idx] & 4096) >> 12) == 1) {
                            triggerDoor(col, row);
                        }
                        int attr = map.getTileAttribute(a.posX - 8, a.posY - 14);
                        if (attr == 0 && a.visible) {
                            a.upperLevel = false;
                            a.dyOffset = 0;
                        }
                        // An actor on a trigger cell with a nonzero direction and bit 5 clear
                        // spends it: bit 5 is set, the direction drops by one, and the actor is
                        // hidden with dyOffset -5, which keeps the later visibility checks from
                        // showing it again.
                        if (((tileFlags[idx] & 16384) >> 14) == 1
                                && ((tileFlags[idx] & 6) >> 1) > 0
                                && ((tileFlags[idx] & 32) >> 5) == 0) {
                            tileFlags[idx] ^= 32;
                            tileFlags[idx] -= 2;
                            a.setVisible(false);
                            a.dyOffset = -5;
                            map.redrawColumn(col, row);
                        }
                        if (attr == 32) {
                            a.upperLevel = true;
                            a.dyOffset = 5;
                        }
                    }
                }
                allIdle = true;
                for (int i = recordCount - 1; i >= 0; i--) {
                    StoredRecord rec = records[i];
                    boolean moved = false;
                    // tryMove runs only on decision ticks; between them records keep their
                    // velocity.
                    if (idleTicks == 0 && !dying) {
                        moved = tryMove(rec, i, true);
                    }
                    // mode, set by checkTrigger on slopes, raises dyOffset a pixel per tick up to
                    // 4 while positive and lowers it to 0 while negative.
                    if (rec.mode > 0 && rec.dyOffset < 4) {
                        rec.dyOffset++;
                    } else if (rec.mode < 0 && rec.dyOffset > 0) {
                        rec.dyOffset--;
                    }
                    // A stopped record whose path has cleared starts again and is checked once
                    // more, which also steps every script a second time.
                    if (moved && idleTicks == 0 && !dying && rec.velX == 0 && rec.velY == 0) {
                        startMove(rec);
                        tryMove(rec, i, true);
                    }
                    if (rec.velX != 0 || rec.velY != 0) {
                        allIdle = false;
                    }
                    // Sequence 11 is the sideways push; on the upper level it pins the lift at 5.
                    if (rec.sequence == 11 && rec.upperLevel) {
                        rec.dyOffset = 5;
                    }
                }
                for (int i = extraRecordCount - 1; i >= 0; i--) {
                    StoredRecord rec = extraRecords[i];
                    boolean moved = true;
                    if (idleTicks == 0) {
                        // Push data is cleared on every decision tick, so an extra record moves a
                        // record only while tryMove renews the push at each alignment.
                        rec.pushTarget = -1;
                        rec.pushX = 0;
                        rec.pushY = 0;
                        moved = tryMove(rec, i, false);
                    }
                    if (rec.mode > 0 && rec.dyOffset < 4) {
                        rec.dyOffset++;
                    } else if (rec.mode < 0 && rec.dyOffset > 0) {
                        rec.dyOffset--;
                    }
                    // A push is applied every tick at moveUnit pixels, so the pushed mover keeps
                    // pace; a pushTarget below records.length names a record, otherwise the extra
                    // record at pushTarget - records.length.
                    if (rec.pushTarget >= 0 && rec.pushTarget < records.length) {
                        records[rec.pushTarget].posX += rec.pushX;
                        records[rec.pushTarget].posY += rec.pushY;
                    } else if (rec.pushTarget >= records.length) {
                        extraRecords[rec.pushTarget - records.length].posX += rec.pushX;
                        extraRecords[rec.pushTarget - records.length].posY += rec.pushY;
                    }
                    if (moved && idleTicks == 0 && !dying && rec.velX == 0 && rec.velY == 0) {
                        if (rec.velX == 0 && rec.velY == 0) {
                            startMove(rec);
                        }
                    }
                    if (rec.velX != 0 || rec.velY != 0) {
                        allIdle = false;
                    }
                }
            }
            // All sprites step by their velocities after the decisions above, so decisions see the
            // positions left by the previous tick.
            for (int i = extraRecordCount - 1; i >= 0; i--) {
                extraRecords[i].update();
            }
            for (int i = recordCount - 1; i >= 0; i--) {
                records[i].update();
            }
            for (int i = actorCount - 1; i >= 0; i--) {
                actors[i].update();
            }
            effectSprite.update();
            // The camera scrolls only on an axis where the map exceeds the play area, moving
            // scrollStep pixels per tick and snapping when closer; e.g. step 8 from 70 toward 100
            // gives 78, 86, 94, then 100. It is then clamped to the map limits.
            if (map.offsetX > screenWidth) {
                if (cameraTarget == 0) {
                    targetX = records[0].posX;
                } else if (cameraTarget == 1) {
                    targetX = (player.posX);
                }
                int dxCam = targetX - cameraCenterX;
                if (dxCam != 0) {
                    if (Math.abs(dxCam) < scrollStep) {
                        cameraCenterX = targetX;
                    } else if (dxCam > 0) {
                        cameraCenterX += scrollStep;
                    } else {
                        cameraCenterX -= scrollStep;
                    }
                    if (cameraCenterX < minCameraX) {
                        cameraCenterX = minCameraX;
                    } else if (cameraCenterX > maxCameraX) {
                        cameraCenterX = maxCameraX;
                    }
                }
            }
            if (map.offsetY > screenHeight) {
                if (cameraTarget == 0) {
                    targetY = records[0].posY;
                } else if (cameraTarget == 1) {
                    targetY = (player.posY);
                }
                int dyCam = targetY - cameraCenterY;
                if (dyCam != 0) {
                    if (Math.abs(dyCam) < scrollStep) {
                        cameraCenterY = targetY;
                    } else if (dyCam > 0) {
                        cameraCenterY += scrollStep;
                    } else {
                        cameraCenterY -= scrollStep;
                    }
                    if (cameraCenterY < minCameraY) {
                        cameraCenterY = minCameraY;
                    } else if (cameraCenterY > maxCameraY) {
                        cameraCenterY = maxCameraY;
                    }
                }
            }
        }
        // The view moves even while suspended, keeping the map buffer in line with the camera.
        map.moveView(cameraCenterX - (screenWidth >> 1), cameraCenterY - (screenHeight >> 1));
        host.repaint();
        host.serviceRepaints();
        // When every mover has stopped during a run, the run ends by itself and the 78-tick
        // countdown starts.
        if (allIdle && !restarting && running && !dying) {
            running = false;
            restarting = true;
            fadeTimer = 78;
        }
        // Sleeps out the rest of the 70 ms tick, or yields when the tick ran long.
        long wait = (now + 70L) - System.currentTimeMillis();
        if (wait > 0) {
            synchronized (this) {
                try {
                    wait(wait);
                } catch (Exception e) {
                }
            }
        } else {
            Thread.yield();
        }
        if (timing && !suspended) {
            long delta = now - lastTickTime;
            if (delta < 1000) {
                accumulatedTime += delta;
            }
            lastTickTime = now;
        }
        return stopped;
    }

    // Pick a message index for the given sprite kind
    private final int pickMessageIndex(int kind, boolean forDeath) {
        // Maps a sprite kind to a message index: the last-level kind gives a random tip 0 to 2 or
        // death message 1, the start kind tip 2 or death message 0, and any other kind tip 0 or
        // death message 1.
        if (kind == GameCanvas.lastLevelId) {
            if (forDeath) {
                return 1;
            }
            return 0 + (Math.abs(GameCanvas.random.nextInt()) % 3);
        }
        if (kind == GameCanvas.startSpriteId) {
            if (forDeath) {
                return 0;
            }
            return 2;
        }
        if (forDeath) {
            return 1;
        }
        return 0;
    }

    // Render all game sprites, sorted by y
    private final void drawSprites(int camX, int camY) {
        // Paints records, extra records and crates in rising posY order by repeated selection:
        // each pass picks the lowest undrawn sprite, encoded 0-15 for records, 16-31 for extra
        // records and 32-47 for crates, so each array may hold at most 16. On ties records win
        // over extras and crates, and the higher index wins within records.
        int total = recordCount + extraRecordCount + crateCount;
        int drawnCount = 0;
        for (int i = 0; i < recordCount; i++) {
            records[i].drawn = false;
        }
        for (int i = 0; i < extraRecordCount; i++) {
            extraRecords[i].drawn = false;
        }
        for (int i = 0; i < crateCount; i++) {
            crates[i].drawn = false;
        }
        while (drawnCount < total) {
            int pick = -1;
            int bestY = this.mapPixelHeight;
            for (int j = recordCount - 1; j >= 0; j--) {
                if (!records[j].drawn) {
                    if (records[j].posY < bestY && pick < 48) {
                        pick = j;
                        bestY = records[j].posY;
                    }
                    if (pick >= 48 && (records[j].posY < bestY - 16 || records[j].posY >= bestY || !records[j].upperLevel)
                            && !records[j].upperLevel) {
                        pick = j;
                        bestY = records[j].posY;
                    }
                }
            }
            for (int j = extraRecordCount - 1; j >= 0; j--) {
                if (!extraRecords[j].drawn) {
                    if (extraRecords[j].posY < bestY && pick < 48) {
                        pick = j + 16;
                        bestY = extraRecords[j].posY;
                    }
                    if (pick >= 48 && (extraRecords[j].posY < bestY - 16 || extraRecords[j].posY >= bestY
                            || !extraRecords[j].upperLevel) && !extraRecords[j].upperLevel) {
                        pick = j + 16;
                        bestY = extraRecords[j].posY;
                    }
                }
            }
            for (int j = crateCount - 1; j >= 0; j--) {
                if (!crates[j].drawn && crates[j].posY < bestY) {
                    pick = j + 32;
                    bestY = crates[j].posY;
                }
            }
            Sprite sprite = new Sprite();
            if (pick < 16) {
                sprite = records[pick];
            }
            if (pick >= 16 && pick < 32) {
                sprite = extraRecords[pick - 16];
            }
            if (pick >= 32 && pick < 48) {
                sprite = crates[pick - 32];
            }
            if (pick >= 48) {
                sprite = actors[pick - 48];
            }
            // Hidden sprites still count as drawn and still redraw the cells below them.
            if (sprite.visible) {
                sprite.paint(-camX, -camY);
            }
            // For lower-level sprites the strip of the cell below is redrawn on top; between
            // cells, or while pushing with sequence 11, the cell to the right as well, and during
            // a sideways push one more cell in the push direction.
            if (!sprite.upperLevel) {
                int px = sprite.posX - 8;
                int py = sprite.posY - 14;
                drawTile(px, py + 16, true);
                int mod = sprite.posX - 8;
                if (mod % 16 != 0 || sprite.sequence == 11) {
                    int px2 = sprite.posX - 8;
                    int py2 = sprite.posY - 14;
                    drawTile(px2 + 16, py2 + 16, true);
                }
                if (sprite.sequence == 11 && sprite.forcedDir == 3) {
                    int px3 = sprite.posX - 8;
                    int py3 = sprite.posY - 14;
                    drawTile(px3 - 16, py3 + 16, true);
                }
                if (sprite.sequence == 11 && sprite.forcedDir == 1) {
                    int px4 = sprite.posX - 8;
                    int py4 = sprite.posY - 14;
                    drawTile(px4 + (16 << 1), py4 + 16, true);
                }
            }
            sprite.drawn = true;
            drawnCount++;
            sprite = null;
        }
    }

    // True if path is clear
    private boolean tryMove(StoredRecord stored, int i, boolean isRecord) {
        // Decides whether a tile-aligned mover may step one cell along forcedDir. It stops the
        // mover at the map edge, solid cells, walls, locks without a key, crates, armed triggers,
        // slopes crossed the wrong way, raised ground from below and blocking movers; it may open
        // a lock, start a push or change level. Each stop zeroes velocity and shows the facing
        // sequence, and a true result lets update restart a stopped mover.
        int px = stored.posX - 8;
        int py = stored.posY - 14;
        int dx = 0;
        int dy = 0;
        int sx = 0;
        int sy = 0;
        switch (stored.forcedDir) {
            case 0:
                dy = -16;
                sy = -1;
                break;
            case 1:
                dx = 16;
                sx = 1;
                break;
            case 2:
                dy = 16;
                sy = 1;
                break;
            case 3:
                dx = -16;
                sx = -1;
                break;
        }
        int tileX = px >> 4;
        int tileY = py >> 4;
        int nextY = tileY + sy;
        int nextX = tileX + sx;
        short flags = 0;
        int haveFlags = 0;
        // flags stays 0 and is ignored when the next cell is off the map.
        if ((nextX >= 0) && (nextX <= mapWidth - 1) && (nextY >= 0) && (nextY <= mapHeight - 1)) {
            flags = tileFlags[(nextY * mapWidth) + nextX];
            haveFlags = 1;
        }
        if (tileX + sx >= 0 && tileX + sx < mapWidth
                && tileY + sy >= 0 && tileY + sy < mapHeight) {
            int attr = map.getTileAttribute(px + dx, py + dy);
            // Unless a plain message is open, every script steps on each call, so with several
            // movers a script advances several times per decision tick.
            if (messageLines == null || scriptMode) {
                for (int k = 0; k < scripts.length; k++) {
                    runScript(k);
                }
            }
            // Once a crate collision has set dying, no mover proceeds.
            if (dying) {
                return false;
            }
            // Attribute bit 0 is solid for every mover.
            if ((attr & 1) != 0) {
                stored.velX = 0;
                stored.velY = 0;
                stored.setSequence(StoredRecord.remapState(stored.forcedDir), false);
                return false;
            }
            if (((flags & 1) == 1) && (haveFlags != 0)) {
                // Bit 10 is a closed wall and bit 9 a lock; each stops only movers on the lower
                // level, and bit 5 marks it open.
                if (((flags & 1024) >> 10) == 1 && ((flags & 32) >> 5) == 0 && stored.upperLevel == false) {
                    stored.velX = 0;
                    stored.velY = 0;
                    stored.setSequence(StoredRecord.remapState(stored.forcedDir), false);
                    return false;
                }
                // A key opens the lock for good: keyCount drops, bit 5 is set and the move
                // proceeds at once, skipping the remaining checks.
                if (((flags & 512) >> 9) == 1 && ((flags & 32) >> 5) == 0 && stored.upperLevel == false) {
                    if (keyCount > 0) {
                        GMIDlet.playSound(9);
                        keyCount--;
                        tileFlags[(nextY * mapWidth) + nextX] = (short) (tileFlags[(nextY * mapWidth) + nextX] ^ 32);
                        map.redrawColumn(map.lastTileX, map.lastTileY);
                        return true;
                    }
                    stored.velX = 0;
                    stored.velY = 0;
                    stored.setSequence(StoredRecord.remapState(stored.forcedDir), false);
                    return false;
                }
                // On a crate cell, bit 15, a record on the same level as crates[0] dies and one on
                // the other level stops; extra records always stop.
                if (((flags & 32768) >> 15) == 1 && isRecord) {
                    if ((crates[0].upperLevel && stored.upperLevel) || (!crates[0].upperLevel && !stored.upperLevel)) {
                        die();
                    } else {
                        stored.setVelocity(0, 0);
                        stored.setSequence(StoredRecord.remapState(stored.forcedDir), false);
                    }
                    return false;
                }
                if (((flags & 32768) >> 15) == 1 && isRecord == false) {
                    stored.setVelocity(0, 0);
                    stored.setSequence(StoredRecord.remapState(stored.forcedDir), false);
                    return false;
                }
                // Trigger cells whose direction is 1 or 3 and that are not yet spent block every
                // mover.
                if (((flags & 16384) >> 14) == 1 && ((flags & 6) >> 1) == 1 && ((flags & 32) >> 5) == 0) {
                    stored.setVelocity(0, 0);
                    stored.setSequence(StoredRecord.remapState(stored.forcedDir), false);
                    return false;
                }
                if (((flags & 16384) >> 14) == 1 && ((flags & 6) >> 1) == 3 && ((flags & 32) >> 5) == 0) {
                    stored.setVelocity(0, 0);
                    stored.setSequence(StoredRecord.remapState(stored.forcedDir), false);
                    return false;
                }
            }
            // Slope attributes: 8 and 16 are ramps crossed only vertically, -128 and 64 only
            // horizontally. Crossing sets the mover's level, e.g. moving up onto 8 puts it on the
            // upper level, and the horizontal flags pick the push sequence used if an actor is in
            // the way.
            int climbEast = 0;
            int descendWest = 0;
            int descendEast = 0;
            int climbWest = 0;
            if (attr == 8) {
                if (dx != 0) {
                    stored.velX = 0;
                    stored.setSequence(StoredRecord.remapState(stored.forcedDir), false);
                    return false;
                }
                if (dy > 0) {
                    stored.upperLevel = false;
                } else if (dy < 0) {
                    stored.upperLevel = true;
                }
            }
            if (attr == 16) {
                if (dx != 0) {
                    stored.velX = 0;
                    stored.setSequence(StoredRecord.remapState(stored.forcedDir), false);
                    return false;
                }
                if (dy > 0) {
                    stored.upperLevel = true;
                } else if (dy < 0) {
                    stored.upperLevel = false;
                }
            }
            if (attr == -128) {
                if (dy != 0) {
                    stored.velY = 0;
                    stored.setSequence(StoredRecord.remapState(stored.forcedDir), false);
                    return false;
                }
                if (dx > 0) {
                    stored.upperLevel = true;
                    climbEast = 1;
                } else if (dx < 0) {
                    stored.upperLevel = false;
                    descendWest = 1;
                }
            }
            if (attr == 64) {
                if (dy != 0) {
                    stored.velY = 0;
                    stored.setSequence(StoredRecord.remapState(stored.forcedDir), false);
                    return false;
                }
                if (dx > 0) {
                    stored.upperLevel = false;
                    descendEast = 1;
                } else if (dx < 0) {
                    stored.upperLevel = true;
                    climbWest = 1;
                }
            }
            // A raised cell (attribute bit 5) cannot be entered from the lower level.
            if ((attr & 32) != 0 && stored.upperLevel == false) {
                stored.velX = 0;
                stored.velY = 0;
                stored.setSequence(StoredRecord.remapState(stored.forcedDir), false);
                return false;
            }
            // next remembers the mover that blocked this one; checkTrigger and the push tests read
            // it.
            stored.next = null;
            // A moving record stops behind an extra record standing in its target cell or heading
            // into it, and remembers it in next.
            if (isRecord) {
                for (int k = extraRecordCount - 1; k >= 0; k--) {
                    StoredRecord other = extraRecords[k];
                    int ox = other.posX - 8;
                    int oy = other.posY - 14;
                    int otherDx = 0;
                    int otherDy = 0;
                    if (other.velX != 0 || other.velY != 0) {
                        switch (other.forcedDir) {
                            case 0:
                                otherDy = -16;
                                break;
                            case 1:
                                otherDx = 16;
                                break;
                            case 2:
                                otherDy = 16;
                                break;
                            case 3:
                                otherDx = -16;
                                break;
                        }
                    }
                    if ((px + dx == ox && py + dy == oy && (stored.velX != 0 || stored.velY != 0))
                            || (px + dx == ox + otherDx && py + dy == oy + otherDy
                            && (stored.velX != 0 || stored.velY != 0))) {
                        stored.next = other;
                        stored.velX = 0;
                        stored.velY = 0;
                        stored.setSequence(StoredRecord.remapState(stored.forcedDir), false);
                        return false;
                    }
                }
            }
            if (!isRecord) {
                for (int k = this.recordCount - 1; k >= 0; k--) {
                    StoredRecord other = records[k];
                    int ox = other.posX - 8;
                    int oy = other.posY - 14;
                    int otherDx = 0;
                    int otherDy = 0;
                    // A record counts as heading into a cell when it moves or when its next is
                    // this mover; its direction gives that cell.
                    if (other.velX != 0 || other.velY != 0 || other.next == stored) {
                        switch (other.forcedDir) {
                            case 0:
                                otherDy = -16;
                                break;
                            case 1:
                                otherDx = 16;
                                break;
                            case 2:
                                otherDy = 16;
                                break;
                            case 3:
                                otherDx = -16;
                                break;
                        }
                    }
                    // An extra record walking into a record that stands on the target cell, or is
                    // heading into it, pushes that record when the cell beyond has attribute 0, or
                    // 32 with both on the upper level. pushTarget and pushX/pushY carry the push
                    // into update. Otherwise the extra record stops.
                    if ((px + dx == ox && py + dy == oy && other.velX == 0 && other.velY == 0)
                            || (px + dx == ox + otherDx && py + dy == oy + otherDy)) {
                        int ax = other.posX - 8;
                        int ay = other.posY - 14;
                        int bx = ax + dx;
                        int by = ay + dy;
                        int cellX = bx >> 4;
                        int cellY = by >> 4;
                        // The push needs the cell beyond inside the map and the other mover not
                        // blocked by this one; otherwise this mover stops and remembers the other
                        // in next.
                        if (cellX >= 0 && cellX < mapWidth && cellY >= 0 && cellY < mapHeight
                                && other.next != stored) {
                            int attr2 = map.getTileAttribute(bx, by);
                            if (attr2 == 0) {
                                stored.pushTarget = (byte) k;
                                stored.pushX = (byte) (sx * moveUnit);
                                stored.pushY = (byte) (sy * moveUnit);
                            }
                            if (stored.upperLevel && other.upperLevel && attr2 == 32) {
                                stored.pushTarget = (byte) k;
                                stored.pushX = (byte) (sx * moveUnit);
                                stored.pushY = (byte) (sy * moveUnit);
                            }
                            // Without a record as target the push failed and the mover stops; a
                            // true result lets update carry the push out.
                            if (stored.pushTarget < 0 || stored.pushTarget >= records.length) {
                                System.out.println("blocked");
                                stored.velX = 0;
                                stored.velY = 0;
                                stored.setSequence(StoredRecord.remapState(stored.forcedDir), false);
                                return false;
                            }
                            return true;
                        }
                        stored.next = other;
                        stored.velX = 0;
                        stored.velY = 0;
                        stored.setSequence(StoredRecord.remapState(stored.forcedDir), false);
                        return false;
                    }
                }
                // The same push test against the other extra records, skipping this one by index.
                for (int k = extraRecordCount - 1; k >= 0; k--) {
                    if (k == i) {
                        continue;
                    }
                    StoredRecord other = extraRecords[k];
                    int ox = other.posX - 8;
                    int oy = other.posY - 14;
                    int otherDx = 0;
                    int otherDy = 0;
                    if (other.velX != 0 || other.velY != 0 || other.next == stored) {
                        switch (other.forcedDir) {
                            case 0:
                                otherDy = -16;
                                break;
                            case 1:
                                otherDx = 16;
                                break;
                            case 2:
                                otherDy = 16;
                                break;
                            case 3:
                                otherDx = -16;
                                break;
                        }
                    }
                    if ((px + dx == ox && py + dy == oy && other.velX == 0 && other.velY == 0)
                            || (px + dx == ox + otherDx && py + dy == oy + otherDy)) {
                        int ax = other.posX - 8;
                        int ay = other.posY - 14;
                        int bx = ax + dx;
                        int by = ay + dy;
                        int cellX = bx >> 4;
                        int cellY = by >> 4;
                        if (cellX >= 0 && cellX < mapWidth && cellY >= 0 && cellY < mapHeight
                                && other.next != stored) {
                            int attr2 = map.getTileAttribute(bx, by);
                            // An extra record is pushed as pushTarget records.length + k, past the
                            // records.
                            if (attr2 == 0) {
                                stored.pushTarget = (byte) (records.length + k);
                                stored.pushX = (byte) (sx * moveUnit);
                                stored.pushY = (byte) (sy * moveUnit);
                            }
                            if (stored.upperLevel && other.upperLevel && attr2 == 32) {
                                stored.pushTarget = (byte) (records.length + k);
                                stored.pushX = (byte) (sx * moveUnit);
                                stored.pushY = (byte) (sy * moveUnit);
                            }
                            // Here a target below records.length means no extra record was set to
                            // be pushed.
                            if (stored.pushTarget < records.length) {
                                System.out.println("blocked");
                                stored.velX = 0;
                                stored.velY = 0;
                                stored.setSequence(StoredRecord.remapState(stored.forcedDir), false);
                                return false;
                            }
                            return true;
                        }
                        stored.next = other;
                        stored.velX = 0;
                        stored.velY = 0;
                        stored.setSequence(StoredRecord.remapState(stored.forcedDir), false);
                        return false;
                    }
                }
            }
            // Actors are made visible again unless sunk into a trigger (dyOffset -5), and actors
            // on the upper level get the 5 px lift.
            for (int k = actorCount - 1; k >= 0; k--) {
                Sprite actor = actors[k];
                if (actor.dyOffset > -5) {
                    actor.setVisible(true);
                    actor.dyOffset = 0;
                }
                if (actor.upperLevel) {
                    actor.dyOffset = 5;
                }
                int ax = actor.posX - 8;
                int ay = actor.posY - 14;
                // A visible actor in the target cell is pushed into the cell beyond when possible.
                if (px + dx == ax && py + dy == ay && actor.visible) {
                    int bx = ax + dx;
                    int by = ay + dy;
                    int cellX = bx >> 4;
                    int cellY = by >> 4;
                    // An actor against the map edge cannot be pushed.
                    if (cellX < 0 || cellX >= mapWidth || cellY < 0 || cellY >= mapHeight) {
                        stored.velX = 0;
                        stored.velY = 0;
                        stored.setSequence(StoredRecord.remapState(stored.forcedDir), false);
                        return false;
                    }
                    // A mover on the upper level passes over an actor on the lower level.
                    if (!actor.upperLevel && stored.upperLevel) {
                        return true;
                    }
                    // The cell two steps ahead must not hold a crate.
                    short ahead = tileFlags[((tileY + (sy << 1)) * mapWidth) + (tileX + (sx << 1))];
                    int free = 1;
                    if (((ahead & 32768) >> 15) == 1) {
                        free = 0;
                    }
                    int attrB = map.getTileAttribute(bx, by);
                    // Onto free flat ground: blocked if another actor is already there; otherwise
                    // the mover takes the push or slope sequence, and the actor is hidden and
                    // given the mover's velocity. spriteTag stores the mover's index, plus 16 for
                    // extra records, so update can restart it.
                    if (attrB == 0 && free != 0) {
                        for (int m = actorCount - 1; m >= 0; m--) {
                            if (actors[m].posX - 8 == bx && actors[m].posY - 14 == by) {
                                stored.velX = 0;
                                stored.velY = 0;
                                stored.setSequence(StoredRecord.remapState(stored.forcedDir), false);
                                return false;
                            }
                        }
                        if (climbEast != 0) {
                            stored.setSequence(17, false);
                            actor.setVisible(false);
                            actor.setVelocity(stored.velX, stored.velY);
                            actor.spriteTag = (byte) i;
                            if (!isRecord) {
                                actor.spriteTag += 16;
                            }
                        } else if (descendWest != 0) {
                            stored.setSequence(19, false);
                            actor.setVisible(false);
                            actor.setVelocity(stored.velX, stored.velY);
                            actor.spriteTag = (byte) i;
                            if (!isRecord) {
                                actor.spriteTag += 16;
                            }
                        } else if (descendEast != 0) {
                            stored.setSequence(17, false);
                            actor.setVisible(false);
                            actor.setVelocity(stored.velX, stored.velY);
                            actor.spriteTag = (byte) i;
                            if (!isRecord) {
                                actor.spriteTag += 16;
                            }
                        } else if (climbWest != 0) {
                            stored.setSequence(19, false);
                            actor.setVisible(false);
                            actor.setVelocity(stored.velX, stored.velY);
                            actor.spriteTag = (byte) i;
                            if (!isRecord) {
                                actor.spriteTag += 16;
                            }
                        } else {
                            startMove(stored, actor);
                            actor.spriteTag = (byte) i;
                            if (!isRecord) {
                                actor.spriteTag += 16;
                            }
                        }
                        return true;
                    }
                    // Onto raised ground the same push happens only for an actor already on the
                    // upper level.
                    if (attrB == 32 && actor.upperLevel && free != 0) {
                        if (climbEast != 0) {
                            stored.setSequence(17, false);
                            actor.setVisible(false);
                            actor.setVelocity(stored.velX, stored.velY);
                            actor.spriteTag = (byte) i;
                            if (!isRecord) {
                                actor.spriteTag += 16;
                            }
                        } else if (descendWest != 0) {
                            stored.setSequence(19, false);
                            actor.setVisible(false);
                            actor.setVelocity(stored.velX, stored.velY);
                            actor.spriteTag = (byte) i;
                            if (!isRecord) {
                                actor.spriteTag += 16;
                            }
                        } else if (descendEast != 0) {
                            stored.setSequence(17, false);
                            actor.setVisible(false);
                            actor.setVelocity(stored.velX, stored.velY);
                            actor.spriteTag = (byte) i;
                            if (!isRecord) {
                                actor.spriteTag += 16;
                            }
                        } else if (climbWest != 0) {
                            stored.setSequence(19, false);
                            actor.setVisible(false);
                            actor.setVelocity(stored.velX, stored.velY);
                            actor.spriteTag = (byte) i;
                            if (!isRecord) {
                                actor.spriteTag += 16;
                            }
                        } else {
                            startMove(stored, actor);
                            actor.spriteTag = (byte) i;
                            if (!isRecord) {
                                actor.spriteTag += 16;
                            }
                        }
                        return true;
                    }
                    // Onto a slope the actor changes level when the mover goes the slope's way:
                    // -128 climbs eastward and descends westward, 64 the reverse, 16 climbs going
                    // down the screen and 8 going up; otherwise the loop moves on to the next
                    // actor.
                    if (attrB == -128) {
                        if (stored.velX < 0 && actor.upperLevel) {
                            stored.setSequence(19, false);
                            actor.upperLevel = false;
                            actor.setVisible(false);
                            actor.setVelocity(stored.velX, stored.velY);
                            actor.spriteTag = (byte) i;
                            if (!isRecord) {
                                actor.spriteTag += 16;
                            }
                            return true;
                        }
                        if (stored.velX > 0 && !actor.upperLevel) {
                            stored.setSequence(16, false);
                            actor.upperLevel = true;
                            actor.setVisible(false);
                            actor.setVelocity(stored.velX, stored.velY);
                            actor.spriteTag = (byte) i;
                            if (!isRecord) {
                                actor.spriteTag += 16;
                            }
                            return true;
                        }
                    } else if (attrB == 64) {
                        if (stored.velX > 0 && actor.upperLevel) {
                            stored.setSequence(18, false);
                            actor.upperLevel = false;
                            actor.setVisible(false);
                            actor.setVelocity(stored.velX, stored.velY);
                            actor.spriteTag = (byte) i;
                            if (!isRecord) {
                                actor.spriteTag += 16;
                            }
                            return true;
                        }
                        if (stored.velX < 0 && !actor.upperLevel) {
                            stored.setSequence(16, false);
                            actor.upperLevel = true;
                            actor.setVisible(false);
                            actor.setVelocity(stored.velX, stored.velY);
                            actor.spriteTag = (byte) i;
                            if (!isRecord) {
                                actor.spriteTag += 16;
                            }
                            return true;
                        }
                    } else if (attrB == 16) {
                        if (stored.velY < 0 && actor.upperLevel) {
                            actor.upperLevel = false;
                            startMove(stored, actor);
                            actor.spriteTag = (byte) i;
                            if (!isRecord) {
                                actor.spriteTag += 16;
                            }
                            return true;
                        }
                        if (stored.velY > 0 && !actor.upperLevel) {
                            actor.upperLevel = true;
                            startMove(stored, actor);
                            actor.spriteTag = (byte) i;
                            if (!isRecord) {
                                actor.spriteTag += 16;
                            }
                            return true;
                        }
                    } else {
                        // Any other attribute beyond the actor blocks the push.
                        if (attrB != 8) {
                            stored.velX = 0;
                            stored.velY = 0;
                            stored.setSequence(StoredRecord.remapState(stored.forcedDir), false);
                            return false;
                        }
                        if (stored.velY > 0 && actor.upperLevel) {
                            actor.upperLevel = false;
                            actor.spriteTag = (byte) i;
                            if (!isRecord) {
                                actor.spriteTag += 16;
                            }
                            startMove(stored, actor);
                            return true;
                        }
                        if (stored.velY < 0 && !actor.upperLevel) {
                            actor.upperLevel = true;
                            actor.spriteTag = (byte) i;
                            if (!isRecord) {
                                actor.spriteTag += 16;
                            }
                            startMove(stored, actor);
                            return true;
                        }
                    }
                }
            }
            // An upper-level mover cannot step onto flat ground; it must leave by a slope.
            if (attr == 0 && stored.upperLevel) {
                stored.velX = 0;
                stored.velY = 0;
                stored.setSequence(StoredRecord.remapState(stored.forcedDir), false);
                return false;
            }
            return true;
        }
        // The next cell is off the map.
        stored.velX = 0;
        stored.velY = 0;
        stored.setSequence(StoredRecord.remapState(stored.forcedDir), false);
        return false;
    }

    /**
     * Unloads the images of extra records, blockers and others, then drops the level objects;
     * records and the tileset go only when stop requested the dispose.
     */
    public final void dispose() {
        for (int i = 0; i < extraRecordCount; i++) {
            extraRecords[i].unloadImages();
        }
        for (int i = 0; i < blockers.length; i++) {
            blockers[i].unloadImages();
        }
        for (int i = 0; i < otherCount; i++) {
            others[i].unloadImages();
        }
        if (disposeRequested) {
            records = null;
            GMIDlet.images[22] = null;
            TileMapRenderer.tileset = null;
        }
        extraRecords = null;
        map = null;
        blockers = null;
        others = null;
        current = null;
        Thread.yield();
        current = null;
    }

    /**
     * Starts a mover for a run: clears its pending push, points the camera at record 0 and sets it
     * off in its spawn direction.
     */
    private void restartEntity(StoredRecord rec) {
        rec.pushTarget = -1;
        rec.pushX = 0;
        rec.pushY = 0;
        cameraTarget = 0;
        // forcedDir comes from spawnDir, which holds each record's start direction.
        idleTicks = moveStep;
        rec.forcedDir = rec.spawnDir;
        startMove(rec);
        this.keyState = 0;
    }

    // Restore entity to saved state
    private final void restoreEntity(StoredRecord rec) {
        // Returns a mover to its spawn position, level and direction at rest, clearing slope mode
        // and dirty2; the camera goes back to the cursor.
        rec.forcedDir = rec.spawnDir;
        rec.setSequence(StoredRecord.remapState(rec.forcedDir), false);
        cameraTarget = 1;
        // Start position, start level and start direction come from the fields resetLevel filled
        // (spawnX, spawnY, spawnUpperLevel, spawnDir).
        rec.posX = rec.spawnX;
        rec.posY = rec.spawnY;
        rec.upperLevel = rec.spawnUpperLevel;
        rec.dyOffset = 0;
        rec.mode = 0;
        // A mover that was still moving marks the level as not idle.
        if (!(rec.velX == 0 && rec.velY == 0)) {
            allIdle = false;
        }
        rec.velX = 0;
        rec.velY = 0;
        rec.dirty2 = false;
    }

    // Check tile trigger at sprite position
    private void checkTrigger(StoredRecord rec, int i) {
        // Runs only when the mover is exactly on a cell, and applies each gimmick there in turn:
        // slope mode, arrow, pickup, switch and trigger.
        lastTrigger = 0;
        if ((rec.posX - 8) % 16 == 0 && (rec.posY - 14) % 16 == 0) {
            int attr = map.getTileAttribute(rec.posX - 8, rec.posY - 14);
            // Slope mode from the attribute and travel direction: positive values raise dyOffset
            // in update, negative ones lower it; e.g. moving east onto -128 gives 3, moving west
            // gives -3.
            if (attr == -128) {
                if (rec.velX > 0) {
                    rec.mode = 3;
                }
                if (rec.velX < 0) {
                    rec.mode = -3;
                }
            }
            if (attr == 64) {
                if (rec.velX < 0) {
                    rec.mode = 4;
                }
                if (rec.velX > 0) {
                    rec.mode = -4;
                }
            }
            if (attr == 8) {
                if (rec.velY < 0) {
                    rec.mode = 1;
                }
                if (rec.velY > 0) {
                    rec.mode = -1;
                }
            }
            if (attr == 16) {
                if (rec.velY > 0) {
                    rec.mode = 2;
                }
                if (rec.velY < 0) {
                    rec.mode = -2;
                }
            }
            int col = (rec.posX - 8) >> 4;
            int row = (rec.posY - 14) >> 4;
            int idx = (row * mapWidth) + col;
            int hasTrig = (tileFlags[idx] & 256) >> 8;
            int blockedFlag = (tileFlags[idx] & 32) >> 5;
            // An armed arrow (bit 8, bit 5 clear) turns the mover: direction 0 up, 1 down, 2 left,
            // 3 right. A mover blocked by another (next set) only changes facing.
            if ((tileFlags[idx] & 1) == 1 && blockedFlag == 0 && hasTrig == 1) {
                int dir = (tileFlags[idx] & 6) >> 1;
                int kind = (tileFlags[idx] & 8) >> 3;
                int held = (tileFlags[idx] & 16) >> 4;
                int seq = 8;
                switch (dir) {
                    case 0:
                        if (rec.next == null) {
                            rec.velX = 0;
                            rec.velY = -moveUnit;
                            seq = 6;
                        }
                        rec.forcedDir = 0;
                        break;
                    case 1:
                        if (rec.next == null) {
                            rec.velX = 0;
                            rec.velY = moveUnit;
                            seq = 4;
                        }
                        rec.forcedDir = 2;
                        break;
                    case 2:
                        if (rec.next == null) {
                            rec.velX = -moveUnit;
                            rec.velY = 0;
                        }
                        rec.forcedDir = 3;
                        break;
                    case 3:
                        if (rec.next == null) {
                            rec.velX = moveUnit;
                            rec.velY = 0;
                        }
                        rec.forcedDir = 1;
                        break;
                }
                if (rec.next == null) {
                    rec.setSequence(seq, false);
                }
                // Kind 0 arrows spend themselves by setting bit 5; kind 1 arrows turn every mover
                // that reaches them.
                if (kind == 0) {
                    tileFlags[idx] = (short) (tileFlags[idx] ^ 32);
                }
            }
            // A pickup not yet collected adds a key and marks itself collected.
            if (((tileFlags[idx] & 64) >> 6) == 1 && ((tileFlags[idx] & 32) >> 5) == 0) {
                GMIDlet.playSound(11);
                keyCount++;
                tileFlags[idx] = (short) (tileFlags[idx] ^ 32);
            }
            // Each aligned visit to an active switch toggles it and its target.
            if (((tileFlags[idx] & 4096) >> 12) == 1) {
                triggerDoor(col, row);
            }
            // An unspent trigger flips direction bit 1, is redrawn and plays the effect sprite at
            // the mover; bit 5 stays clear, so each visit flips it again.
            if (((tileFlags[idx] & 16384) >> 14) == 1 && ((tileFlags[idx] & 32) >> 5) == 0) {
                GMIDlet.playSound(10);
                tileFlags[idx] = (short) (tileFlags[idx] ^ 2);
                map.redrawColumn(col, row);
                effectSprite.start();
                effectSprite.reset();
                effectSprite.setVisible(true);
                effectSprite.posX = rec.posX;
                effectSprite.posY = rec.posY;
                effectSprite.setSequence(0, false);
            }
        }
    }

    // Toggle door at col,row and linked tiles
    private final void triggerDoor(int col, int row) {
        // Toggles bit 5 on the switch cell, then for every switch entry at this cell toggles its
        // target: a wall (bit 10) opens or closes and is redrawn with the cell above; a door (bit
        // 11) toggles, and the cell below it is overwritten with 2083, e.g. row 4 for a target in
        // row 3.
        GMIDlet.playSound(8);
        int idx = (row * mapWidth) + col;
        tileFlags[idx] = (short) (tileFlags[idx] ^ 32);
        int count = 0;
        for (int k = this.switchCount - 1; k >= 0; k--) {
            if (switchCol[k] == col && switchRow[k] == row) {
                int found = k;
                byte targetC = targetCol[found];
                byte targetR = targetRow[found];
                short flags = tileFlags[(targetR * mapWidth) + targetC];
                map.redrawColumn(col, row);
                if (((flags & 1024) >> 10) == 1) {
                    tileFlags[(targetR * mapWidth) + targetC] = (short) (tileFlags[(targetR * mapWidth)
                            + targetC]
                            ^ 32);
                    map.redrawColumn(targetC, targetR - 1);
                    map.redrawColumn(targetC, targetR);
                } else if (((flags & 2048) >> 11) == 1) {
                    tileFlags[(targetR * mapWidth) + targetC] = (short) (tileFlags[(targetR * mapWidth)
                            + targetC]
                            ^ 32);
                    tileFlags[((targetR + 1) * mapWidth) + targetC] = 2081;
                    tileFlags[((targetR + 1) * mapWidth) + targetC] = (short) (tileFlags[((targetR + 1)
                            * mapWidth) + targetC] + 2);
                    map.redrawColumn(targetC, targetR);
                    map.redrawColumn(targetC, targetR + 1);
                }
            }
        }
    }

    // Update player cursor state from tile
    private final void updateCursor() {
        // Sets the cursor's sequence from the cell it is on or entering: 1 over an arrow, 2 over a
        // fixed arrow, pickup, any tileFlags value of 512 or more, a nonzero attribute other than
        // 32, or any record, crate or actor, else 0. Later checks override earlier ones, so 2
        // wins. It acts only on whole or half tile positions and changes nothing while placing.
        int ex = player.posX;
        if (ex % 16 != 0) {
            int ex2 = player.posX;
            if (ex2 % 16 != this.halfTile) {
                return;
            }
        }
        int ey = player.posY;
        if (ey % 16 != 0) {
            int ey2 = player.posY;
            if (ey2 % 16 != this.halfTile) {
                return;
            }
        }
        int curSeq = player.sequence;
        int state = -1;
        int tx = player.posX;
        int ty = player.posY;
        // While sliding, the probe point moves toward the cell being entered.
        if (moving) {
            switch (moveDir) {
                case 1: {
                    tx += 16;
                    break;
                }
                case 2:
                    tx -= this.halfTile;
                    break;
                case 4:
                    ty -= this.halfTile;
                    break;
                case 8: {
                    ty += 16;
                    break;
                }
            }
        }
        // state starts at 0 unless the cursor shows placing sequence 3.
        if (curSeq != 3) {
            state = 0;
        }
        int cell = tileIndex(tx, ty);
        int held = (tileFlags[cell] & 16) >> 4;
        int kind = (tileFlags[cell] & 8) >> 3;
        int pickup = (tileFlags[cell] & 64) >> 6;
        if (((tileFlags[cell] & 256) >> 8) == 1) {
            state = 1;
        }
        if (held == 1 || tileFlags[cell] >= 512 || pickup == 1) {
            state = 2;
        }
        int attr = map.getTileAttribute(tx, ty);
        if (attr != 0) {
            int attr2 = map.getTileAttribute(tx, ty);
            if (attr2 != 32) {
                state = 2;
            }
        }
        // Objects are matched by tile-corner position, so only ones resting exactly in the cursor
        // cell count.
        for (int k = recordCount - 1; k >= 0; k--) {
            if (records[k].posX - 8 == player.posX && records[k].posY - 14 == player.posY) {
                state = 2;
            }
        }
        for (int k = extraRecordCount - 1; k >= 0; k--) {
            if (extraRecords[k].posX - 8 == player.posX && extraRecords[k].posY - 14 == player.posY) {
                state = 2;
            }
        }
        for (int k = crateCount - 1; k >= 0; k--) {
            if (this.crates[k].posX - 8 == player.posX && this.crates[k].posY - 14 == player.posY) {
                state = 2;
            }
        }
        for (int k = actorCount - 1; k >= 0; k--) {
            if (actors[k].posX - 8 == player.posX && actors[k].posY - 14 == player.posY) {
                state = 2;
            }
        }
        if (curSeq != state && !placing) {
            player.setSequence(state, false);
        }
    }

    // Handle player actions: move, place and pick up arrows
    private final void handleActions() {
        // Turns held keys into cursor moves or arrow placement, and the fire action into pickup or
        // a placing toggle. While placing, a direction key writes that arrow to the cursor cell if
        // stock remains, adding bit 7 on a raised cell; otherwise it starts a 16 px slide kept
        // inside the map.
        int cell;
        int held;
        if (playerActive && !moving) {
            if ((this.keyState & 1) != 0) {
                if (placing) {
                    if (rightArrows > 0) {
                        this.hudOffset = 18;
                        // Placement overwrites whatever value the cell held.
                        tileFlags[tileIndex(player.posX, player.posY)] = rightArrowTile;
                        if (map.getCollisionBits(player.posX, player.posY) == 32) {
                            tileFlags[tileIndex(player.posX, player.posY)] += 128;
                        }
                        rightArrows--;
                        placing = false;
                        hudShown = false;
                        // cooldown 16 keeps the HUD flagged for 16 ticks; clearing keyState stops
                        // the later direction checks in this call from acting too.
                        cooldown = 16;
                        this.keyState = 0;
                        GMIDlet.playSound(12);
                    }
                } else if (player.posX < mapPixelWidth - 16) {
                    moving = true;
                    moveDir = 1;
                }
            }
            if ((this.keyState & 2) != 0) {
                if (placing) {
                    if (leftArrows > 0) {
                        this.hudOffset = 18;
                        tileFlags[tileIndex(player.posX, player.posY)] = leftArrowTile;
                        if (map.getCollisionBits(player.posX, player.posY) == 32) {
                            tileFlags[tileIndex(player.posX, player.posY)] += 128;
                        }
                        leftArrows--;
                        placing = false;
                        hudShown = false;
                        cooldown = 16;
                        this.keyState = 0;
                        GMIDlet.playSound(12);
                    }
                } else if (player.posX > 0) {
                    moving = true;
                    moveDir = 2;
                }
            }
            if ((this.keyState & 4) != 0) {
                if (placing) {
                    if (upArrows > 0) {
                        this.hudOffset = 18;
                        tileFlags[tileIndex(player.posX, player.posY)] = upArrowTile;
                        if (map.getCollisionBits(player.posX, player.posY) == 32) {
                            tileFlags[tileIndex(player.posX, player.posY)] += 128;
                        }
                        upArrows--;
                        placing = false;
                        hudShown = false;
                        cooldown = 16;
                        this.keyState = 0;
                        GMIDlet.playSound(12);
                    }
                } else if (player.posY > 0) {
                    moving = true;
                    moveDir = 4;
                }
            }
            if ((this.keyState & 8) != 0) {
                if (placing) {
                    if (downArrows > 0) {
                        this.hudOffset = 18;
                        tileFlags[tileIndex(player.posX, player.posY)] = downArrowTile;
                        if (map.getCollisionBits(player.posX, player.posY) == 32) {
                            tileFlags[tileIndex(player.posX, player.posY)] += 128;
                        }
                        downArrows--;
                        placing = false;
                        hudShown = false;
                        cooldown = 16;
                        this.keyState = 0;
                        GMIDlet.playSound(12);
                    }
                } else {
                    if (player.posY < mapPixelHeight - 16) {
                        moving = true;
                        moveDir = 8;
                    }
                }
            }
            // Fire picks up a placed kind 0 arrow when the cursor shows sequence 1; level arrows
            // carry bit 4 and stay. Otherwise fire cancels placing, enters placing on a free cell
            // (sequence 0), or plays sound 13 on a blocked one.
            if (keyAction == 16) {
                updateCursor();
                cell = tileIndex(player.posX, player.posY);
                held = (tileFlags[cell] & 16) >> 4;
                int kind = (tileFlags[cell] & 8) >> 3;
                if ((tileFlags[cell] & 1) == 1 && held == 0 && kind == 0 && player.sequence == 1) {
                    switch ((tileFlags[cell] & 6) >> 1) {
                        case 0:
                            upArrows++;
                            break;
                        case 1:
                            downArrows++;
                            break;
                        case 2:
                            leftArrows++;
                            break;
                        case 3:
                            rightArrows++;
                            break;
                    }
                    // The cell is cleared to 0 entirely.
                    tileFlags[cell] = 0;
                    keyAction = 0;
                    hudShown = true;
                    cooldown = 16;
                } else {
                    keyAction = 0;
                    if (placing) {
                        placing = false;
                        hudShown = false;
                        cooldown = 16;
                        player.setSequence(0, false);
                    } else if (player.sequence == 0) {
                        keyAction = 0;
                        placing = true;
                        hudShown = true;
                        cooldown = 16;
                        player.setSequence(3, false);
                    } else if (player.sequence == 2) {
                        GMIDlet.playSound(13);
                    }
                }
            }
        }
        if (moving) {
            switch (moveDir) {
                case 1: {
                    // The cursor moves 4 px per tick, 4 ticks per tile, whatever moveUnit is.
                    // cursorLift shifts a pixel per step over slope cells so the cursor follows
                    // the height.
                    held = map.getCollisionBits(player.posX + this.halfTile, player.posY);
                    if (held == -128) {
                        cursorLift++;
                    }
                    held = map.getCollisionBits(player.posX + this.halfTile, player.posY);
                    if (held == 64) {
                        cursorLift--;
                    }
                    player.posX += 4;
                    held = player.posX;
                    if (held % 16 == 0) {
                        moving = false;
                    }
                    break;
                }
                case 2: {
                    held = map.getCollisionBits(player.posX - this.halfTile, player.posY);
                    if (held == -128) {
                        cursorLift--;
                    }
                    held = map.getCollisionBits(player.posX - this.halfTile, player.posY);
                    if (held == 64) {
                        cursorLift++;
                    }
                    player.posX -= 4;
                    held = player.posX;
                    if (held % 16 == 0) {
                        moving = false;
                    }
                    break;
                }
                // Vertical slides adjust cursorLift on ramp cells 8 and 16, mirroring the
                // horizontal case.
                case 4: {
                    held = map.getCollisionBits(player.posX, player.posY);
                    if (held == 8) {
                        cursorLift++;
                    }
                    held = map.getCollisionBits(player.posX, player.posY);
                    if (held == 16) {
                        cursorLift--;
                    }
                    player.posY -= 4;
                    held = player.posY;
                    if (held % 16 == 0) {
                        moving = false;
                    }
                    break;
                }
                case 8: {
                    held = map.getCollisionBits(player.posX, player.posY);
                    if (held == 8) {
                        cursorLift--;
                    }
                    held = map.getCollisionBits(player.posX, player.posY);
                    if (held == 16) {
                        cursorLift++;
                    }
                    player.posY += 4;
                    held = player.posY;
                    if (held % 16 == 0) {
                        moving = false;
                    }
                    break;
                }
            }
        }
    }

    // Start a record moving in its facing direction
    private final void startMove(StoredRecord rec) {
        // Sets only the velocity component of forcedDir and its walk sequence: 6 up, 4 down, 8
        // sideways. The other component is left as it was, so callers use it on a stopped mover.
        int seq = 8;
        switch (rec.forcedDir) {
            case 0:
                rec.velY = -moveUnit;
                seq = 6;
                break;
            case 1:
                seq = 8;
                rec.velX = moveUnit;
                break;
            case 2:
                rec.velY = moveUnit;
                seq = 4;
                break;
            case 3:
                rec.velX = -moveUnit;
                seq = 8;
                break;
        }
        rec.setSequence(seq, false);
    }

    // Push a sprite along with the record
    private final void startMove(StoredRecord rec, Sprite actor) {
        // Push sequences: 10 up, 9 down, 11 sideways. The actor is hidden and moves with the
        // mover's current velocity until update stops it on the next decision tick.
        int seq = 11;
        switch (rec.forcedDir) {
            case 0:
                seq = 10;
                break;
            case 2:
                seq = 9;
                break;
        }
        rec.setSequence(seq, false);
        actor.setVisible(false);
        actor.setVelocity(rec.velX, rec.velY);
    }

    // Player death
    public final void die() {
        // Ends the run in failure: every mover freezes on sequence 12, and update's death
        // countdown from 48 shows a message and then ends the level.
        GMIDlet.playSound(2);
        dying = true;
        allIdle = true;
        for (int i = recordCount - 1; i >= 0; i--) {
            Sprite rec = records[i];
            rec.setVelocity(0, 0);
            rec.setSequence(12, false);
        }
        for (int i = extraRecordCount - 1; i >= 0; i--) {
            Sprite rec = extraRecords[i];
            rec.setVelocity(0, 0);
            rec.setSequence(12, false);
        }
        fadeTimer = 48;
    }

    /**
     * Makes update return true and lets dispose drop records and the tileset.
     */
    public void stop() {
        disposeRequested = true;
        stopped = true;
    }

    /**
     * Prepares a save: empty per-level blocks and a copy of GameCanvas.objectData, allocated once
     * and refreshed on each call.
     */
    public final void saveState() {
        savedBlocks = new byte[GameCanvas.levelCount][];
        if (savedObjectData == null) {
            savedObjectData = new byte[GameCanvas.objectData.length];
        }
        System.arraycopy(GameCanvas.objectData, 0, savedObjectData, 0, GameCanvas.objectData.length);
    }

    // Load save snapshot into game state
    public static final void loadState(DataInputStream in, int slot) throws IOException {
        // With no stream, starts fresh: startTime 0 and elapsed set to now. Otherwise reads, in
        // order, the level number, a skipped int, the elapsed time, a skipped string, a skipped
        // int, renderMode and savedObjectData's full length.
        loadSlot = slot;
        if (in == null) {
            GameCanvas.startTime = 0L;
            GameCanvas.elapsed = System.currentTimeMillis();
        } else {
            GameCanvas.currentLevel = in.readShort();
            in.readInt();
            GameCanvas.elapsed = in.readLong();
            in.readUTF();
            in.readInt();
            renderMode = in.readByte();
            in.readFully(savedObjectData);
        }
    }

    // Clear a sprite's attachment
    public final void resetActor(Sprite sprite) {
        // Drops the queued sequence and marks the sequence -1 if one is queued; otherwise drops
        // the current one.
        if (sprite.nextSeq == null) {
            sprite.currentSeq = null;
        } else {
            sprite.sequence = -1;
            sprite.nextSeq = null;
        }
    }

    /**
     * Starts script i with its argument unless it is already running: the program counter goes to
     * 4, the first instruction, and pass count and delay reset. Out-of-range ids are ignored.
     */
    public static void setSlot(int i, Object data) {
        if (i >= 0 && i < scripts.length && !isActive(scripts[i])) {
            scriptData[i] = data;
            scripts[i][0] = 4;
            scripts[i][2] = 0;
            scripts[i][1] = 0;
        }
    }

    /**
     * A script runs while its program counter, element 0, is above 0.
     */
    public static boolean isActive(short[] ss) {
        return ss != null && ss[0] > 0;
    }

    // Run the script's pending instructions
    public final void runScript(int i) {
        // Steps one script. Each call counts the delay in element 1 down; when it passes -1,
        // instructions execute one after another until one sets a nonzero delay. An instruction is
        // an opcode, a delay and its arguments; e.g. delay 2 lets two calls pass and runs the next
        // instruction on the third.
        short[] ss = scripts[i];
        if (ss != null && ss[0] > 0) {
            while (--ss[1] == -1) {
                // Any instruction executing closes a script message that is still open and ends
                // its pause.
                if (scriptMode) {
                    messageLines = null;
                    scriptMode = false;
                    if (pauseStart > 0) {
                        totalPlayTime += tickCounter - pauseStart;
                        pauseStart = 0;
                    }
                }
                // At the end of the array the pass count rises; after ss[3] passes the script goes
                // idle, and a limit of 0 or less repeats it forever. A finished pause or end
                // script ends the level.
                if (ss[0] == ss.length) {
                    if (++ss[2] >= ss[3] && ss[3] > 0) {
                        ss[0] = 0;
                        if (i == pauseScriptId || i == endScriptId) {
                            pauseScriptId = -1;
                            endScriptId = -1;
                            end();
                        }
                        return;
                    }
                    ss[0] = 4;
                    ss[1] = 0;
                }
                short op = ss[ss[0]++];
                ss[1] = ss[ss[0]++];
                switch (op) {
                    // Opcode 0 moves the camera to a script point at a given speed; opcode 1
                    // returns it to record 0.
                    case 0:
                        cameraTarget = 2;
                        targetX = ss[ss[0]++];
                        targetY = ss[ss[0]++];
                        scrollStep = ss[ss[0]++];
                        if (scrollStep <= 0) {
                            scrollStep = Integer.MAX_VALUE;
                        }
                        continue;
                    case 1:
                        cameraTarget = 0;
                        scrollStep = ss[ss[0]++];
                        if (scrollStep <= 0) {
                            scrollStep = Integer.MAX_VALUE;
                        }
                        continue;
                    // Opcode 2 freezes play: input is ignored, and records stop and take sequence
                    // -1; opcode 3 lifts the freeze.
                    case 2:
                        loading = true;
                        this.keyState = 0;
                        for (int k = 0; k < recordCount; k++) {
                            records[k].setSequence(-1, false);
                            records[k].setVelocity(0, 0);
                        }
                        continue;
                    case 3:
                        loading = false;
                        continue;
                    // Opcode 5 shows extra record idx when the flag is 0 and hides it otherwise.
                    case 5: {
                        short idx = ss[ss[0]++];
                        short on = ss[ss[0]++];
                        if (idx < extraRecordCount) {
                            extraRecords[idx].setVisible(on == 0);
                        }
                        continue;
                    }
                    // Opcode 6 shows message idx2, where 0 means the current level's entry counted
                    // from GameCanvas.splitIndex; the second argument sets scriptMode and the
                    // third is read and skipped.
                    case 6: {
                        short idx2 = ss[ss[0]++];
                        switch (ss[ss[0]++]) {
                            case 0:
                                scriptMode = false;
                                break;
                            case 1:
                                scriptMode = true;
                                break;
                        }
                        short extra = ss[ss[0]++];
                        int realIdx = idx2;
                        if (idx2 == 0) {
                            realIdx = idx2 + GameCanvas.currentLevel - GameCanvas.splitIndex;
                        }
                        inScript = true;
                        showMessage(GameCanvas.messages[realIdx], GameCanvas.lastLevelId);
                        inScript = false;
                        continue;
                    }
                    // Opcode 8 changes a map tile, storing the given value plus 3.
                    case 8:
                        setTile(ss[ss[0]++], ss[ss[0]++], (byte) (ss[ss[0]++] + 3));
                        continue;
                    // Opcode 10 reads three arguments and then, like opcode 25, two more for
                    // recordTile.
                    case 10: {
                        short paramX = ss[ss[0]++];
                        short paramY = ss[ss[0]++];
                        short paramValue = ss[ss[0]++];
                        Object arg = null;
                        break;
                    }
                    case 25:
                        break;
                    // Opcodes 44, 52 and 54 show or hide others and blockers or set a blocker's
                    // sequence, guarding their indices.
                    case 44: {
                        short idx3 = ss[ss[0]++];
                        short on3 = ss[ss[0]++];
                        if (others != null && idx3 < otherCount) {
                            others[idx3].setVisible(on3 == 0);
                        }
                        continue;
                    }
                    case 52: {
                        short idx4 = ss[ss[0]++];
                        short on4 = ss[ss[0]++];
                        if (blockers != null && idx4 < blockers.length) {
                            blockers[idx4].setVisible(on4 == 0);
                        }
                        continue;
                    }
                    case 54: {
                        short idx5 = ss[ss[0]++];
                        short seq = ss[ss[0]++];
                        if (blockers != null && idx5 < blockers.length && seq < blockers[idx5].sequences.length) {
                            blockers[idx5].setSequence(seq, false);
                        }
                        continue;
                    }
                    // Unknown opcodes read no arguments.
                    default:
                        continue;
                }
                recordTile(ss[ss[0]++], ss[ss[0]++]);
            }
        }
    }

    public void showMessage(String text, int kind) {
        // Opens a message: starts the pause clock if none runs, wraps the text to the screen width
        // less 64 px in font 2, restarts the box animation and picks the icon: 12 by default, 13
        // for the last-level kind while dying or in a script, 14 for the start kind while dying.
        if (pauseStart == 0) {
            pauseStart = tickCounter;
        }
        messageHeight = -1;
        panelSize = 0;
        this.keyState = 0;
        messageLines = Menu.wrapText(text, screenWidth - 64, 2);
        iconIndex = -1;
        iconIndex = 12;
        if (kind == GameCanvas.lastLevelId && (dying || inScript)) {
            iconIndex = 13;
        }
        if (kind == GameCanvas.startSpriteId && dying) {
            iconIndex = 14;
        }
    }

    public void loadSaved(DataInputStream in) throws IOException {
        // Reads the header through loadState, which also sets loadSlot to -1 so the slot is not
        // read again, then one block per level: a short length and that many bytes, or null for a
        // length of 0 or less.
        loadState(in, -1);
        for (int i = 0; i < savedBlocks.length; i++) {
            short len = in.readShort();
            if (len > 0) {
                savedBlocks[i] = new byte[len];
                in.readFully(savedBlocks[i]);
            } else {
                savedBlocks[i] = null;
            }
        }
    }

    private static final void setTile(int x, int y, byte value) {
        // Changes the map cell, then keeps its latest value in triggerTable: an existing triple
        // for the cell is updated, otherwise a triple is appended, and the table grows by six
        // shorts when triggerCount reaches a third of its length.
        map.setTile(x, y, value, false);
        int length = triggerTable.length;
        for (int i = 0; i < length; i += 3) {
            if (triggerTable[i] == x && triggerTable[i + 1] == y) {
                if (triggerTable[i + 2] != value) {
                    triggerTable[i + 2] = value;
                }
                return;
            }
        }
        if (triggerCount >= length / 3) {
            short[] old = triggerTable;
            triggerTable = new short[length + 6];
            System.arraycopy(old, 0, triggerTable, 0, length);
        }
        triggerTable[triggerCount++] = (short) x;
        triggerTable[triggerCount++] = (short) y;
        triggerTable[triggerCount++] = value;
    }

    private final void recordTile(int x, int y) {
        // Adds the trigger id that map.findTrigger reports for the cell, if there is one and it is
        // not yet listed; the array grows by six entries when full.
        byte attr = map.findTrigger(x, y);
        if (attr == -1) {
            return;
        }
        int length = pendingTriggers.length;
        for (int i = 0; i < pendingCount; i++) {
            if (pendingTriggers[i] == attr) {
                return;
            }
        }
        if (pendingCount >= length) {
            byte[] old = pendingTriggers;
            pendingTriggers = new byte[length + 6];
            System.arraycopy(old, 0, pendingTriggers, 0, length);
        }
        pendingTriggers[pendingCount++] = attr;
    }
}
