/*
 * Runs a MIDP game on one canvas that is also its own Runnable loop, stepping through runState
 * values: 1 shows the canvas and starts the loop thread, 2 loads resources and saved progress and
 * builds the menus, 3 runs the menu loop, 4 prepares a level, 5 runs that level until it ends or
 * is paused, and -1 ends the MIDlet. paint picks what to draw from state: -3 the splash logo, -1
 * the loading screen, 1 the game through gameScreen, and any other value the current Menu.
 * keyPressed runs on the system event thread and either hands a key straight to the game or leaves
 * it in pendingKey for the loop to take. Menus report choices back through onItemSelected, which
 * switches screens and sets runState. Language, GMIDlet.flags, savedLevel and per-level progress
 * are kept as a single record in the "op" record store. Many fields are static and are read and
 * written by Menu, GameScreen, Sprite and GMIDlet as shared state.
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
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The canvas draws every screen, receives keys, and drives the game through runState from inside
 * run.
 */
public final class MainCanvas extends Canvas implements Runnable {
    public static MainCanvas instance = null;
    /**
     * Long.MAX_VALUE means nothing is scheduled; the menu loop plays sound 0 once the clock passes
     * this value, and waitForVisible sets it to one second after the canvas is shown again.
     */
    public long deadline = 0x7fffffffffffffffL;
    /**
     * Set in runState 2 to the canvas height minus 65 (a 320-pixel screen gives 255); paint uses
     * it as the height of the side panel, and listHeight is ten pixels less.
     */
    private int barHeight;
    /**
     * Used as the top position of the level group menus and the options dialog.
     */
    private int listHeight;
    private static byte zeroByte = 0;
    public static String[] strings;
    public static GMIDlet midlet;
    public static GameScreen gameScreen;
    public final Display display;
    protected MenuItem levelItem;
    protected MenuItem quitItem;
    protected MenuItem helpItem;
    protected MenuItem aboutItem;
    protected MenuItem settingsItem;
    protected MenuItem startItem;
    protected MenuItem optionsItem;
    protected MenuItem levelSelectItem;
    protected MenuItem resumeItem;
    protected MenuItem exitItem;
    public static int maxLabelWidth;
    private MenuItem closeItem;
    private MenuItem soundItem;
    private MenuItem speedItem;
    private MenuItem dismissItem;
    private MenuItem languageItem;
    public static int languageCount = 1;
    public static int languageIndex = 0;
    public static String[] languageNames;
    /**
     * Five slots allocated here and not filled anywhere in this class.
     */
    public byte[][] spriteData = new byte[5][];
    protected Menu mainMenu;
    protected Menu optionsMenu;
    public Menu currentScreen;
    private Menu languageMenu;
    /**
     * Drawing mode read by paint and keyPressed: -3 splash logo, -1 loading screen, 2 a menu, 1
     * the running game.
     */
    public int state = -3;
    private Menu cachedScreen;
    private Menu pausedScreen;
    private Image logo;
    public long splashUntil;
    /**
     * Loop phase driven by run; 1 is the value at the very first start, and -1 ends the loop and
     * destroys the MIDlet.
     */
    public static int runState = 1;
    private String pendingText;
    private String title;
    public static String[] itemLabels;
    public static String[] hintStrings;
    public static String[] messages;
    public static Random random;
    /**
     * One byte per level: 0 means locked, 1 playable, 2 completed; starting a level needs a
     * non-zero value, and finishing it for the first time moves it from 1 to 2.
     */
    public static byte[] progress;
    public static byte animFrame;
    private static byte[][] blockData;
    public String name = "";
    public static long startTime;
    /**
     * Index of the level being played; indices below groupSize form one range and indices from
     * groupSize up to levelCount form the other.
     */
    public static int levelIndex = 0;
    public static int levelCount = 1;
    /**
     * Takes levelCount's value of 1 when the class loads and is replaced by the group size read
     * from "/l" in runState 2.
     */
    public static int groupSize = levelCount;
    private long[] scores;
    private String[] names;
    private Menu lastScreen;
    public static byte heroIndex;
    public static byte extraSpriteA;
    public static byte extraSpriteB;
    public static byte enemyIndex;
    public static byte itemIndex;
    public static byte cursorIndex;
    public static byte menuIndex;
    private Sprite cursorSprite;
    private Sprite menuSprite;
    private Sprite introSprite;
    private MenuItem[] menuItems;
    public static byte bgIndex;
    public static byte fgIndex;
    public static Sprite loadingBar;
    /**
     * Third byte of the save record; it stays -1 until a record is read.
     */
    public int savedLevel = -1;
    public static long lastTick;
    public static byte[] tileData;
    public static byte[] mapData;
    public Menu levelMenu;
    public Menu groupOneMenu;
    public Menu groupTwoMenu;
    public static int speedFactor = 1;
    /**
     * Collects the keys typed after '#' until the code is complete.
     */
    private StringBuffer keyBuffer = new StringBuffer(10);
    private boolean cheatEntry;
    public static Thread loopThread;
    /**
     * Written by keyPressed on the event thread and taken and cleared by the run loop.
     */
    public int pendingKey;
    /**
     * Set by showNotify and cleared by hideNotify; waitForVisible blocks while it is zero.
     */
    public long shownAt;
    /**
     * Set by hideNotify; waitForVisible treats a non-zero value as "the canvas was hidden since
     * the last check" and clears it.
     */
    public long hiddenAt;
    /**
     * The two help pages as item vectors; the menu loop swaps currentScreen.items between them.
     */
    private Vector[] pageLists;
    private int pageIndex = 0;
    private static int spare = 0;
    public static int scrollOffset;
    private static boolean firstRun = true;
    /**
     * Held while a menu flagged 0x80 paints and while loadStrings swaps the string arrays, so a
     * paint never reads strings halfway through a reload.
     */
    private final Object paintLock = new Object();
    /**
     * Only used as an object for timed 100 ms waits that pace the loop threads.
     */
    private final Object waitLock = new Object();
    public boolean initPending = true;
    public boolean active = true;

