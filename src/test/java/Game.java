import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs GMIDlet in MicroEmulator's headless mode inside the test JVM and presses
 * keys the way the host does, through GameCanvas.keyPressed and keyReleased. The headless host
 * always keeps record stores in memory (it starts with --rms memory), so the tests never read or
 * write the player's stores, and a second start in the same JVM reads what the first saved.
 */
public class Game {
    // Key codes of MicroEmulator's default device, as GameCanvas receives them.
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static GameCanvas canvas;

    /** Starts the MIDlet, the first time through the host and later again after it was destroyed. */
    static synchronized GameCanvas start() throws Exception {
        final GameCanvas old = canvas;
        if (old == null) {
            Headless.main(new String[] {"--appclassloader", "system", "GMIDlet"});
        } else if (GameCanvas.state == -1) {
            // A new start of the same class: the host makes a new MIDlet, whose first startApp
            // builds its canvas only while GMIDlet holds no display yet.
            Field display = GMIDlet.class.getDeclaredField("display");
            display.setAccessible(true);
            display.set(null, null);
            GameCanvas.state = 1;
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        } else {
            return canvas;
        }
        waitFor(() -> GameCanvas.instance != old && GameCanvas.state == 3
                && GameCanvas.instance.currentScreen != null, 20000);
        canvas = GameCanvas.instance;
        return canvas;
    }

    /**
     * Exit from the main menu, then a second start. The settings in memory go back to their
     * defaults first, so what the start shows comes from the record store. The start waits until
     * the game thread has destroyed the MIDlet: a start before that has the host destroy the old
     * MIDlet, whose reset ends the new one too.
     */
    static GameCanvas restart() throws Exception {
        home();
        menu(UP, FIRE);
        waitFor(() -> GameCanvas.state == -1 && !(MIDletBridge.getCurrentMIDlet() instanceof GMIDlet), 5000);
        GMIDlet.flags = 0xf;
        return start();
    }

    /** The main menu with no game, through the program's own pause and quit. */
    static GameCanvas home() throws Exception {
        start();
        waitFor(() -> GameCanvas.state == 3 || GameCanvas.state == 5, 20000);
        if (GameCanvas.game != null) {
            if (GameCanvas.state == 5) {
                canvas.keyPressed(SOFT_RIGHT);
                canvas.keyReleased(SOFT_RIGHT);
                waitFor(() -> GameCanvas.state == 3, 5000);
            }
            canvas.setScreen(canvas.pauseMenu);
            canvas.pauseMenu.refreshSelection();
            menu(DOWN, DOWN, DOWN, FIRE, FIRE);
            waitFor(() -> GameCanvas.game == null, 5000);
        }
        canvas.setScreen(canvas.mainMenu);
        canvas.mainMenu.refreshSelection();
        return canvas;
    }

    /** Starts a level from the level select at the fastest speed and waits until play begins. */
    static GameScreen startLevel(int level) throws Exception {
        home();
        GMIDlet.setSoundFlag(0x60, 2);
        menu(FIRE);
        canvas.levelSelectMenu.refreshSelection();
        int row = level - GameCanvas.splitIndex;
        if (row < 0) {
            menu(DOWN);
            row = level;
        }
        menu(FIRE);
        canvas.currentScreen.refreshSelection();
        for (int i = 0; i < row; i++) {
            menu(DOWN);
        }
        menu(FIRE);
        // started marks the tick on which play begins; a later tick has also run the start script.
        waitFor(() -> GameCanvas.state == 5 && canvas.screenState == 1 && GameCanvas.game.started
                && GameScreen.frameCount > 3, 15000);
        return GameCanvas.game;
    }

    /** Keys in a menu: the menu loop takes each within about 100 ms. */
    static void menu(int... keys) throws Exception {
        for (int key : keys) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            waitFor(() -> canvas.pendingKey == 0, 2000);
            Thread.sleep(150);
        }
    }

    /** Keys in play, each held across a game tick and let go before the cursor's next cell. */
    static void play(int... keys) throws Exception {
        for (int key : keys) {
            canvas.keyPressed(key);
            Thread.sleep(200);
            canvas.keyReleased(key);
            waitFor(() -> GameCanvas.game == null || !cursorMoving(), 2000);
            Thread.sleep(100);
        }
    }

    static boolean cursorMoving() {
        try {
            return (Boolean) get(GameCanvas.game, "moving");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Types a code: '#', digits, '*'. */
    static void code(String keys) throws Exception {
        for (char key : keys.toCharArray()) {
            canvas.keyPressed(key);
            canvas.keyReleased(key);
            Thread.sleep(30);
        }
        Thread.sleep(300);
    }

    /** Closes the open dialog with Fire once the box has grown far enough to take keys. */
    static void closeDialog() throws Exception {
        waitFor(() -> GameCanvas.game.messageLines != null && GameScreen.panelSize >= 200, 20000);
        play(FIRE);
    }

    static void waitFor(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Runs drawing code on the host's event thread, where it cannot overlap the canvas's paint,
     * which sets GMIDlet.graphics for its own drawing.
     */
    static void serially(Runnable drawing) throws Exception {
        Throwable[] failure = new Throwable[1];
        boolean[] done = new boolean[1];
        Display.getDisplay(GMIDlet.getInstance()).callSerially(() -> {
            try {
                drawing.run();
            } catch (Throwable t) {
                failure[0] = t;
            }
            done[0] = true;
        });
        waitFor(() -> done[0], 5000);
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    /** A private field, of an object or (given a class) a static one. */
    static Object get(Object owner, String name) throws Exception {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    /**
     * A GameScreen on a level built in the test, driven tick by tick from the test thread, with
     * play begun (as after its first ticks) and records walking 8 px a tick.
     */
    static GameScreen board(Level level) throws Exception {
        home();
        GMIDlet.setSoundFlag(0x60, 2);
        GMIDlet.readImage(new DataInputStream(Game.class.getResourceAsStream("/t0")), 22);
        TileMapRenderer.tileset = GMIDlet.images[22];
        TileMapRenderer.tilesPerRow = 7;
        TileMapRenderer.frameTable = TileMapRenderer.frames[0];
        GameScreen.scripts = level.scripts;
        GameScreen.scriptData = new Object[level.scripts.length];
        GameScreen game = new GameScreen(canvas);
        Method load = GameScreen.class.getDeclaredMethod("loadLevelData", DataInputStream.class);
        load.setAccessible(true);
        load.invoke(game, new DataInputStream(new ByteArrayInputStream(level.bytes())));
        GameScreen.current = game;
        game.resetLevel();
        game.resume();
        game.started = true;
        GameScreen.loading = false;
        return game;
    }

    /** A key held over one tick of a board. */
    static void press(GameScreen game, int key) {
        game.pressKey(key);
        game.update();
        game.releaseKey(key);
    }

    /** Ticks a board until the condition holds. */
    static void until(GameScreen game, BooleanSupplier condition, int maxTicks) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == maxTicks) {
                throw new AssertionError("not reached in " + maxTicks + " ticks");
            }
            game.update();
        }
    }

    static short cell(int col, int row) {
        return GameScreen.tileFlags[row * GameScreen.mapWidth + col];
    }
}
