/*
 * Runs a phone game on one canvas through a state machine in run(): it loads resources behind a
 * splash and progress indicator, then switches between a menu loop and a game loop until state
 * becomes -1. Key presses arrive on the event thread and are either stored in pendingKey for the
 * loop thread or passed straight to the running GameScreen. Menus call back into onItemSelected,
 * which builds new menus, starts levels and changes settings, while setScreen changes screenState
 * to pick what paint draws. Language, option flags, savedMode and per-level unlock states are
 * written to a record store and read back during loading.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so run() can be entered twice: the first call, through start() in state 1,
 * only shows the canvas and spawns gameThread, which re-enters run() in state 2 and then stays in
 * the loop.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Deadline in milliseconds for replaying sound 0 in the menu loop, with Long.MAX_VALUE meaning
     * disarmed. waitForShow arms it one second after the canvas reappears while a menu is up and
     * no game exists; state 3 fires it once and disarms it, and hideNotify disarms it too.
     */
    public long timeout = Long.MAX_VALUE;
    public static GameCanvas instance = null;

    private static byte tick = 0;
    public static String[] texts;

    public static GMIDlet midlet;

    public static GameScreen game;

    public final Display display;

    protected MenuItem playItem;
    protected MenuItem exitItem;
    protected MenuItem helpItem;
    protected MenuItem aboutItem;
    protected MenuItem quitItem;
    protected MenuItem resumeItem;
    protected MenuItem settingsItem;
    protected MenuItem levelsItem;
    protected MenuItem closeItem;
    protected MenuItem extraItem;

    private MenuItem quitConfirmItem;

    private MenuItem soundToggle;
    private MenuItem speedToggle;

    private MenuItem backLink;
    private MenuItem languageItem;

    public static int languageCount = 1;
    /**
     * Index into languages that picks the suffix of every language resource; it is saved as the
     * first byte of the options record.
     */
    public static int languageIndex = 0;
    public static String[] languages;
    public byte[][] dataBlocks = new byte[5][];

    protected Menu mainMenu;

    protected Menu pauseMenu;

    public Menu currentScreen;

    private Menu confirmMenu;

    /**
     * Selects what paint draws: -3 the splash images, -1 the loading background with the progress
     * sprite, 2 currentScreen as a menu, 1 the running game. Value 1 also sends key presses and
     * releases straight to the game.
     */
    public int screenState = -3;

    private Menu recentMenu;
    private Menu previousMenu;

    private Image studioImage;

    private Image logoImage;

    public long splashUntil;
    /**
     * Run loop state: 1 shows the canvas and spawns the thread, 2 loads, 3 is the menu loop, 4
     * initialises a game, 5 is the game loop and -1 ends run(); any other value just spins in the
     * default case.
     */
    public static int state = 1;

    public static String[] labels;
    public static String[] tips;
    public static String[] messages;

    public static Random random;

    // 0 = locked, 1 = unlocked, 2 = completed
    public static byte[] levelStates;
    /**
     * Cycles 0 to 7, advanced once per paint call.
     */
    public static byte animFrame;

    private static byte[][] frameData;

    public String inputText = "";

    public static long elapsed;

    public static int currentLevel = 0;

    /**
     * Levels form two groups split at splitIndex: indices below it make one list and indices from
     * it upward the other. Both values are replaced by bytes read from the level resource during
     * loading; splitIndex starts from levelCount's initial 1.
     */
    public static int levelCount = 1;
    public static int splitIndex = levelCount;
    private long[] levelTimes;
    private String[] levelNames;

    public static byte cursorSpriteId;
    public static byte hudSpriteId;
    public static byte pointerSpriteId;

    public static byte effectSpriteId;
    public static byte doorSpriteId;
    public static byte tileSpriteId;

    public static byte bonusSpriteId;
    public static byte startSpriteId;

    public static Sprite titleSprite;

    public static long startTime;

    public static byte[] mapData;

    public static byte[] objectData;

    public Menu levelSelectMenu;

    public Menu levelListSecond;
    public Menu levelListFirst;

    public static int frameDelay = 1;

    public static Thread gameThread;

    /**
     * Pages of the help text; listPage indexes into it and state 3 swaps currentScreen.items
     * between the pages on left and right keys.
     */
    private Vector[] savedListSets;

    private static int spare = 0;

    private static boolean active = true;
    /**
     * Held by loadTexts while it replaces the text arrays and by paint for screens with flag 128,
     * so those screens never paint during the swap.
     */
    private final Object paintLock = new Object();

    /**
     * Stores the owner statically and publishes this canvas as instance; the random generator is
     * seeded from the current time.
     */
    public GameCanvas(GMIDlet owner) {
        midlet = owner;
        display = Display.getDisplay(owner);
        defaultString = "";
        pendingString = "";
        random = new Random(System.currentTimeMillis());
        instance = this;
    }

    /**
     * Runs the state machine on the caller's thread; in state 1 that returns at once after
     * spawning gameThread.
     */
    public void start() {
        run();
    }

    /**
     * Each call advances animFrame, resets translation and clip to the full canvas, then draws by
     * screenState. Menus with flag 16 get either a framed yellow panel (flags 32 or 8) or the
     * landscape background, plus the header and title sprite when flag 4 is set; other menus get
     * the landscape, a side bar and the door sprite. The translation is reset again at the end.
     */
    public final void paint(Graphics gfx) {
        GMIDlet.graphics = gfx;
        if (++animFrame >= 8)
            animFrame = 0;
        int viewportWidth = getWidth();
        int viewportHeight = getHeight();
        int halfWidth = viewportWidth >> 1;
        int halfHeight = viewportHeight >> 1;
        int fifthWidth = viewportWidth / 5;
        int eighthWidth = viewportWidth >> 3;

        // Translating by minus the current offset returns the origin to the canvas corner, so
        // every coordinate below is absolute.
        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());

        GMIDlet.graphics.setClip(0, 0, viewportWidth, viewportHeight);
        if (screenState == 1) {
            game.paint();
            return;
        }
        // Each non-null splash image is drawn centered (anchor 3) over a fresh white fill in this
        // order, so the last non-null one covers the others.
        if (screenState == -3) {
            if (titleImage != null) {
                GMIDlet.graphics.setColor(0xFFFFFF);
                GMIDlet.graphics.fillRect(0, 0, viewportWidth, viewportHeight);
                GMIDlet.drawImage(titleImage, halfWidth, halfHeight, 3);
            }
            if (studioImage != null) {
                GMIDlet.graphics.setColor(0xFFFFFF);
                GMIDlet.graphics.fillRect(0, 0, viewportWidth, viewportHeight);
                GMIDlet.drawImage(studioImage, halfWidth, halfHeight, 3);
            }
            if (logoImage != null) {
                GMIDlet.graphics.setColor(0xFFFFFF);
                GMIDlet.graphics.fillRect(0, 0, viewportWidth, viewportHeight);
                GMIDlet.drawImage(logoImage, halfWidth, halfHeight, 3);
            }
            return;
        }
        if (screenState == -1) {
            drawMenuBackground();
            return;
        }
        if (currentScreen == null)
            return;

        if ((currentScreen.flags & 16) != 0) {
            int backgroundOffset = 0;
            // Framed panel: white background, yellow area inset by 5 pixels, then the frame border
            // on top.
            if ((currentScreen.flags & 32) != 0 || (currentScreen.flags & 8) != 0) {
                GMIDlet.graphics.setColor(0xFFFFFF);
                GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());
                GMIDlet.graphics.setColor(0xFFE171);
                GMIDlet.graphics.fillRect(5, 5, viewportWidth - 10, viewportHeight - 10);
                backgroundOffset = 5;
                drawFrame();
                // Translating by the target minus the current translation sets the absolute x
                // offset to 5 + scrollOffset and leaves y as it is.
                GMIDlet.graphics.translate(backgroundOffset + scrollOffset - GMIDlet.graphics.getTranslateX(), 0);
            } else {
                drawMenuBackground();
            }
            if ((currentScreen.flags & 4) != 0) {
                drawHeader();
                titleSprite.paint(halfWidth, viewportHeight - (-titleSprite.getTopOffset() + titleSprite.getLastFrame()));
            }
            GMIDlet.graphics.translate(0, 0);
            // Flag 128 screens paint under paintLock so a concurrent loadTexts cannot replace
            // texts in the middle of a paint.
            if ((currentScreen.flags & 128) != 0) {
                synchronized (paintLock) {
                    currentScreen.paint(GMIDlet.graphics);
                }
            } else {
                currentScreen.paint(GMIDlet.graphics);
            }
        }
        else {
            int menuHeight = drawMenuBackground();
            // The side bar starts at width/5 + width/8 from y 9 and is barHeight tall; on a
            // 240-pixel-wide screen that is 48 + 30 = 78.
            int backgroundOffset = fifthWidth + eighthWidth;
            GMIDlet.graphics.setColor(0xFFE171);
            GMIDlet.graphics.fillRect(backgroundOffset, 9, viewportWidth - backgroundOffset, barHeight);
            GMIDlet.graphics.setColor(0x890E0B);
            GMIDlet.graphics.drawRect(backgroundOffset, 9, viewportWidth - backgroundOffset + 1, barHeight);
            GMIDlet.graphics.setColor(0xC47841);
            GMIDlet.graphics.drawRect(backgroundOffset + 1, 10, viewportWidth - backgroundOffset + 1, barHeight - 2);
            // Image 16 holds the bar's top and bottom caps stacked vertically; the upper half is
            // drawn at the top edge and the lower half at the bottom edge.
            int half = GMIDlet.images[16].getHeight() >> 1;
            int width = GMIDlet.images[16].getWidth();
            GMIDlet.graphics.drawRegion(GMIDlet.images[16], 0, 0, width, half, 0, backgroundOffset, 9, 0);
            GMIDlet.graphics.drawRegion(GMIDlet.images[16], 0, half, width, half, 0, backgroundOffset, 9 + barHeight - half + 1, 0);
            doorSprite.update();
            // drawMenuBackground returns 99, so the door sprite sits at height - 99 - 24; on a
            // 320-pixel-high screen that is y 197.
            doorSprite.paint(5, viewportHeight - menuHeight - (menuHeight >> 2));
            GMIDlet.graphics.translate(5 - GMIDlet.graphics.getTranslateX(), 0);
            // A negative maxHeight marks a menu whose height is still unset; it is fixed once to
            // the space below contentY and the selection is recomputed for the new size.
            if (currentScreen.maxHeight < 0) {
                currentScreen.maxHeight = viewportHeight - currentScreen.contentY;
                currentScreen.refreshSelection();
            }
            if ((currentScreen.flags & 128) != 0) {
                synchronized (paintLock) {
                    currentScreen.paint(GMIDlet.graphics);
                }
            } else {
                currentScreen.paint(GMIDlet.graphics);
            }
        }
        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
    }

    /**
     * Visibility stamps: hideNotify sets lastHiddenTime and clears lastShownTime, and waitForShow
     * consumes the hidden stamp and waits until showNotify makes lastShownTime positive.
     */
    public long lastHiddenTime;
    public long lastShownTime;

    private MenuItem[] menuItems;

    public static byte lastLevelId;
    public final void showNotify() {
        // A positive lastShownTime is what releases the polling loop in waitForShow.
        lastShownTime = System.currentTimeMillis();
    }

    /**
     * Also disarms the timeout and stops sound. waitForShow sees lastHiddenTime and blocks until
     * showNotify sets lastShownTime. game.suspend is the same call the pause path in state 5
     * makes.
     */
    public final void hideNotify() {
        lastHiddenTime = System.currentTimeMillis();
        lastShownTime = 0;
        timeout = Long.MAX_VALUE;
        GMIDlet.stopMusic();
        if (game != null) {
            game.suspend();
        }
    }

    /**
     * Saved as the third byte of the options record; -1 until a record is read.
     */
    public int savedMode = -1;

    /**
     * Builds a text screen from "help_" or "about_" plus the language code, each page being a
     * short count followed by that many UTF strings. Help (which 1) reads a second page and keeps
     * both in savedListSets for paging in state 3; about (which 0) has one page. Any exception,
     * including a missing resource, is swallowed before setScreen, so the current screen stays
     * shown.
     */
    private final void showText(int which, Menu originMenu) {
        try {
            String resource;
            if (which == 1) {
                resource = "help_" + languages[languageIndex];
            } else {
                resource = "about_" + languages[languageIndex];
            }
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(resource));

            Menu list = new Menu(getWidth() - 10, getHeight(), -1, -1);
            // 0x218 sets flags 16 and 8, which paint draws as a framed panel, plus bit 0x200.
            list.flags = 0x218;
            list.backItem = new MenuItem(3, 14, originMenu);
            int count = stream.readShort();
            while (count-- > 0) {
                list.addElement(2, stream.readUTF(), 1);
            }
            if (which == 1) {
                // help text has two pages, switched with left/right keys
                list.anchor = 20;
                list.contentX = 5;
                // Flag 32 turns on the left/right paging in state 3; only the right arrow starts
                // visible because paging begins on the first page.
                list.flags |= 32;
                list.showRightArrow = true;
                // The first page is put aside and list.items replaced by a new Vector, so
                // addElement fills the second page; the first page is then restored as the visible
                // one.
                savedListSets = new Vector[2];
                savedListSets[0] = list.items;
                list.items = new Vector();
                count = stream.readShort();
                while (count-- > 0) {
                    list.addElement(2, stream.readUTF(), 1);
                }

                savedListSets[1] = list.items;
                listPage = 0;
                list.items = savedListSets[listPage];
            }
            stream.close();
            stream = null;
            if (which == 0) {
                // About text uses anchor 17 (top, horizontal center) where help uses 20 (top,
                // left).
                list.anchor = 17;
                list.contentX = 81;
            }
            list.refreshSelection();
            setScreen(list);
        }
        catch (Exception e) {
        }
    }

    private int listPage = 0;

    /**
     * Writes language index, GMIDlet.flags, savedMode and one byte per level (three bytes plus
     * levelCount) to record 1 of the "op" store. If opening or writing fails, the store is closed
     * and deleted, so the next start reads nothing and keeps the unlock defaults. Record-store
     * errors during cleanup and I/O errors are ignored.
     */
    public final void saveProgress() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(150);
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeByte(languageIndex);

            out.writeByte(GMIDlet.flags);
            out.writeByte(savedMode);
            out.write(levelStates);
            buffer.close();
            out.close();
            byte[] data = buffer.toByteArray();
            RecordStore store = null;
            boolean needDelete = false;

            try {
                // Passing true creates the store if it is absent; record ids start at 1, so an
                // existing store is overwritten at record 1 and an empty one gets its first
                // record.
                store = RecordStore.openRecordStore("op", true);
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            }
            catch (Exception e) {
                needDelete = true;
            }
            finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                    if (needDelete) {
                        RecordStore.deleteRecordStore("op");
                    }
                }
                catch (RecordStoreException e) {
                }
            }
        }
        catch (IOException e) {
        }
    }

    /**
     * Rebuilds the level menus from the current texts, so it runs again after every language
     * change. levelSelectMenu is assigned first because each list's back item points to it; its
     * own back item leads to mainMenu.
     */
    private final void buildLevelSelect() {
        levelSelectMenu = new Menu(getWidth() - 10, getHeight(), -1, -1);
        levelListFirst = buildLevelList(false);
        levelListSecond = buildLevelList(true);
        levelSelectMenu.addItem(new MenuItem(3, 9, levelListFirst));
        levelSelectMenu.addItem(new MenuItem(3, 34, levelListSecond));
        levelSelectMenu.backItem = new MenuItem(3, 14, mainMenu);
        levelSelectMenu.refreshSelection();
        levelSelectMenu.parent = this;
    }

    /**
     * Widest level label seen across all builds; it only grows, even when a language change gives
     * shorter labels.
     */
    public static int maxTextWidth;

    /**
     * With second true the list has splitIndex entries (levels 0 to splitIndex-1); otherwise
     * levelCount - splitIndex entries, which onItemSelected offsets by splitIndex. Labels are
     * texts[28] plus a 1-based number, so both lists count from 1. Example: levelCount 20 and
     * splitIndex 8 give lists of 8 and 12 items.
     */
    private Menu buildLevelList(boolean second) {
        int namesEnd = 0;
        Menu list = new Menu(getWidth() - 10, getHeight(), -1, -1);
        // Height limit comes from menuY, which state 2 sets to barHeight - 10.
        list.maxHeight = menuY;
        for (int counter = 0; counter < (second ? splitIndex : levelCount - splitIndex); counter++) {
            MenuItem item = new MenuItem(0, -1, texts[28] + " " + (counter + 1));
            list.addItem(item);

            if (item.getWidth() > namesEnd)
                namesEnd = item.getWidth();
        }
        if (maxTextWidth < namesEnd) {
            maxTextWidth = namesEnd;
        }
        list.backItem = new MenuItem(3, 14, levelSelectMenu);
        list.refreshSelection();
        list.parent = this;
        return list;
    }

    /**
     * Loops on the static state until it is -1, then tells the MIDlet it is finished.
     * onItemSelected and keyPressed also change state from other call paths, so each inner loop
     * checks state again on every pass.
     */
    public void run() {
        splashUntil = 0;
        while (state != -1) {
            switch (state) {
                case 1: {
                    // Shows the canvas, moves to state 2 and returns; the new thread re-enters run
                    // and carries on with loading.
                    if (display.getCurrent() != this) {
                        display.setCurrent(this);
                    }
                    state = 2;
                    gameThread = new Thread(this);
                    gameThread.start();
                    return;
                }
                case 2: {
                    // Layout derived from the canvas height: for 320 pixels barHeight is 255 and
                    // menuY 245.
                    barHeight = getHeight() - 15 - 50;
                    menuY = barHeight - 10;
                    // Cleared once the language list has loaded and decides below whether the
                    // language menu opens first.
                    boolean first = true;
                    try {

                        logoImage = GMIDlet.loadImage("/disney.png");
                        repaint();
                        // Records a two-second minimum for the splash, which this state waits out
                        // before showing the first menu.
                        splashUntil = System.currentTimeMillis() + 2000;
                        Menu.display = display;
                        Menu.canvas = this;

                        // First header resource: a skipped short, bytes filling GMIDlet.scratch,
                        // the image count and two more allocation bytes, a table, then the frames
                        // of the title sprite that serves as loading indicator. scratch's length
                        // decides how many bytes are read; its entries are later compared with key
                        // codes.
                        DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/l0"));
                        stream.readShort();
                        stream.readFully(GMIDlet.scratch);
                        byte totalImages = stream.readByte();
                        GMIDlet.allocateImages(totalImages, stream.readByte(), stream.readByte());
                        GMIDlet.readTable(stream);
                        titleSprite = new Sprite();
                        titleSprite.readFrames(stream);
                        stream.close();
                        stream = null;

                        titleSprite.refCount = 1;
                        titleSprite.loadImages();
                        titleSprite.setVisible(true);

                        titleSprite.start();
                        titleSprite.selectVariant(0, 0);

                        stream = new DataInputStream(getClass().getResourceAsStream("/lang"));
                        // A failure reading the language list is swallowed, leaving languageCount
                        // at 1.
                        try {
                            languages = GMIDlet.readStringArray(stream);
                            languageCount = languages.length;
                        }
                        catch (Exception e) {
                        }
                        stream.close();
                        stream = null;

                        // Fixed to 1 for loading the intro sprite resource; the saved value read
                        // later in this state replaces it.
                        languageIndex = 1;
                        first = false;

                        stream = new DataInputStream(getClass().getResourceAsStream("/sp__" + languages[languageIndex]));
                        introSprite = new Sprite();
                        introSprite.readFrames(stream);
                        stream.close();
                        stream = null;
                        introSprite.refCount = 1;
                        introSprite.loadImages();
                        introSprite.setVisible(true);
                        introSprite.start();
                        introSprite.posX = getWidth() >> 1;
                        introSprite.posY = getHeight() >> 1;
                        introSprite.setSequence(0, false);

                        // This stream carries the images, level and sprite id bytes, map and
                        // object data, glyph width tables, tile frames, frame data and sounds,
                        // read in exactly this order, so the reads must match the resource layout.
                        stream = new DataInputStream(getClass().getResourceAsStream("/l"));
                        int imageIndex = 0;
                        GMIDlet.readImage(stream, imageIndex++);
                        GMIDlet.readImage(stream, imageIndex++);
                        titleImage = null;
                        System.gc();

                        // After a one-second pause the splash is dropped and screenState -1
                        // switches paint to the loading background.
                        try {Thread.sleep(1000);} catch (InterruptedException e) {}
                        logoImage = null;
                        System.gc();
                        screenState = -1;
                        repaint();
                        serviceRepaints();

                        // remaining images, advancing the loading indicator
                        while (imageIndex < totalImages) {
                            GMIDlet.readImage(stream, imageIndex++);
                            // Progress variant is imageIndex * 12 / totalImages; with 30 images it
                            // is 6 after 15 and 12 after the last, and later steps set 13, 14 and
                            // 19.
                            titleSprite.selectVariant(0, imageIndex * 12 / totalImages);
                            repaint();
                        }
                        levelCount = stream.readByte();
                        splitIndex = stream.readByte();
                        // Every level starts locked except 0, 1, 2 and splitIndex, the first of
                        // the upper group; a saved record overwrites all of these.
                        levelStates = new byte[levelCount];
                        levelStates[0] = 1;
                        levelStates[1] = 1;
                        levelStates[2] = 1;
                        levelStates[splitIndex] = 1;
                        pointerSpriteId = stream.readByte();
                        effectSpriteId = stream.readByte();
                        tileSpriteId = stream.readByte();
                        bonusSpriteId = stream.readByte();
                        cursorSpriteId = stream.readByte();
                        doorSpriteId = stream.readByte();
                        hudSpriteId = stream.readByte();
                        mapData = new byte[stream.readShort()];
                        stream.readFully(mapData);
                        objectData = new byte[stream.readShort()];
                        stream.readFully(objectData);
                        // Glyph tables: frameOffsets is the running sum of widths and frameCenters
                        // the left padding that centers a glyph in 16 pixels. Widths 6 and 10 give
                        // offsets 0 and 6 and centers 5 and 3.
                        short frameCount = stream.readShort();
                        GameScreen.frameWidths = new byte[frameCount];
                        GameScreen.frameOffsets = new byte[frameCount];
                        GameScreen.frameCenters = new byte[frameCount];
                        stream.readFully(GameScreen.frameWidths);
                        int offset = 0;
                        for (int i = 0; i < frameCount; i++) {
                            GameScreen.frameOffsets[i] = (byte) offset;
                            GameScreen.frameCenters[i] = (byte) (16 - GameScreen.frameWidths[i] >> 1);
                            offset += GameScreen.frameWidths[i];
                        }
                        // Same running-offset scheme for digit widths, without centering.
                        frameCount = stream.readShort();
                        GameScreen.digitWidths = new byte[frameCount];
                        GameScreen.digitOffsets = new byte[frameCount];
                        stream.readFully(GameScreen.digitWidths);
                        offset = 0;
                        for (int i = 0; i < frameCount; i++) {
                            GameScreen.digitOffsets[i] = (byte) offset;
                            offset += GameScreen.digitWidths[i];
                        }

                        lastLevelId = stream.readByte();
                        startSpriteId = stream.readByte();
                        frameCount = stream.readShort();
                        // Each frame record is a short length followed by that many bytes.
                        TileMapRenderer.frames = new byte[frameCount][];
                        for (int i = 0; i < frameCount; i++) {
                            int length = stream.readShort();
                            TileMapRenderer.frames[i] = new byte[length];
                            stream.readFully(TileMapRenderer.frames[i]);
                        }

                        frameCount = stream.readShort();
                        frameData = new byte[frameCount][];
                        for (int i = 0; i < frameCount; i++) {
                            int length = stream.readShort();
                            frameData[i] = new byte[length];
                            stream.readFully(frameData[i]);
                        }

                        titleSprite.selectVariant(0, 13);
                        repaint();

                        GMIDlet.readSounds(stream);
                        stream.close();
                        stream = null;
                        try {
                            // The font resource is optional here: any exception is swallowed, the
                            // progress step to 14 is skipped, and the stream is still closed in
                            // finally.
                            stream = new DataInputStream(getClass().getResourceAsStream("/font"));
                            GMIDlet.readObjects(stream);
                            titleSprite.selectVariant(0, 14);
                            repaint();
                        }
                        catch (Exception e)
                        {
                        }
                        finally {
                            try {
                                if (stream != null) {
                                    stream.close();
                                }
                            }
                            catch (Exception e) {
                            }
                        }

                        int headerBaseline = (getHeight() >> 1) - (GMIDlet.getLabelHeight(1) + 1 >> 1);

                        // Sprites are stored in registry at their position in this resource, which
                        // is how the sprite id bytes read earlier refer to them.
                        stream = new DataInputStream(getClass().getResourceAsStream("/spr"));
                        short spriteCount = stream.readShort();
                        Sprite.createSprites(spriteCount);

                        for (int i = 0; i < spriteCount; i++) {
                            Sprite sprite = new Sprite();
                            sprite.readFrames(stream);
                            sprite.spriteIndex = i;

                            Sprite.registry[i] = sprite;
                        }
                        stream.close();
                        stream = null;

                        repaint();

                        // Working sprites are copied from registry templates and load their own
                        // images; the ids come from the level resource.
                        Menu.animation = new Sprite(Sprite.registry[pointerSpriteId]);
                        Menu.animation.loadImages();
                        Menu.animation.start();
                        Menu.animation.forcedDir = 1;
                        Menu.animation.setSequence(0, false);

                        GameScreen.effectSprite = new Sprite(Sprite.registry[effectSpriteId]);
                        GameScreen.effectSprite.loadImages();
                        GameScreen.player = new Sprite(Sprite.registry[cursorSpriteId]);
                        GameScreen.player.loadImages();

                        doorSprite = new Sprite(Sprite.registry[doorSpriteId]);
                        doorSprite.loadImages();
                        doorSprite.start();
                        doorSprite.reset();
                        doorSprite.posX = 0;
                        doorSprite.posY = 0;
                        doorSprite.setSequence(0, false);

                        hudSprite = new Sprite(Sprite.registry[hudSpriteId]);
                        hudSprite.loadImages();
                        hudSprite.start();
                        hudSprite.reset();
                        hudSprite.setVisible(true);
                        hudSprite.posX = 0;
                        hudSprite.posY = 0;

                        for (int i = 0; i < 6; i++) {
                            hudSprite.sequences[i * 3][5] = 0x20;
                        }

                        Menu.display = display;
                        Menu.canvas = this;
                    }
                    catch (IOException e) {
                    }

                    DataInputStream stream = null;
                    RecordStore store = null;
                    boolean needDelete = false;
                    try {
                        // Opened without create, so a first run throws and the store is deleted;
                        // stream stays null and the first read below throws into the reset branch.
                        store = RecordStore.openRecordStore("op", false);
                        stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                    }
                    catch (Exception e) {
                        needDelete = true;
                    }
                    finally {
                        if (store != null) {
                            try {
                                store.closeRecordStore();
                            }
                            catch (RecordStoreException e) {
                            }
                        }
                        if (needDelete) {
                            try {
                                RecordStore.deleteRecordStore("op");
                            }
                            catch (RecordStoreException e) {
                            }
                        }
                    }
                    levelTimes = new long[5];
                    levelNames = new String[5];
                    try {
                        // Record layout matches saveProgress: language, flags, savedMode, then one
                        // byte per level.
                        languageIndex = stream.readByte();

                        GMIDlet.flags = stream.readByte();
                        savedMode = stream.readByte();
                        stream.readFully(levelStates);
                    }
                    catch (Exception e) {
                        // Only levelTimes and levelNames are cleared here; levelStates keeps the
                        // defaults set while loading.
                        for (int i = 0; i < levelTimes.length; i++) {
                            levelTimes[i] = 0;
                            levelNames[i] = null;
                        }
                    }
                    finally {
                        if (stream != null) {
                            try {
                                stream.close();
                                stream = null;
                            }
                            catch (IOException e) {
                            }
                        }
                    }

                    // Texts load only once the saved language is known and before any menu item is
                    // created.
                    loadTexts();
                    GameScreen.resize(getWidth(), getHeight(), levelCount);
                    repaint();

                    Sprite.maxY = getWidth();

                    mainMenu = new Menu(getWidth() - 10, getHeight(), -1, -1);
                    mainMenu.flags = 0;

                    settingsItem = new MenuItem(0, 3);
                    helpItem = new MenuItem(0, 7);
                    aboutItem = new MenuItem(0, 8);
                    exitItem = new MenuItem(0, 13);

                    levelsItem = new MenuItem(0, 4);
                    closeItem = new MenuItem(0, 1);
                    extraItem = new MenuItem(0, 23);

                    mainMenu.addItem(levelsItem);
                    mainMenu.addItem(settingsItem);
                    mainMenu.addItem(helpItem);
                    mainMenu.addItem(aboutItem);
                    mainMenu.addItem(exitItem);
                    mainMenu.refreshSelection();
                    mainMenu.parent = this;

                    resumeItem = new MenuItem(0, 17);
                    playItem = new MenuItem(0, 6);
                    quitItem = new MenuItem(0, 1);

                    buildLevelSelect();

                    // pauseMenu shares the settingsItem and helpItem objects with mainMenu.
                    // onItemSelected dispatches on item identity, so both menus get the same
                    // handling.
                    pauseMenu = new Menu(getWidth() - 10, getHeight(), -1, -1);
                    pauseMenu.addItem(resumeItem);
                    pauseMenu.addItem(settingsItem);
                    pauseMenu.addItem(helpItem);
                    pauseMenu.addItem(quitItem);
                    pauseMenu.refreshSelection();
                    pauseMenu.parent = this;

                    repaint();

                    // Two sound choices with text ids 22 and 21, and three speed choices;
                    // onItemSelected maps their selected indices to GMIDlet's flags.
                    int[] soundArray = new int[]{22, 21};
                    soundToggle = new MenuItem(0, soundArray, null);
                    soundToggle.textId = 18;

                    speedToggle = new MenuItem(0, -1, new String[] {"<<", "<<<<", "<<<<<<"});
                    speedToggle.textId = 33;

                    // languageItem exists only with more than one language, and onItemSelected
                    // checks languageCount before comparing with it.
                    if (languageCount > 1) {
                        int[] langArray = new int[languageCount];
                        for (int i = 0; i < langArray.length; i++) {
                            langArray[i] = 12;
                        }
                        languageItem = new MenuItem(0, langArray, null);
                        languageItem.textId = 11;
                    }
                    titleSprite.selectVariant(0, 19);
                    repaint();
                    // Waits out the rest of the two-second splash window; loading time counts
                    // toward it.
                    long wait = splashUntil - System.currentTimeMillis();
                    if (wait > 0) {
                        try {Thread.sleep(wait);} catch (InterruptedException e) {}
                    }
                    if (first && languageCount > 1) {
                        confirmMenu = new Menu(getWidth() - 10, getHeight(), -1, -1);
                        languageItem.setSelectedIndex(languageIndex);
                        confirmMenu.addItem(languageItem);
                        backLink = new MenuItem(3, 0, mainMenu);
                        confirmMenu.backItem = backLink;
                        confirmMenu.refreshSelection();
                        confirmMenu.parent = this;
                        confirmMenu.flags |= 128;
                        setScreen(confirmMenu);
                    }
                    else {
                        setScreen(mainMenu);
                    }
                    if (GMIDlet.sounds[0] == null) {
                        GMIDlet.playSound(6);
                    }
                    state = 3;
                    if (introSprite != null) {
                        introSprite.unloadImages();
                    }
                    continue;
                }
                case 3: {
                    // Menu loop: about every 100 ms it handles a return from hiding, the timeout
                    // sound, at most one pending key and a repaint.
                    while (state == 3) {
                        waitForShow();
                        if (timeout != Long.MAX_VALUE && System.currentTimeMillis() > timeout) {
                            timeout = Long.MAX_VALUE;
                            GMIDlet.playSound(0);
                        }
                        int key = pendingKey;
                        pendingKey = 0;

                        if (key != 0 && currentScreen != null) {
                            // On paged screens (flag 32), right (scratch[10] or key 54) goes
                            // forward and left (scratch[9] or key 52) goes back, each only while
                            // its arrow is shown; the arrows track whether another page exists.
                            // With two pages, right from page 0 moves to page 1, hides the right
                            // arrow and shows the left.
                            if ((currentScreen.flags & 32) != 0) {
                                if (key == GMIDlet.scratch[10] || key == GMIDlet.scratch[9] || key == 52 || key == 54) {
                                    if (key == GMIDlet.scratch[10] || key == 54) {
                                        if (currentScreen.showRightArrow) {
                                            currentScreen.showLeftArrow = true;
                                            listPage++;
                                            if (listPage == savedListSets.length - 1) {
                                                currentScreen.showRightArrow = false;
                                            }
                                            else {
                                                currentScreen.showRightArrow = true;
                                            }
                                        }
                                    }
                                    else if (currentScreen.showLeftArrow) {
                                        currentScreen.showRightArrow = true;
                                        listPage--;
                                        if (listPage == 0) {
                                            currentScreen.showLeftArrow = false;
                                        }
                                        else {
                                            currentScreen.showLeftArrow = true;
                                        }
                                    }
                                    // Items are swapped even when no arrow allowed a move, which
                                    // just reloads the current page.
                                    currentScreen.items = savedListSets[listPage];
                                    currentScreen.refreshSelection();
                                }
                                else {
                                    currentScreen.handleKey(key);
                                }
                            }
                            else {
                                currentScreen.handleKey(key);
                            }
                        }
                        repaint();
                        serviceRepaints();
                        // Nothing in this class notifies waitLock, so each wait acts as a 100 ms
                        // sleep pacing the loop.
                        synchronized (waitLock) {
                            try {
                                waitLock.wait(100);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    continue;
                }
                case 4: {
                    // initGame runs on the loop thread after onItemSelected set state 4, then the
                    // game loop starts.
                    game.initGame();
                    state = 5;
                    continue;
                }
                case 5: {
                    while (state == 5) {
                        boolean shown = waitForShow();
                        // Pauses when the canvas came back from being hidden, when the key in
                        // scratch[1] is pending, or when the game's last tick (if nonzero) is at
                        // least a second old.
                        if (shown || pendingKey == GMIDlet.scratch[1] || (game.lastTickTime != 0 && System.currentTimeMillis() - game.lastTickTime >= 1000)) {
                            // pause: return to the in-game menu
                            pendingKey = 0;
                            state = 3;
                            game.suspend();
                            pauseMenu.backItem = new MenuItem(3, 14, mainMenu);
                            pauseMenu.refreshSelection();
                            setScreen(pauseMenu);
                            // After a hide, hideNotify has already stopped the music.
                            if (!shown) {
                                GMIDlet.stopMusic();
                            }
                            break;
                        }
                        // A false result repeats the loop with no sleep here; true falls through
                        // to the level-finished handling.
                        if (!game.update()) continue;
                        if (game != null) {
                            game.stop();
                        }
                        int nextLevel = currentLevel + 1;
                        // The results screen shows the next level's number unless that index
                        // starts the upper group or is past the end, where -1 leaves the number
                        // out.
                        setScreen(buildLevelScreen(false, nextLevel != splitIndex && nextLevel != levelCount ? nextLevel : -1));
                        repaint();
                        serviceRepaints();
                        GMIDlet.stopMusic();
                        // First completion marks the level 2 and unlocks the next locked level in
                        // the same group; replaying a completed level unlocks nothing. With
                        // splitIndex 8, finishing level 3 unlocks the first locked level among 4
                        // to 7, and finishing level 7 unlocks none.
                        if (levelStates[currentLevel] == 1) {
                            levelStates[currentLevel] = 2;

                            if (currentLevel < splitIndex) {
                                for (int i = currentLevel + 1; i < splitIndex; i++) {
                                    if (levelStates[i] == 0) {
                                        levelStates[i] = 1;
                                        break;
                                    }
                                }
                            }
                            if (currentLevel >= splitIndex) {
                                for (int i = currentLevel + 1; i < levelCount; i++) {
                                    if (levelStates[i] == 0) {
                                        levelStates[i] = 1;
                                        break;
                                    }
                                }
                            }
                        }
                        // Progress is saved before the game is discarded.
                        saveProgress();
                        game.stop();
                        game = null;
                        currentLevel++;
                        // Within a group the next level starts at once through the same path as
                        // the play item; reaching splitIndex or levelCount ends the group and
                        // returns to the main menu.
                        if (currentLevel < splitIndex) {
                            onItemSelected(playItem, pauseMenu);
                            break;
                        }
                        if (currentLevel == splitIndex) {
                            setScreen(mainMenu);
                            state = 3;
                            break;
                        }
                        if (currentLevel < levelCount) {
                            onItemSelected(playItem, pauseMenu);
                            break;
                        }
                        setScreen(mainMenu);
                        state = 3;
                        break;
                    }
                    continue;
                }
                default:
                    continue;
            }
        }
        midlet.notifyDestroyed();
    }

    public int pendingKey;

    /**
     * While cheat mode is on each key is appended to cheatBuffer, and ten keys or '*' (42) ends
     * the code and compares it. Negative codes are made positive. During play (screenState 1)
     * every key except the pause key in scratch[1] goes straight to the game; all others are left
     * in pendingKey for the loop thread.
     */
    public final void keyPressed(int key) {
        // '#' starts a cheat code, '*' or ten keys end it
        if (cheatMode) {
            cheatBuffer.append((char) key);
            if (cheatBuffer.length() == 10 || key == 42) {
                String cheat = cheatBuffer.toString();
                // 57* deletes the options store, 58* also the level store, 59* cycles the language
                // and rebuilds texts and level menus, 56* ends a running game and returns to the
                // menu loop; the two long codes mark every level completed or set all four arrow
                // counts to 9.
                if (cheat.equals("57*")) {
                    deleteSaves(0);
                }
                else if (cheat.equals("58*")) {
                    deleteSaves(1);
                }
                else if (cheat.equals("59*")) {
                    if (++languageIndex == languages.length) {
                        languageIndex = 0;
                    }
                    loadTexts();
                    buildLevelSelect();
                }
                else if (cheat.equals("865625255*")) {
                    for (int i = 0; i < levelCount; i++) {
                        levelStates[i] = 2;
                    }
                }
                else if (cheat.equals("56*")) {
                    if (game != null) {
                        state = 3;
                        game.end();
                    }
                }
                else if (cheat.equals("746636673*")) {
                    if (game != null) {
                        game.upArrows = 9;
                        game.downArrows = 9;
                        game.leftArrows = 9;
                        game.rightArrows = 9;
                    }
                }
                cheatBuffer.setLength(0);
                cheatMode = false;
            }
            else if (cheatBuffer.length() > 10 || key == 42) {
                cheatBuffer.toString();
                cheatBuffer.setLength(0);
                cheatMode = false;
            }
        }
        else if (key == '#') {
            cheatMode = true;
        }
        if (key < 0) {
            key = -key;
        }

        if (screenState == 1 && key != GMIDlet.scratch[1]) {
            game.pressKey(key);
            return;
        }
        pendingKey = key;
    }

    /**
     * Only the game reacts to releases; menus use presses alone.
     */
    public final void keyReleased(int key) {
        if (key < 0) {
            key = -key;
        }
        if (screenState == 1) {
            game.releaseKey(key);
        }
    }

    /**
     * Dispatches on item identity, so a MenuItem shared by several menus behaves the same in each.
     * Any item of either level list other than its back item starts a level, and resume or close
     * hand control back to the game loop. The exit check sits outside the else-if chain and runs
     * after it.
     */
    public final void onItemSelected(MenuItem item, Menu parentMenu) {
        if (item == null) {
            return;
        }
        if (item == levelsItem) {
            setScreen(levelSelectMenu);
        }
        else if (item == playItem || (parentMenu == levelListSecond && item != levelListSecond.backItem) || (parentMenu == levelListFirst && item != levelListFirst.backItem)) {
            if (parentMenu == levelListSecond || parentMenu == levelListFirst) {
                try {
                    GameScreen.loadState(null, -1);
                }
                catch (IOException e) {
                }
                // levelListSecond indices are level numbers, while levelListFirst entries are
                // offset by splitIndex: entry 2 with splitIndex 8 is level 10.
                currentLevel = parentMenu.selectedIndex;
                if (parentMenu == levelListFirst) {
                    currentLevel += splitIndex;
                }
            }
            // Locked levels (state 0) are ignored; otherwise any earlier game is stopped, the
            // level title screen shown, and state 4 makes the loop thread run initGame.
            boolean unlocked = levelStates[currentLevel] != 0;
            if (unlocked) {
                if (game != null) {
                    game.stop();
                    game = null;
                }
                setScreen(buildLevelScreen(false, currentLevel));
                game = new GameScreen(this);
                game.saveState();
                state = 4;
            }
        }
        else if (item == resumeItem || item == closeItem) {
            // Clears the focused menu and releases the scroller's images before handing the screen
            // to the game.
            Menu.focused = null;
            if (MenuItem.scroller != null) {
                MenuItem.scroller.unloadImages();
            }
            MenuItem.scroller = null;
            // setScreen(null) switches to the game and calls game.resume, so a game must exist
            // here.
            setScreen(null);
            state = 5;
        }
        else if (item == aboutItem) {
            showText(0, parentMenu);
        }
        else if (item == helpItem) {
            showText(1, parentMenu);
        }
        // exitItem is matched by none of the branches above, so selecting it calls midlet.reset
        // and returns.
        if (item == exitItem) {
            midlet.reset();
            return;
        }
        if (item == quitItem) {
            // Width is width - width/3 - 30, so 130 for a width of 240. quitConfirmItem is created
            // once and reused until it is selected.
            Menu dialog = new Menu(getWidth() - getWidth() / 3 - 30, getHeight(), -1, -1);
            dialog.addElement(2, texts[5], 1);
            dialog.maxWidth = getWidth() - 10;
            dialog.anchor = 20;
            if (quitConfirmItem == null) {
                quitConfirmItem = new MenuItem(0, 23, mainMenu);
            }
            // The confirm item becomes the dialog's owner, and the back item returns to pauseMenu.
            dialog.owner = quitConfirmItem;
            dialog.backItem = new MenuItem(3, 24, pauseMenu);
            dialog.parent = this;
            dialog.refreshSelection();
            setScreen(dialog);
        }
        else if (item == quitConfirmItem) {
            // Cleared so the next quit builds a fresh confirm item; the game is then stopped and
            // disposed.
            quitConfirmItem = null;

            setScreen(mainMenu);
            game.stop();
            game.dispose();
            game = null;
        }
        else if (item == settingsItem) {
            // The toggles are reused objects whose selection is refreshed from the stored flags
            // each time the dialog opens. backLink returns to whichever menu opened the dialog,
            // and selecting it reaches the last branch, which saves progress.
            Menu dialog = new Menu(getWidth() - 10, getHeight(), -1, -1);
            soundToggle.setSelectedIndex(GMIDlet.getSoundFlag(3));
            dialog.addItem(soundToggle);
            speedToggle.setSelectedIndex(GMIDlet.getSoundFlag(96));
            dialog.addItem(speedToggle);
            backLink = new MenuItem(3, 14, parentMenu);
            dialog.backItem = backLink;
            dialog.maxHeight = menuY;
            dialog.parent = this;
            dialog.refreshSelection();
            setScreen(dialog);
        }
        else if (item == soundToggle) {
            GMIDlet.setSoundFlag(3, soundToggle.getSelectedIndex());
        }
        else if (item == speedToggle) {
            // Speed choices 0, 1 and 2 set moveUnit to 2, 4 and 8.
            GMIDlet.setSoundFlag(32 + 64, speedToggle.getSelectedIndex());
            if (GMIDlet.getSoundFlag(32 + 64) == 2) {
                GameScreen.moveUnit = 8;
            }
            else if (GMIDlet.getSoundFlag(32 + 64) == 1) {
                GameScreen.moveUnit = 4;
            } else {
                GameScreen.moveUnit = 2;
            }
        }
        else if (languageCount > 1 && item == languageItem) {
            // A language change reloads texts, relabels the current screen's soft keys and
            // rebuilds the level menus, whose labels come from texts.
            languageIndex = (byte) languageItem.getSelectedIndex();
            loadTexts();
            currentScreen.updateSoftKeyLabels();
            buildLevelSelect();
        }
        else if (item == backLink) {
            // Dropping backLink and resetting languageItem's offset happen before the options are
            // saved.
            backLink = null;
            if (languageItem != null) {
                languageItem.offset = 0;
            }
            saveProgress();
        }
    }

    /**
     * Builds a level title screen: an optional level line, six blank lines, then an item with text
     * id 31, laid out with anchor 17 at half the width and y 11. Flags 0x14 (16 and 4) make paint
     * draw the landscape with header and title sprite. Levels from splitIndex up are numbered
     * within their group: level 10 with splitIndex 8 shows 3.
     */
    public final Menu buildLevelScreen(boolean substitute, int levelNumber) {
        Menu screen = new Menu(getWidth() - 10, getHeight(), -1, -1);
        screen.flags = 0x14;
        MenuItem item = null;
        Menu.canvas = this;

        screen.anchor = 0x10 | 1;
        screen.contentX = getWidth() >> 1;
        screen.contentY = 11;

        if (levelNumber >= 0) {
            if (levelNumber >= splitIndex) {
                levelNumber -= splitIndex;
            }
            item = new MenuItem(1, -1, texts[28] + " " + Integer.toString(levelNumber + 1));
            screen.addItem(item);
        }
        for (int i = 0; i < 6; i++) {
            item = new MenuItem(1, -1, " ");
            screen.addItem(item);
        }

        item = new MenuItem(1, 31, null);
        screen.addItem(item);

        // substitute restarts the title sprite's sequence; otherwise its variant goes back to 0.
        if (substitute) {
            titleSprite.setSequence(0, false);
        }
        else {
            titleSprite.selectVariant(0, 0);
        }

        screen.cursorVisible = false;

        screen.parent = this;

        screen.refreshSelection();

        return screen;
    }

    /**
     * A non-null menu becomes currentScreen with screenState 2; null switches to the running game
     * with screenState 1 and calls game.resume, so game must be set then. Sprite.idCounter and
     * Sprite.maxY are set per mode: menus use a large negative start id and unbounded maxY, the
     * game starts ids at 0 with maxY at the game screen width.
     */
    public final void setScreen(Menu menu) {
        if (pendingMenu == menu) {
            pendingMenu = null;
        }
        // menuItems is kept only when the incoming menu is previousMenu or recentMenu.
        if (menu != previousMenu && menu != recentMenu) {
            menuItems = null;
        }
        if (menu != null) {
            currentScreen = menu;
            screenState = 2;
            currentScreen.updateSoftKeyLabels();

            Sprite.idCounter = -1073741823;
            Sprite.maxY = Integer.MAX_VALUE;

            if (menu != recentMenu) {
                recentMenu = null;
            }
            else if (menu != previousMenu) {
                previousMenu = null;
            }

            // The main menu plays sound 0 every time it is shown.
            if (menu == mainMenu) {
                GMIDlet.playSound(0);
            }
        }
        else {
            // no menu: switch to the running game
            Menu.animThread = null;
            screenState = 1;

            Sprite.idCounter = 0;
            Sprite.maxY = GameScreen.screenWidth;

            game.resume();
            GMIDlet.playSound(1);
        }
    }

    private StringBuffer cheatBuffer = new StringBuffer(10);

    private boolean cheatMode;

    /**
     * Deletes the options store and, when levels is positive, the "le" store too; a missing store
     * is ignored.
     */
    public static final void deleteSaves(int levels) {
        try {
            RecordStore.deleteRecordStore("op");
        }
        catch (RecordStoreException e) {
        }
        if (levels > 0) {
            try {
                RecordStore.deleteRecordStore("le");
            }
            catch (RecordStoreException e) {
            }
        }
    }

    /**
     * "/text_" plus the language code ("/text_en") holds four string arrays in order: texts,
     * labels, tips, messages. On failure the load is retried once with languageIndex 0. A failure
     * at index 0 does not recurse again.
     */
    private final void loadTexts() {
        try {
            synchronized (paintLock) {
                DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/text_" + languages[languageIndex]));
                // Each array is nulled before its read, so a failed read leaves that array null
                // until the retry.
                texts = null;
                texts = GMIDlet.readStringArray(stream);

                labels = null;
                labels = GMIDlet.readStringArray(stream);
                tips = null;
                tips = GMIDlet.readStringArray(stream);
                messages = null;
                messages = GMIDlet.readStringArray(stream);
                stream.close();
                stream = null;
            }
        }
        catch (Exception e) {
            if (languageIndex != 0) {
                languageIndex = 0;
                loadTexts();
            }
        }
    }

    private String pendingString;
    private String defaultString;

    private Menu pendingMenu;

    private final Object waitLock = new Object();

    /**
     * Returns true once per hide: it clears lastHiddenTime and polls every 100 ms until showNotify
     * sets lastShownTime, blocking the loop thread while hidden. In a menu with no game it arms
     * timeout one second after the show. Returns false at once when no hide is pending.
     */
    public boolean waitForShow() {
        if (lastHiddenTime > 0) {
            lastHiddenTime = 0;
            while (lastShownTime <= 0) {
                synchronized (waitLock) {
                    try {
                        waitLock.wait(100);
                    }
                    catch (InterruptedException e) {
                    }
                }
            }
            if (screenState == 2 && game == null) {
                timeout = lastShownTime + 1000;
            }
            return true;
        }
        return false;
    }

    /**
     * Both set in state 2 from the canvas height: barHeight = height - 65, menuY = barHeight - 10.
     */
    private int barHeight;
    private int menuY;

    /**
     * Sky-blue top half and green bottom half, image 1 tiled across at mid-height minus 20, then
     * the white frame; while loading (screenState -1) it also draws the intro and progress
     * sprites. It returns 99 on every call, which paint uses to place the door sprite.
     */
    public final int drawMenuBackground() {

        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
        int width = getWidth();
        int height = getHeight();

        int halfWidth = width >> 1;
        int halfHeight = height >> 1;

        int HEADER_HEIGHT = 99;
        int widthTile = GMIDlet.getImageWidth(1);
        // Tile row y: height 320 with a 40-pixel image gives (280 >> 1) - 20 = 120.
        int i = (height - GMIDlet.getImageHeight(1) >> 1) - 20;
        int j = 0;

        GMIDlet.graphics.setColor(0xB8E4FE);
        GMIDlet.graphics.fillRect(0, 0, width, halfHeight);
        GMIDlet.graphics.setColor(0xB1D138);
        GMIDlet.graphics.fillRect(0, halfHeight, width, halfHeight);
        if (GMIDlet.images[1] != null) {
            for (j = 0; j < width; j += widthTile) {
                GMIDlet.drawImageIndex(1, j, i, 20);
            }
        }
        if (screenState == -1) {
            introSprite.update();
            introSprite.paint(0, 0);
            titleSprite.paint(halfWidth, height - (-titleSprite.getTopOffset() + titleSprite.getLastFrame()));
        }
        drawFrame();
        return HEADER_HEIGHT;
    }

    /**
     * Same background as drawMenuBackground but tiling image 19, with image 17 added centered
     * horizontally at y 33 (anchor 17).
     */
    private final void drawHeader() {
        int width = getWidth();
        int height = getHeight();
        GMIDlet.graphics.setColor(0xffffff);
        GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());

        int halfWidth = width >> 1;
        int halfHeight = height >> 1;

        int widthTile = GMIDlet.getImageWidth(19);
        int i = (height - GMIDlet.getImageHeight(19) >> 1) - 20;
        int j;

        GMIDlet.graphics.setColor(0xB8E4FE);
        GMIDlet.graphics.fillRect(0, 0, width, halfHeight);
        GMIDlet.graphics.setColor(0xB1D138);
        GMIDlet.graphics.fillRect(0, halfHeight, width, halfHeight);
        if (GMIDlet.images[19] != null) {
            for (j = 0; j < width; j += widthTile) {
                GMIDlet.drawImageIndex(19, j, i, 20);
            }
        }
        if (screenState == -1) {
            introSprite.update();
            introSprite.paint(0, 0);
            titleSprite.paint(halfWidth, height - (-titleSprite.getTopOffset() + titleSprite.getLastFrame()));
        }
        drawFrame();
        GMIDlet.graphics.drawImage(GMIDlet.images[17], getWidth() >> 1, 33, 17);
    }

    /**
     * White margins of 5 pixels at left, right and top and 20 at the bottom, a black outline
     * around the inner area, and corner pieces; on a 240 by 320 canvas the outline starts at (5,
     * 5) and is 229 by 295.
     */
    private final void drawFrame() {
        int width = getWidth();
        int height = getHeight();

        GMIDlet.graphics.setColor(0xffffff);
        GMIDlet.graphics.fillRect(0, 0, width, 5);
        GMIDlet.graphics.fillRect(0, 0, 5, height);
        GMIDlet.graphics.fillRect(width - 5, 0, 5, height);
        GMIDlet.graphics.fillRect(0, height - 20, width, 20);

        GMIDlet.graphics.setColor(0x000000);
        GMIDlet.graphics.drawRect(5, 5, width - 10 - 1, height - 20 - 5);
        if (GMIDlet.images[0] != null) {
            // the corner image holds the four frame corners in quadrants
            int cornerSize = GMIDlet.images[0].getWidth() >> 1;
            GMIDlet.graphics.drawRegion(GMIDlet.images[0], 0, 0, cornerSize, cornerSize, 0, 5, 5, 20);
            GMIDlet.graphics.drawRegion(GMIDlet.images[0], cornerSize, 0, cornerSize, cornerSize, 0, width - 5 - cornerSize, 5, 20);
            GMIDlet.graphics.drawRegion(GMIDlet.images[0], 0, cornerSize, cornerSize, cornerSize, 0, 5, height - 20 - cornerSize + 1, 20);
            GMIDlet.graphics.drawRegion(GMIDlet.images[0], cornerSize, cornerSize, cornerSize, cornerSize, 0, width - 5 - cornerSize, height - 20 - cornerSize + 1, 20);
        }
    }

    private Sprite hudSprite;

    private Sprite introSprite;

    private Sprite doorSprite;

    private Image titleImage;

    /**
     * Extra x shift added to framed panels in paint.
     */
    public static int scrollOffset;
}