    /**
     * Stores the midlet in the static field, seeds the shared Random from the clock and makes this
     * the static instance; if "/logo2.png" fails to load, logo stays null and the splash state
     * paints nothing.
     */
    public MainCanvas(GMIDlet midlet) {
        this.midlet = midlet;
        this.display = Display.getDisplay((MIDlet) midlet);
        this.title = "";
        this.pendingText = this.title;
        random = new Random(System.currentTimeMillis());
        instance = this;
        try {
            logo = Image.createImage("/logo2.png");
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * Runs run on the caller's thread; while runState is 1 that only shows the canvas and starts
     * the loop thread, then returns at once.
     */
    public void start() {
        this.run();
    }

    public final void paint(Graphics g) {
        GMIDlet.graphics = g;
        // Steps a shared frame counter through 0 to 7, one step per paint.
        if (++animFrame >= 8) {
            animFrame = 0;
        }
        int canvasW = this.getWidth();
        int canvasH = this.getHeight();
        int midX = canvasW >> 1;
        int midY = canvasH >> 1;
        int quarterW = canvasW >> 2;
        int quarterH = canvasH >> 2;
        int fifthW = canvasW / 5;
        int fifthH = canvasH / 5;
        int eighthW = canvasW >> 3;
        // Graphics can arrive with an offset left by an earlier paint, so the origin is reset
        // before anything is drawn.
        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
        GMIDlet.graphics.setClip(0, 0, canvasW, canvasH);
        // In the game state all drawing is delegated to the game screen.
        if (this.state == 1) {
            gameScreen.render();
        } else if (this.state == -3) {
            if (this.logo != null) {
                GMIDlet.graphics.setColor(0xFFFFFF);
                GMIDlet.graphics.fillRect(0, 0, canvasW, canvasH);
                GMIDlet.drawImage(this.logo, midX, midY, 3);
            }
        } else if (this.state == -1) {
            System.out.println("tttttttttttttttttttttttttttttttttttttttttt");
            this.drawBackground();
        } else if (this.currentScreen != null) {
            // Flag 0x10 marks a full-screen menu; flags 0x20 or 8 get a white margin and a yellow
            // panel inset by 5 pixels, with content shifted right by scrollOffset.
            if ((this.currentScreen.flags & 0x10) != 0) {
                int flags = 0;
                if ((this.currentScreen.flags & 0x20) != 0 || (this.currentScreen.flags & 8) != 0) {
                    GMIDlet.graphics.setColor(0xffffff);
                    GMIDlet.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                    GMIDlet.graphics.setColor(0xFFE171);
                    GMIDlet.graphics.fillRect(5, 5, canvasW - 10, canvasH - 10);
                    this.drawFrame();
                    GMIDlet.graphics.translate(5 + scrollOffset - GMIDlet.graphics.getTranslateX(), 0);
                } else {
                    this.drawBackground();
                }
                // Flag 4 adds the intro background and loading bar; the level screen's flags 0x14
                // carry both 0x10 and 4, so it shows the bar during level preparation.
                if ((this.currentScreen.flags & 4) != 0) {
                    this.drawIntroBackground();
                    // The bar is centred horizontally and raised from the bottom edge by its frame
                    // height minus its vertical offset.
                    loadingBar.draw(midX, canvasH - (-loadingBar.getOffsetY() + loadingBar.getFrameHeight()));
                }
                GMIDlet.graphics.translate(0, 0);
                // Menus flagged 0x80 hold language items, whose selection reloads the strings, so
                // they paint under the same lock that loadStrings takes.
                if ((this.currentScreen.flags & 0x80) != 0) {
                    synchronized (this.paintLock) {
                        this.currentScreen.paint(GMIDlet.graphics);
                    }
                } else {
                    this.currentScreen.paint(GMIDlet.graphics);
                }
            } else {
                // Non-full-screen menus draw on a side panel that starts at a fifth plus an eighth
                // of the width; a 240-pixel canvas gives 48 + 30 = 78.
                int footer = this.drawBackground();
                int contentX = fifthW + eighthW;
                GMIDlet.graphics.setColor(0xFFE171);
                GMIDlet.graphics.fillRect(contentX, 9, canvasW - contentX, this.barHeight);
                GMIDlet.graphics.setColor(0x890E0B);
                GMIDlet.graphics.drawRect(contentX, 9, canvasW - contentX + 1, this.barHeight);
                GMIDlet.graphics.setColor(0xC47841);
                GMIDlet.graphics.drawRect(contentX + 1, 10, canvasW - contentX + 1, this.barHeight - 2);
                // Image 16 is split into its top and bottom halves, drawn as caps at the panel's
                // upper and lower edges.
                int imgH = GMIDlet.images[16].getHeight() >> 1;
                int imgW = GMIDlet.images[16].getWidth();
                GMIDlet.graphics.drawRegion(GMIDlet.images[16], 0, 0, imgW, imgH, 0, contentX, 9, 0);
                GMIDlet.graphics.drawRegion(GMIDlet.images[16], 0, imgH, imgW, imgH, 0, contentX, 9 + this.barHeight - imgH + 1, 0);
                this.cursorSprite.update();
                // The cursor sprite sits at x 5, lifted by the footer plus a quarter of it; with
                // the fixed footer of 99 that is canvasH - 99 - 24.
                this.cursorSprite.draw(5, canvasH - footer - (footer >> 2));
                GMIDlet.graphics.translate(5 - GMIDlet.graphics.getTranslateX(), 0);
                // A negative top means the menu was never placed, so it is anchored to the bottom
                // by its content height and laid out once.
                if (this.currentScreen.top < 0) {
                    this.currentScreen.top = canvasH - this.currentScreen.contentHeight;
                    this.currentScreen.layout();
                }
                if ((this.currentScreen.flags & 0x80) != 0) {
                    synchronized (this.paintLock) {
                        this.currentScreen.paint(GMIDlet.graphics);
                    }
                } else {
                    this.currentScreen.paint(GMIDlet.graphics);
                }
            }
            // Leaves Graphics at the origin for the next paint or the next drawing call.
            GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
        }
    }

    @Override
    public final void showNotify() {
        // A non-zero value releases waitForVisible from its wait.
        this.shownAt = System.currentTimeMillis();
    }

    @Override
    public final void hideNotify() {
        // Clearing shownAt makes waitForVisible block until the canvas returns, and the pending
        // sound deadline is cancelled so it cannot fire while hidden.
        this.hiddenAt = System.currentTimeMillis();
        this.shownAt = 0L;
        this.deadline = 0x7fffffffffffffffL;
        GMIDlet.stopMusic();
        if (gameScreen != null) {
            // A running level is paused so that time and input do not go on while hidden.
            gameScreen.pause();
        }
    }

    /**
     * Builds a scrolling text screen from a resource: id 1 reads "/help" and id 0 reads "/about";
     * if any step throws, the current screen stays as it is.
     */
    private final void showInfo(int id, Menu parent) {
        String file = "";
        if (id == 1) {
            file = "/help";
        } else if (id == 0) {
            file = "/about";
        }
        try {
            // Resource format: a short line count followed by that many UTF strings; help has a
            // second block in the same format for its second page.
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(file));
            int itemCount = 0;
            Menu menu = new Menu(this.getWidth() - 10, this.getHeight(), -1, -1);
            // 0x218 sets the full-screen bit 0x10 and the bordered-panel bit 8, together with
            // 0x200.
            menu.flags = 0x218;
            if (id == 1) {
                // Anchor 20 is TOP|LEFT with a 5-pixel margin for help; about uses 17,
                // TOP|HCENTER, with a margin of 85.
                menu.anchor = 20;
                menu.marginX = 5;
            } else if (id == 0) {
                menu.anchor = 17;
                menu.marginX = 0x55;
            }
            // The back item returns to the menu the screen was opened from.
            menu.backItem = new MenuItem(3, 14, parent);
            itemCount = dis.readShort();
            while (itemCount-- > 0) {
                menu.addLine(2, dis.readUTF(), 1);
            }
            if (id == 1) {
                // help text has two pages that are switched with the left/right keys
                menu.flags |= 0x20;
                // The first page is saved into pageLists[0] and items is replaced by an empty
                // Vector so that addLine fills page two; page one is then put back as the visible
                // page.
                menu.paged = true;
                this.pageLists = new Vector[2];
                this.pageLists[0] = menu.items;
                menu.items = new Vector();
                itemCount = dis.readShort();
                while (itemCount-- > 0) {
                    menu.addLine(2, dis.readUTF(), 1);
                }
                this.pageLists[1] = menu.items;
                this.pageIndex = 0;
                menu.items = this.pageLists[0];
            }
            dis.close();
            dis = null;
            if (id == 0) {
                // The about text ends with a line holding the MIDlet-Version application property.
                menu.addLine(2, strings[25] + ": " + midlet.getAppProperty("MIDlet-Version"), 1);
            }
            menu.layout();
            this.showScreen(menu);
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * Record layout: byte languageIndex, byte GMIDlet.flags, byte savedLevel, then one progress
     * byte per level; run reads it back in the same order.
     */
    public final void saveProgress() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(150);
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeByte(languageIndex);
            dos.writeByte(GMIDlet.flags);
            dos.writeByte(this.savedLevel);
            dos.write(progress);
            baos.close();
            dos.close();
            byte[] data = baos.toByteArray();
            boolean needDelete = false;
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("op", true);
                // A new store gets its first record through addRecord, which in a new store takes
                // id 1, so later saves can always overwrite record 1.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
            } catch (Exception ex) {
                // On any store error the store is deleted after closing, so the next start finds
                // no save and uses the defaults.
                needDelete = true;
            } finally {
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                    if (needDelete) {
                        RecordStore.deleteRecordStore("op");
                    }
                } catch (RecordStoreException re) {
                    // ignored
                }
            }
        } catch (IOException ex) {
            // ignored
        }
    }

    /**
     * Main state machine; each pass of the outer loop handles one runState, and the inner loops of
     * states 3 and 5 keep running until something changes runState.
     */
    public final void run() {
        if (this.initPending) {
            try {
                this.initPending = false;
            } catch (Exception ex) {
                // ignored
            }
        }
        this.splashUntil = 0L;
        while (runState != -1) {
            switch (runState) {
                case 1: {
                    // Called on the MIDlet's thread through start: the canvas is made current and
                    // runState set to 2 before the new thread starts, so that thread goes straight
                    // into loading.
                    if (this.display.getCurrent() != this) {
                        this.display.setCurrent(this);
                    }
                    runState = 2;
                    // the main loop continues in a new thread
                    loopThread = new Thread(this);
                    loopThread.start();
                    // Returning here ends the caller's run without reaching notifyDestroyed; only
                    // the new thread keeps going.
                    return;
                }
                case 2: {
                    // Example: a 320-pixel tall canvas gives barHeight 255 and listHeight 245.
                    this.barHeight = this.getHeight() - 15 - 50;
                    this.listHeight = this.barHeight - 10;
                    // Stays 1 unless a saved record can be read, which decides whether the
                    // language picker is shown first.
                    int freshInstall = 1;
                    try {
                        try {
                            this.repaint();
                        } catch (Exception ex) {
                            // ignored
                        }
                        // The splash lasts at least two seconds from this point; the sleep near
                        // the end of this state waits out whatever is left.
                        this.splashUntil = System.currentTimeMillis() + 2000L;
                        Menu.display = this.display;
                        Menu.canvas = this;
                        // "/l0" holds a skipped short, the bytes for GMIDlet.scratchBytes (entries
                        // 0, 9 and 10 are later compared with key codes), the image count, two
                        // config bytes, frame data and the loading bar sprite.
                        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/l0"));
                        dis.readShort();
                        dis.readFully(GMIDlet.scratchBytes);
                        byte totalImages = dis.readByte();
                        GMIDlet.setConfig(totalImages, dis.readByte(), dis.readByte());
                        GMIDlet.loadFrameData(dis);
                        this.loadingBar = new Sprite();
                        this.loadingBar.load(dis);
                        dis.close();
                        dis = null;
                        this.loadingBar.scale = 1;
                        this.loadingBar.init();
                        this.loadingBar.setLooping(true);
                        this.loadingBar.reset();
                        this.loadingBar.setFrame(0, 0);
                        // If the language list cannot be read, languageCount stays 1 and no
                        // language item is built.
                        DataInputStream dis3 = new DataInputStream(this.getClass().getResourceAsStream("/lang"));
                        try {
                            languageNames = GMIDlet.readStringArray(dis3);
                            languageCount = languageNames.length;
                        } catch (Exception ex) {
                            // ignored
                        }
                        dis3.close();
                        dis3 = null;
                        RecordStore rs = null;
                        // This first read of the save only takes the language and marks the
                        // install as not fresh; the full record is read again after loading.
                        try {
                            rs = RecordStore.openRecordStore("op", false);
                            byte[] record = rs.getRecord(1);
                            freshInstall = 0;
                            languageIndex = record[0];
                        } catch (Exception ex) {
                            // ignored
                        } finally {
                            if (rs != null) {
                                try {
                                    rs.closeRecordStore();
                                } catch (RecordStoreException re) {
                                    // ignored
                                }
                            }
                        }
                        dis3 = new DataInputStream(this.getClass().getResourceAsStream("/sp__en"));
                        this.introSprite = new Sprite();
                        this.introSprite.load(dis3);
                        dis3.close();
                        dis3 = null;
                        this.introSprite.scale = 1;
                        this.introSprite.init();
                        this.introSprite.setLooping(true);
                        this.introSprite.reset();
                        // The intro sprite is centred on the canvas.
                        this.introSprite.posX = this.getWidth() >> 1;
                        this.introSprite.posY = this.getHeight() >> 1;
                        this.introSprite.setAnim(0, false);
                        DataInputStream dis4 = new DataInputStream(this.getClass().getResourceAsStream("/l"));
                        int imgIndex = 0;
                        // Images 0 and 1 are loaded before switching to the loading state, because
                        // drawBackground tiles image 1 and drawFrame draws image 0.
                        GMIDlet.loadImage(dis4, imgIndex++);
                        GMIDlet.loadImage(dis4, imgIndex++);
                        this.logo = null;
                        this.state = -1;
                        this.repaint();
                        // serviceRepaints forces the loading screen to appear before the long
                        // image loop.
                        this.serviceRepaints();
                        while (imgIndex < totalImages) {
                            GMIDlet.loadImage(dis4, imgIndex++);
                            // The bar frame runs from 0 to 12 across the images; with 20 images,
                            // the tenth gives 10 * 12 / 20 = 6; frames 13, 14 and 19 follow in
                            // later steps.
                            this.loadingBar.setFrame(0, imgIndex * 12 / totalImages);
                            this.repaint();
                        }
                        levelCount = dis4.readByte();
                        groupSize = dis4.readByte();
                        // Default unlocks, used when no save exists: levels 0 to 2 and the first
                        // level at index groupSize; a saved record overwrites the whole array.
                        progress = new byte[levelCount];
                        progress[0] = 1;
                        progress[1] = 1;
                        progress[2] = 1;
                        progress[groupSize] = 1;
                        heroIndex = dis4.readByte();
                        enemyIndex = dis4.readByte();
                        extraSpriteA = dis4.readByte();
                        extraSpriteB = dis4.readByte();
                        itemIndex = dis4.readByte();
                        cursorIndex = dis4.readByte();
                        menuIndex = dis4.readByte();
                        tileData = new byte[dis4.readShort()];
                        dis4.readFully(tileData);
                        mapData = new byte[dis4.readShort()];
                        dis4.readFully(mapData);
                        // A short count, then one width byte per entry; offsets are running sums
                        // of the widths, and each centre is (16 - width) / 2 because the shift
                        // binds after the minus, so a width of 10 gives 3.
                        int groupCount = dis4.readShort();
                        GameScreen.tileWidths = new byte[groupCount];
                        GameScreen.tileOffsets = new byte[groupCount];
                        GameScreen.tileCenters = new byte[groupCount];
                        dis4.readFully(GameScreen.tileWidths);
                        int runningTotal = 0;
                        for (int i = 0; i < groupCount; ++i) {
                            GameScreen.tileOffsets[i] = (byte) runningTotal;
                            GameScreen.tileCenters[i] = (byte) (16 - GameScreen.tileWidths[i] >> 1);
                            runningTotal += GameScreen.tileWidths[i];
                        }
                        // Row counts use the same layout, and rowOffsets are their running sums.
                        groupCount = dis4.readShort();
                        GameScreen.rowCounts = new byte[groupCount];
                        GameScreen.rowOffsets = new byte[groupCount];
                        dis4.readFully(GameScreen.rowCounts);
                        runningTotal = 0;
                        for (int j = 0; j < groupCount; ++j) {
                            GameScreen.rowOffsets[j] = (byte) runningTotal;
                            runningTotal += GameScreen.rowCounts[j];
                        }
                        bgIndex = dis4.readByte();
                        fgIndex = dis4.readByte();
                        // A short count, then for each entry a short length and that many bytes.
                        groupCount = dis4.readShort();
                        SpriteData.frames = new byte[groupCount][];
                        for (int k = 0; k < groupCount; ++k) {
                            int len = dis4.readShort();
                            SpriteData.frames[k] = new byte[len];
                            dis4.readFully(SpriteData.frames[k]);
                        }
                        // Block data uses the same length-prefixed layout as the frames above.
                        groupCount = dis4.readShort();
                        blockData = new byte[groupCount][];
                        for (int m = 0; m < groupCount; ++m) {
                            int len = dis4.readShort();
                            blockData[m] = new byte[len];
                            dis4.readFully(blockData[m]);
                        }
                        this.loadingBar.setFrame(0, 13);
                        this.repaint();
                        // The sounds come last in "/l", so it must be read in exactly this order.
                        GMIDlet.loadSounds(dis4);
                        dis4.close();
                        dis4 = null;
                        DataInputStream dis5 = null;
                        try {
                            // Label loading failures are ignored, and the stream is closed in
                            // every case.
                            dis5 = new DataInputStream(this.getClass().getResourceAsStream("/font"));
                            GMIDlet.loadLabels(dis5);
                            this.loadingBar.setFrame(0, 14);
                            this.repaint();
                        } catch (Exception ex) {
                            // ignored
                        } finally {
                            try {
                                if (dis5 != null) {
                                    dis5.close();
                                }
                            } catch (Exception ex) {
                                // ignored
                            }
                        }
                        int midY = (this.getHeight() >> 1) - (GMIDlet.getLabelHeight(1) + 1 >> 1);
                        // "/spr" is a short count followed by that many sprites; each sprite
                        // records its slot in spriteIndex.
                        DataInputStream dis6 = new DataInputStream(this.getClass().getResourceAsStream("/spr"));
                        int spriteCount = dis6.readShort();
                        Sprite.allocate(spriteCount);
                        for (int a = 0; a < spriteCount; ++a) {
                            Sprite s = new Sprite();
                            s.load(dis6);
                            s.spriteIndex = a;
                            Sprite.sprites[a] = s;
                        }
                        dis6.close();
                        dis6 = null;
                        this.repaint();
                        // The hero, body, gun, cursor and menu sprites are copies of prototypes
                        // chosen by the indices read from "/l".
                        Menu.heroSprite = new Sprite(Sprite.sprites[heroIndex]);
                        Menu.heroSprite.init();
                        Menu.heroSprite.reset();
                        Menu.heroSprite.loops = 1;
                        Menu.heroSprite.setAnim(0, false);
                        GameScreen.bodySprite = new Sprite(Sprite.sprites[enemyIndex]);
                        GameScreen.bodySprite.init();
                        GameScreen.gunSprite = new Sprite(Sprite.sprites[itemIndex]);
                        GameScreen.gunSprite.init();
                        this.cursorSprite = new Sprite(Sprite.sprites[cursorIndex]);
                        this.cursorSprite.init();
                        this.cursorSprite.reset();
                        this.cursorSprite.clear();
                        this.cursorSprite.posX = 0;
                        this.cursorSprite.posY = 0;
                        this.cursorSprite.setAnim(0, false);
                        this.menuSprite = new Sprite(Sprite.sprites[menuIndex]);
                        this.menuSprite.init();
                        this.menuSprite.reset();
                        this.menuSprite.clear();
                        this.menuSprite.setLooping(true);
                        this.menuSprite.posX = 0;
                        this.menuSprite.posY = 0;
                        // Sets cell [r][5] of the menu sprite grid to 32 for rows 0, 3, 6, 9, 12
                        // and 15.
                        for (int col = 0; col < 6; ++col) {
                            this.menuSprite.grid[col * 3][5] = 32;
                        }
                        // Set again because the first assignment sits inside the try and is
                        // skipped if loading failed before it.
                        Menu.display = this.display;
                        Menu.canvas = this;
                    } catch (IOException ioe) {
                        // ignored
                    }
                    // The full save is read here; if the store cannot be opened or the record
                    // read, the store is deleted.
                    DataInputStream saveContents = null;
                    RecordStore rs = null;
                    boolean needCleanup = false;
                    try {
                        rs = RecordStore.openRecordStore("op", false);
                        byte[] data = rs.getRecord(1);
                        saveContents = new DataInputStream(new ByteArrayInputStream(data));
                    } catch (Exception ex) {
                        needCleanup = true;
                    } finally {
                        if (rs != null) {
                            try {
                                rs.closeRecordStore();
                            } catch (RecordStoreException re) {
                                // ignored
                            }
                        }
                        if (needCleanup) {
                            try {
                                RecordStore.deleteRecordStore("op");
                            } catch (RecordStoreException re) {
                                // ignored
                            }
                        }
                    }
                    this.scores = new long[5];
                    this.names = new String[5];
                    // With no record saveContents is null, so the first read throws and the
                    // defaults stay; scores and names are reset in that case.
                    try {
                        languageIndex = saveContents.readByte();
                        GMIDlet.flags = saveContents.readByte();
                        this.savedLevel = saveContents.readByte();
                        saveContents.readFully(progress);
                    } catch (Exception ex) {
                        for (int m = 0; m < 5; ++m) {
                            this.scores[m] = 0;
                            this.names[m] = null;
                        }
                    } finally {
                        if (saveContents != null) {
                            try {
                                saveContents.close();
                                saveContents = null;
                            } catch (IOException ex) {
                                // ignored
                            }
                        }
                    }
                    // Strings must be loaded before buildMenus, whose group menus label their
                    // items with strings[28].
                    loadStrings();
                    GameScreen.setup(this.getWidth(), this.getHeight(), levelCount);
                    this.repaint();
                    Sprite.clipWidth = this.getWidth();
                    // Main menu order: level select, options, help, about, quit.
                    this.mainMenu = new Menu(this.getWidth() - 10, this.getHeight(), -1, -1);
                    this.mainMenu.flags = 0;
                    this.optionsItem = new MenuItem(0, 3);
                    this.helpItem = new MenuItem(0, 7);
                    this.aboutItem = new MenuItem(0, 8);
                    this.quitItem = new MenuItem(0, 13);
                    this.levelSelectItem = new MenuItem(0, 4);
                    this.resumeItem = new MenuItem(0, 1);
                    this.exitItem = new MenuItem(0, 23);
                    this.mainMenu.addItem(this.levelSelectItem);
                    this.mainMenu.addItem(this.optionsItem);
                    this.mainMenu.addItem(this.helpItem);
                    this.mainMenu.addItem(this.aboutItem);
                    this.mainMenu.addItem(this.quitItem);
                    this.mainMenu.layout();
                    this.mainMenu.owner = this;
                    this.startItem = new MenuItem(0, 17);
                    this.levelItem = new MenuItem(0, 6);
                    this.settingsItem = new MenuItem(0, 1);
                    // buildMenus runs after mainMenu exists because the level menu's back item
                    // points to it.
                    this.buildMenus();
                    this.optionsMenu = new Menu(this.getWidth() - 10, this.getHeight(), -1, -1);
                    this.optionsMenu.addItem(this.startItem);
                    this.optionsMenu.addItem(this.optionsItem);
                    this.optionsMenu.addItem(this.helpItem);
                    this.optionsMenu.addItem(this.settingsItem);
                    // The options menu's back item has no target menu.
                    this.optionsMenu.backItem = new MenuItem(3, 14, null);
                    this.optionsMenu.layout();
                    this.optionsMenu.owner = this;
                    this.repaint();
                    // The sound item has two labels chosen by its index, which mirrors GMIDlet
                    // flag 3.
                    int[] soundLabels = new int[] { 22, 21 };
                    this.soundItem = new MenuItem(0, soundLabels, null);
                    this.soundItem.textId = 18;
                    // Three speed choices; their index is mapped to GameScreen.shotDelay in
                    // onItemSelected.
                    this.speedItem = new MenuItem(0, -1, new String[] { "<<", "<<<<", "<<<<<<" });
                    this.speedItem.textId = 33;
                    if (languageCount > 1) {
                        // One entry per language, each using label 12.
                        int[] langLabels = new int[languageCount];
                        for (int a = 0; a < languageCount; ++a) {
                            langLabels[a] = 12;
                        }
                        this.languageItem = new MenuItem(0, langLabels, null);
                        this.languageItem.textId = 11;
                    }
                    this.loadingBar.setFrame(0, 19);
                    this.repaint();
                    // Waits for whatever remains of the two-second splash that began when loading
                    // started.
                    long remaining = this.splashUntil - System.currentTimeMillis();
                    if (remaining > 0L) {
                        try {
                            Thread.sleep(remaining);
                        } catch (InterruptedException ex) {
                            // ignored
                        }
                    }
                    // On a fresh install with more than one language, a language picker is shown
                    // first; its dismiss item leads to the main menu and saves the choice through
                    // onItemSelected.
                    if (freshInstall != 0 && languageCount > 1) {
                        this.languageMenu = new Menu(this.getWidth() - 10, this.getHeight(), -1, -1);
                        this.languageItem.setIndex(languageIndex);
                        this.languageMenu.addItem(this.languageItem);
                        this.dismissItem = new MenuItem(3, 0, this.mainMenu);
                        this.languageMenu.backItem = this.dismissItem;
                        this.languageMenu.layout();
                        this.languageMenu.owner = this;
                        // 0x80 makes paint draw this menu under paintLock, since choosing a
                        // language reloads the strings.
                        this.languageMenu.flags |= 0x80;
                        this.showScreen(this.languageMenu);
                    } else {
                        this.showScreen(this.mainMenu);
                    }
                    if (GMIDlet.sounds[0] == null) {
                        GMIDlet.playSound(6);
                    }
                    // Loading is over, so the loop moves on to the menu phase and the intro
                    // animation stops.
                    runState = 3;
                    if (this.introSprite != null) {
                        this.introSprite.stop();
                    }
                    break;
                }
                case 3: {
                    while (runState == 3) {
                        // Blocks while the canvas is hidden.
                        this.waitForVisible();
                        if (System.currentTimeMillis() > this.deadline) {
                            this.deadline = 0x7fffffffffffffffL;
                            GMIDlet.playSound(0);
                        }
                        // The key is taken and cleared in one step so that each press is handled
                        // once.
                        int key = this.pendingKey;
                        this.pendingKey = 0;
                        if (key != 0 && this.currentScreen != null) {
                            // Screens flagged 0x20 are paged: scratchBytes[10] or '6' (key code
                            // 54) turns forward and scratchBytes[9] or '4' (52) turns back; paged
                            // means a forward turn is possible and turning means a backward turn
                            // is possible.
                            if ((this.currentScreen.flags & 0x20) != 0) {
                                if (key == GMIDlet.scratchBytes[10] || key == GMIDlet.scratchBytes[9] || key == 52 || key == 54) {
                                    if (key == GMIDlet.scratchBytes[10] || key == 54) {
                                        if (this.currentScreen.paged) {
                                            this.currentScreen.turning = true;
                                            // With two pages, a forward turn moves pageIndex from
                                            // 0 to 1, which is the last page, so paged becomes
                                            // false and turning true; a backward turn then returns
                                            // to 0 and clears turning.
                                            if (++this.pageIndex == this.pageLists.length - 1) {
                                                this.currentScreen.paged = false;
                                            } else {
                                                this.currentScreen.paged = true;
                                            }
                                        }
                                    } else if (this.currentScreen.turning) {
                                        this.currentScreen.paged = true;
                                        if (--this.pageIndex == 0) {
                                            this.currentScreen.turning = false;
                                        } else {
                                            this.currentScreen.turning = true;
                                        }
                                    }
                                    // Whichever way the page turned, the visible items are swapped
                                    // and laid out again.
                                    this.currentScreen.items = this.pageLists[this.pageIndex];
                                    this.currentScreen.layout();
                                } else {
                                    this.currentScreen.handleKey(key);
                                }
                            } else {
                                this.currentScreen.handleKey(key);
                            }
                        }
                        // After each pass the screen is redrawn and the thread waits up to 100 ms,
                        // so menus update about ten times per second.
                        this.repaint();
                        this.serviceRepaints();
                        Object object = this.waitLock;
                        synchronized (object) {
                            try {
                                this.waitLock.wait(100L);
                            } catch (InterruptedException ex) {
                                // ignored
                            }
                        }
                    }
                    break;
                }
                case 4: {
                    // Music stops before the level is prepared, and state 5 then runs it.
                    GMIDlet.stopMusic();
                    gameScreen.prepare();
                    runState = 5;
                    break;
                }
                case 5: {
                    while (runState == 5) {
                        // When the level is over, a results screen is shown before progress is
                        // updated; its label is dropped (-1) when the next index would reach
                        // groupSize or levelCount, so with groupSize 10 finishing level 9 shows no
                        // number.
                        if (gameScreen.isOver()) {
                            int nextLevel;
                            if (gameScreen != null) {
                                gameScreen.release();
                            }
                            this.showScreen(this.createLevelScreen(false,
                                    (nextLevel = levelIndex + 1) == groupSize || nextLevel == levelCount ? -1 : nextLevel));
                            this.repaint();
                            this.serviceRepaints();
                            GMIDlet.stopMusic();
                            // mark the level as done and unlock the next locked one of its group
                            if (progress[levelIndex] == 1) {
                                progress[levelIndex] = 2;
                                int next;
                                if (levelIndex < groupSize) {
                                    next = levelIndex + 1;
                                    while (next < groupSize) {
                                        if (progress[next] == 0) {
                                            progress[next] = 1;
                                            break;
                                        }
                                        ++next;
                                    }
                                }
                                if (levelIndex >= groupSize) {
                                    next = levelIndex + 1;
                                    while (next < levelCount) {
                                        if (progress[next] == 0) {
                                            progress[next] = 1;
                                            break;
                                        }
                                        ++next;
                                    }
                                }
                            }
                            // Progress is saved before the next level starts, so a completed level
                            // survives an exit.
                            this.saveProgress();
                            gameScreen.release();
                            gameScreen = null;
                            // Inside the first range the next level starts through the same path
                            // as a menu choice, which sets runState 4 if it is unlocked; reaching
                            // exactly groupSize returns to the main menu, and in the second range
                            // play goes on until levelCount.
                            if (++levelIndex < groupSize) {
                                this.onItemSelected(this.levelItem, this.optionsMenu);
                                break;
                            }
                            if (levelIndex == groupSize) {
                                this.showScreen(this.mainMenu);
                                runState = 3;
                                break;
                            }
                            if (levelIndex < levelCount) {
                                this.onItemSelected(this.levelItem, this.optionsMenu);
                                break;
                            }
                            this.showScreen(this.mainMenu);
                            runState = 3;
                            break;
                        }
                        // The level pauses if the canvas was hidden, if the pause key
                        // scratchBytes[0] is pending, or if the game's startedAt is set and at
                        // least 1000 ms have passed since it.
                        boolean wasInactive = this.waitForVisible();
                        if (wasInactive || this.pendingKey == GMIDlet.scratchBytes[0]
                                || (gameScreen.startedAt != 0L && System.currentTimeMillis() - gameScreen.startedAt >= 1000L)) {
                            this.pendingKey = 0;
                            runState = 3;
                            gameScreen.pause();
                            this.optionsMenu.layout();
                            this.repaint();
                            this.serviceRepaints();
                            this.showScreen(this.optionsMenu);
                            // Music is stopped here only when the pause did not come from hiding,
                            // because hideNotify has already stopped it.
                            if (!wasInactive) {
                                GMIDlet.stopMusic();
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
        // Reached only when runState becomes -1.
        MainCanvas.midlet.notifyDestroyed();
    }

    /**
     * Rebuilds the level menu and both range menus; it runs again after a language change so the
     * item labels take the new strings.
     */
    private void buildMenus() {
        this.levelMenu = new Menu(this.getWidth() - 10, this.getHeight(), -1, -1);
        this.groupOneMenu = this.createGroupMenu(false);
        this.groupTwoMenu = this.createGroupMenu(true);
        // Label 9 opens the range menu built with secondHalf false and label 34 the one built with
        // true.
        this.levelMenu.addItem(new MenuItem(3, 9, this.groupOneMenu));
        this.levelMenu.addItem(new MenuItem(3, 34, this.groupTwoMenu));
        this.levelMenu.backItem = new MenuItem(3, 14, this.mainMenu);
        this.levelMenu.layout();
        this.levelMenu.owner = this;
    }

    /**
     * secondHalf true gives groupSize items and false gives levelCount - groupSize items, labelled
     * strings[28] plus a number starting at 1; maxLabelWidth keeps the widest label seen over all
     * calls and never shrinks.
     */
    private Menu createGroupMenu(boolean secondHalf) {
        int maxW = 0;
        Menu groupMenu = new Menu(this.getWidth() - 10, this.getHeight(), -1, -1);
        groupMenu.top = this.listHeight;
        int count = secondHalf ? groupSize : levelCount - groupSize;
        for (int i = 0; i < count; ++i) {
            MenuItem item = new MenuItem(0, -1, strings[28] + " " + (i + 1));
            groupMenu.addItem(item);
            if (item.getWidth() > maxW) {
                maxW = item.getWidth();
            }
        }
        if (maxLabelWidth < maxW) {
            maxLabelWidth = maxW;
        }
        groupMenu.backItem = new MenuItem(3, 14, this.levelMenu);
        groupMenu.layout();
        groupMenu.owner = this;
        return groupMenu;
    }

    public final void keyPressed(int keyCode) {
        // Keys are ignored while resources load.
        if (runState == 2) {
            return;
        }
        // '#' starts a code, '*' or the tenth key ends it
        if (this.cheatEntry) {
            this.keyBuffer.append((char) keyCode);
            if (this.keyBuffer.length() == 10 || keyCode == 42) {
                String cheat = this.keyBuffer.toString();
                // The fixed codes delete the save store, delete both stores, cycle the language,
                // mark every level completed, reset the running game, or set its lives, ammo,
                // coins and keys to 9.
                if (cheat.equals("57*")) {
                    MainCanvas.deleteRecords(0);
                } else if (cheat.equals("58*")) {
                    MainCanvas.deleteRecords(1);
                } else if (cheat.equals("59*")) {
                    // Cycling wraps to the first language after the last one and rebuilds the
                    // menus with the new strings.
                    if (++languageIndex == languageNames.length) {
                        languageIndex = 0;
                    }
                    this.loadStrings();
                    this.buildMenus();
                } else if (cheat.equals("865625255*")) {
                    for (int a = 0; a < levelCount; ++a) {
                        progress[a] = 2;
                    }
                } else if (cheat.equals("56*")) {
                    if (gameScreen != null) {
                        runState = 3;
                        gameScreen.reset();
                    }
                } else if (cheat.equals("746636673*") && gameScreen != null) {
                    gameScreen.lives = 9;
                    gameScreen.ammo = 9;
                    gameScreen.coins = 9;
                    gameScreen.keys = 9;
                }
                this.keyBuffer.setLength(0);
                this.cheatEntry = false;
            } else if (this.keyBuffer.length() > 10 || keyCode == 42) {
                this.keyBuffer.toString();
                this.keyBuffer.setLength(0);
                this.cheatEntry = false;
            }
        } else if (keyCode == 35) {
            this.cheatEntry = true;
        }
        // During play every key except the pause key goes straight to the game on the event
        // thread; all other keys wait in pendingKey for the loop.
        if (this.state == 1 && keyCode != GMIDlet.scratchBytes[0]) {
            gameScreen.onKey(keyCode);
        } else {
            this.pendingKey = keyCode;
        }
    }

    @Override
    public final void keyReleased(int keyCode) {
        // Key releases matter only to the running game.
        if (this.state == 1) {
            gameScreen.onKeyReleased(keyCode);
        }
    }

    /**
     * Handles every menu choice: the first if-chain starts levels or opens screens, and the second
     * chain handles quit, settings, options and their items.
     */
    public final void onItemSelected(MenuItem item, Menu parent) {
        if (item == null) {
            return;
        }
        if (item == this.levelSelectItem) {
            this.showScreen(this.levelMenu);
        } else if (item == this.levelItem || (parent == this.groupTwoMenu && item != this.groupTwoMenu.backItem)
                || (parent == this.groupOneMenu && item != this.groupOneMenu.backItem)) {
            if (parent == this.groupTwoMenu || parent == this.groupOneMenu) {
                try {
                    // Called with a null stream and -1 before a new level is chosen; an
                    // IOException is ignored.
                    GameScreen.loadLevel((DataInputStream) null, -1);
                } catch (IOException ex) {
                    // ignored
                }
                // The menu's groupIndex becomes the level; the menu held in groupOneMenu lists the
                // upper range, so groupSize is added, and position 2 with groupSize 10 gives level
                // 12.
                MainCanvas.levelIndex = parent.groupIndex;
                if (parent == this.groupOneMenu) {
                    levelIndex += groupSize;
                }
            }
            // Locked levels do nothing; otherwise any previous game is released, the level screen
            // is shown and runState 4 makes the loop prepare the new game.
            if (progress[levelIndex] != 0) {
                if (gameScreen != null) {
                    gameScreen.release();
                    gameScreen = null;
                }
                this.showScreen(this.createLevelScreen(false, levelIndex));
                gameScreen = new GameScreen(this);
                gameScreen.init();
                runState = 4;
            }
        } else if (item == this.startItem || item == this.resumeItem) {
            // Resuming clears any pending menu and stops the text scroller before handing the
            // screen back to the game in state 5.
            Menu.pendingMenu = null;
            if (MenuItem.scroller != null) {
                MenuItem.scroller.stop();
            }
            MenuItem.scroller = null;
            this.showScreen(null);
            runState = 5;
        } else if (item == this.aboutItem) {
            this.showInfo(0, parent);
        } else if (item == this.helpItem) {
            this.showInfo(1, parent);
        }
        if (item == this.quitItem) {
            midlet.reset();
        } else if (item == this.settingsItem) {
            // The dialog is a third of the width narrower, less 30 pixels (240 gives 130); its
            // left option closes the game and goes to the main menu, and back returns to the
            // options menu.
            Menu dialog = new Menu(this.getWidth() - this.getWidth() / 3 - 30, this.getHeight(), -1, -1);
            dialog.addLine(2, strings[5], 1);
            dialog.maxWidth = this.getWidth() - 10;
            dialog.anchor = 20;
            if (this.closeItem == null) {
                this.closeItem = new MenuItem(0, 23, this.mainMenu);
            }
            dialog.leftItem = this.closeItem;
            dialog.backItem = new MenuItem(3, 24, this.optionsMenu);
            dialog.owner = this;
            dialog.layout();
            this.showScreen(dialog);
        } else if (item == this.closeItem) {
            // Leaving the game releases and destroys the game screen after the main menu is shown.
            this.closeItem = null;
            this.showScreen(this.mainMenu);
            gameScreen.release();
            gameScreen.destroy();
            gameScreen = null;
        } else if (item == this.optionsItem) {
            // The options dialog is built fresh each time from the current flags; the language
            // item appears only while no game exists.
            Menu optDialog = new Menu(this.getWidth() - 10, this.getHeight(), -1, -1);
            this.soundItem.setIndex(GMIDlet.getFlag(3));
            optDialog.addItem(this.soundItem);
            this.speedItem.setIndex(GMIDlet.getFlag(96));
            optDialog.addItem(this.speedItem);
            if (gameScreen == null && languageCount > 1) {
                this.languageItem.setIndex(languageIndex);
                optDialog.addItem(this.languageItem);
                optDialog.flags |= 0x80;
            }
            // Dismissing returns to whichever menu opened the dialog, and is also the point where
            // the choices are saved.
            this.dismissItem = new MenuItem(3, 14, parent);
            optDialog.backItem = this.dismissItem;
            optDialog.top = this.listHeight;
            optDialog.owner = this;
            optDialog.layout();
            this.showScreen(optDialog);
        } else if (item == this.soundItem) {
            GMIDlet.setFlag(3, this.soundItem.getIndex());
        } else if (item == this.speedItem) {
            // Speed index 2 gives a shot delay of 8, index 1 gives 4, and any other value gives 2.
            GMIDlet.setFlag(96, this.speedItem.getIndex());
            if (GMIDlet.getFlag(96) == 2) {
                GameScreen.shotDelay = 8;
            } else if (GMIDlet.getFlag(96) == 1) {
                GameScreen.shotDelay = 4;
            } else {
                GameScreen.shotDelay = 2;
            }
        } else if (languageCount > 1 && item == this.languageItem) {
            // A new language reloads the strings, shows the current screen again and rebuilds the
            // menus that carry text.
            languageIndex = (byte) this.languageItem.getIndex();
            this.loadStrings();
            this.currentScreen.show();
            this.buildMenus();
        } else if (item == this.dismissItem) {
            // Closing a dialog clears the language item's mark and saves, so option and language
            // changes are stored here.
            this.dismissItem = null;
            if (this.languageItem != null) {
                this.languageItem.mark = 0;
            }
            this.saveProgress();
        }
    }

    /**
     * Builds the screen shown while a level loads or after it ends; flags 0x14 make paint draw it
     * full screen over the intro background with the loading bar.
     */
    public final Menu createLevelScreen(boolean animate, int groupPos) {
        Menu levelScreen = new Menu(this.getWidth() - 10, this.getHeight(), -1, -1);
        levelScreen.flags = 0x14;
        Menu.canvas = this;
        // TOP|HCENTER anchored at half the width centres every line.
        levelScreen.anchor = 0x10 | 1;
        levelScreen.marginX = this.getWidth() >> 1;
        levelScreen.contentHeight = 11;
        // Positions in the upper range are numbered from 1 within that range, so with groupSize 10
        // a groupPos of 12 shows number 3; -1 shows no number.
        if (groupPos >= 0) {
            if (groupPos >= groupSize) {
                groupPos -= groupSize;
            }
            String levelLabel = strings[28] + " " + Integer.toString(groupPos + 1);
            levelScreen.addItem(new MenuItem(1, -1, levelLabel));
        }
        // Six empty lines, then the line with label 31.
        for (int i = 0; i <= 5; ++i) {
            levelScreen.addItem(new MenuItem(1, -1, ""));
        }
        levelScreen.addItem(new MenuItem(1, 31, null));
        // animate starts the bar's animation; otherwise it rests on frame 0.
        if (animate) {
            loadingBar.setAnim(0, false);
        } else {
            loadingBar.setFrame(0, 0);
        }
        levelScreen.closable = false;
        levelScreen.owner = this;
        levelScreen.layout();
        return levelScreen;
    }

    /**
     * Switches to a menu, or to the running game when target is null.
     */
    public final void showScreen(Menu target) {
        if (this.lastScreen == target) {
            this.lastScreen = null;
        }
        // The cached item list is kept only when returning to the cached or paused screen.
        if (target != this.cachedScreen && target != this.pausedScreen) {
            this.menuItems = null;
        }
        if (target != null) {
            this.currentScreen = target;
            this.state = 2;
            this.currentScreen.show();
            // Menus draw with clipping effectively disabled; the game restricts sprites to the
            // play area.
            Sprite.clipLeft = -1073741823;
            Sprite.clipWidth = 0x7fffffff;
            if (target != this.cachedScreen) {
                this.cachedScreen = null;
            } else if (target != this.pausedScreen) {
                this.pausedScreen = null;
            }
            // Opening the main menu plays sound 0 and entering the game plays sound 1.
            if (target == this.mainMenu) {
                GMIDlet.playSound(0);
            }
        } else {
            // no menu: switch to the running game
            Menu.activeMenu = null;
            this.state = 1;
            Sprite.clipLeft = 0;
            Sprite.clipWidth = GameScreen.maxY;
            gameScreen.resume();
            GMIDlet.playSound(1);
        }
    }

    /**
     * storeFlag 0 deletes only "op", and any positive value also deletes "le"; a missing store is
     * ignored.
     */
    public static final void deleteRecords(int storeFlag) {
        try {
            RecordStore.deleteRecordStore("op");
        } catch (RecordStoreException ex) {
            // ignored
        }
        if (storeFlag > 0) {
            try {
                RecordStore.deleteRecordStore("le");
            } catch (RecordStoreException ex) {
                // ignored
            }
        }
    }

    /**
     * "/data" holds four string arrays in order: general strings, item labels, hints and messages.
     */
    private final void loadStrings() {
        try {
            Object object = this.paintLock;
            synchronized (object) {
                DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/data"));
                int idx = 0;
                strings = null;
                MainCanvas.strings = GMIDlet.readStringArray(dis);
                itemLabels = null;
                itemLabels = GMIDlet.readStringArray(dis);
                hintStrings = null;
                hintStrings = GMIDlet.readStringArray(dis);
                messages = null;
                MainCanvas.messages = GMIDlet.readStringArray(dis);
                dis.close();
                dis = null;
            }
        } catch (Exception ex) {
            // On failure with a non-zero language, the index drops to 0 and the load runs once
            // more; with index 0 it gives up, so there are at most two attempts.
            if (languageIndex != 0) {
                languageIndex = 0;
                this.loadStrings();
            }
        }
    }

    /**
     * Returns true if the canvas was hidden since the last call, after blocking in 100 ms steps
     * until showNotify sets shownAt; otherwise returns false at once.
     */
    public boolean waitForVisible() {
        if (this.hiddenAt > 0L) {
            this.hiddenAt = 0L;
            while (this.shownAt <= 0L) {
                Object object = this.waitLock;
                synchronized (object) {
                    try {
                        this.waitLock.wait(100L);
                    } catch (InterruptedException ex) {
                        // ignored
                    }
                }
            }
            // Back in a menu with no game, sound 0 is scheduled for one second after the canvas
            // returned.
            if (this.state == 2 && gameScreen == null) {
                this.deadline = this.shownAt + 1000L;
            }
            return true;
        }
        return false;
    }

    /**
     * Paints the sky over the top half and the ground over the bottom half, tiles image 1 across
     * 20 pixels above the middle, adds the intro animation in the loading state and draws the
     * border; it returns a fixed footer of 99 that paint uses to place the cursor.
     */
    public final int drawBackground() {
        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
        int canvasW = this.getWidth();
        int canvasH = this.getHeight();
        int midX = canvasW >> 1;
        int midY = canvasH >> 1;
        int textY = 0;
        int footer = 99;
        int tileW = GMIDlet.getImageWidth(1);
        int tileY = (canvasH - GMIDlet.getImageHeight(1) >> 1) - 20;
        GMIDlet.graphics.setColor(0xB8E4FE);
        GMIDlet.graphics.fillRect(0, 0, canvasW, midY);
        GMIDlet.graphics.setColor(0xB1D138);
        GMIDlet.graphics.fillRect(0, midY, canvasW, midY);
        if (GMIDlet.images[1] != null) {
            for (int a = 0; a < canvasW; a += tileW) {
                GMIDlet.drawImageIndex(1, a, tileY, 20);
            }
        }
        if (this.state == -1) {
            this.introSprite.update();
            this.introSprite.draw(0, 0);
            this.loadingBar.draw(midX, canvasH - (-this.loadingBar.getOffsetY() + this.loadingBar.getFrameHeight()));
        }
        this.drawFrame();
        return footer;
    }

    /**
     * Same scene as drawBackground on a white base, but tiled with image 19; it is used behind
     * full-screen menus flagged 4.
     */
    private final void drawIntroBackground() {
        int canvasW = this.getWidth();
        int canvasH = this.getHeight();
        GMIDlet.graphics.setColor(0xffffff);
        GMIDlet.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        int midX = canvasW >> 1;
        int midY = canvasH >> 1;
        int tileW = GMIDlet.getImageWidth(19);
        int tileY = (canvasH - GMIDlet.getImageHeight(19) >> 1) - 20;
        GMIDlet.graphics.setColor(0xB8E4FE);
        GMIDlet.graphics.fillRect(0, 0, canvasW, midY);
        GMIDlet.graphics.setColor(0xB1D138);
        GMIDlet.graphics.fillRect(0, midY, canvasW, midY);
        if (GMIDlet.images[19] != null) {
            for (int a = 0; a < canvasW; a += tileW) {
                GMIDlet.drawImageIndex(19, a, tileY, 20);
            }
        }
        if (this.state == -1) {
            this.introSprite.update();
            this.introSprite.draw(0, 0);
            this.loadingBar.draw(midX, canvasH - (-this.loadingBar.getOffsetY() + this.loadingBar.getFrameHeight()));
        }
        this.drawFrame();
    }

    /**
     * Clears a 5-pixel white border on the top, left and right and a 20-pixel strip at the bottom,
     * outlines the inner area in black, then adds the corner pieces.
     */
    private final void drawFrame() {
        int canvasW = this.getWidth();
        int canvasH = this.getHeight();
        GMIDlet.graphics.setColor(0xFFFFFF);
        GMIDlet.graphics.fillRect(0, 0, canvasW, 5);
        GMIDlet.graphics.fillRect(0, 0, 5, canvasH);
        GMIDlet.graphics.fillRect(canvasW - 5, 0, 5, canvasH);
        GMIDlet.graphics.fillRect(0, canvasH - 20, canvasW, 20);
        GMIDlet.graphics.setColor(0);
        GMIDlet.graphics.drawRect(5, 5, canvasW - 10 - 1, canvasH - 20 - 5);
        if (GMIDlet.images[0] != null) {
            // corner pieces are the four quarters of image 0
            int halfW = GMIDlet.images[0].getWidth() >> 1;
            // Each corner is a square quarter of image 0 using half its width on both sides, so a
            // 32-pixel image gives 16 by 16 corners.
            GMIDlet.graphics.drawRegion(GMIDlet.images[0], 0, 0, halfW, halfW, 0, 5, 5, 20);
            GMIDlet.graphics.drawRegion(GMIDlet.images[0], halfW, 0, halfW, halfW, 0, canvasW - 5 - halfW, 5, 20);
            GMIDlet.graphics.drawRegion(GMIDlet.images[0], 0, halfW, halfW, halfW, 0, 5, canvasH - 20 - halfW + 1, 20);
            GMIDlet.graphics.drawRegion(GMIDlet.images[0], halfW, halfW, halfW, halfW, 0, canvasW - 5 - halfW, canvasH - 20 - halfW + 1, 20);
        }
    }
}
