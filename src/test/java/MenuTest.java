/*
 * Checks menu behaviour directly on Menu and MenuItem objects built in each test, after Game.home
 * has brought the canvas to its main menu. The menu helper adds items and then calls
 * refreshSelection, which has to come after every addItem for the selection to start on a
 * selectable row. Keys are given to handleKey as the folded codes defined below. Where a key opens
 * another screen, menu.parent must be the canvas, so that the result can be read from
 * canvas.currentScreen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Menu rules: selection, choices, owner and back items, and text wrapping. */
public class MenuTest {
    // Key codes after GameCanvas folds them: the key table in /l0.
    static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, FIRE = 5, BACK = 7;

    /**
     * A fresh canvas comes from Game.home before each test.
     */
    GameCanvas canvas;

    @Before
    public void mainMenu() throws Exception {
        canvas = Game.home();
    }

    static Menu menu(MenuItem... items) {
        // These are the same size arguments in every test; the width of 166 bounds text wrapping.
        Menu menu = new Menu(166, 220, -1, -1);
        for (MenuItem item : items) {
            menu.addItem(item);
        }
        menu.refreshSelection();
        return menu;
    }

    @Test
    public void selectionMovesOverTextRowsDownwardsAndWrapsUnlessFlagged() {
        // Rows 0, 2 and 3 are items, and row 1 is a text row added through addElement.
        Menu menu = new Menu(166, 220, -1, -1);
        menu.addItem(new MenuItem(0, 4));
        menu.addElement(2, "a text row", 1);
        menu.addItem(new MenuItem(0, 3));
        menu.addItem(new MenuItem(0, 7));
        menu.refreshSelection();
        // DOWN from row 0 passes over the text row and lands on row 2.
        menu.handleKey(DOWN);
        assertEquals("the text row is passed over", 2, menu.selectedIndex);
        menu.handleKey(UP);
        assertEquals("a step up onto the text row is undone", 2, menu.selectedIndex);
        menu.handleKey(DOWN);
        // Two DOWNs go from 2 to 3 and then wrap to 0; UP from 0 wraps to 3.
        menu.handleKey(DOWN);
        assertEquals(0, menu.selectedIndex);
        menu.handleKey(UP);
        assertEquals(3, menu.selectedIndex);
        // Flag 512 stops the wrap, so DOWN on the last row stays there.
        menu.flags = 512;
        menu.handleKey(DOWN);
        assertEquals(3, menu.selectedIndex);
    }

    @Test
    public void choicesCycleBothWaysAndSingleItemsIgnoreLeftAndRight() {
        // Three choices: RIGHT goes from 0 to 1, and two LEFTs go from 1 to 0 and then wrap to 2.
        MenuItem arrows = new MenuItem(0, -1, new String[] {"<<", "<<<<", "<<<<<<"});
        Menu menu = menu(arrows);
        menu.handleKey(RIGHT);
        assertEquals(1, arrows.getSelectedIndex());
        menu.handleKey(LEFT);
        menu.handleKey(LEFT);
        assertEquals(2, arrows.getSelectedIndex());
        // FIRE also steps forward, wrapping from 2 to 0.
        menu.handleKey(FIRE);
        assertEquals(0, arrows.getSelectedIndex());

        // A choice list given as text ids cycles the same way: LEFT from 0 wraps to 1, and RIGHT
        // wraps back to 0.
        MenuItem sound = new MenuItem(0, new int[] {22, 21}, null);
        menu = menu(sound);
        menu.handleKey(LEFT);
        assertEquals(1, sound.getSelectedIndex());
        menu.handleKey(RIGHT);
        assertEquals(0, sound.getSelectedIndex());

        // levelsItem is a single item, so RIGHT leaves the screen as it was and only FIRE opens
        // the level select.
        menu = menu(canvas.levelsItem);
        menu.parent = canvas;
        menu.handleKey(RIGHT);
        assertSame(canvas.mainMenu, canvas.currentScreen);
        menu.handleKey(FIRE);
        assertSame(canvas.levelSelectMenu, canvas.currentScreen);
    }

    @Test
    public void keysFireTheOwnerAndTheBackItemUnlessLockedOrFixed() {
        Menu target = menu();
        Menu back = menu();
        Menu menu = new Menu(166, 220, -1, -1);
        menu.addElement(2, "Quit?", 1);
        // A type 3 item carries the menu it opens: FIRE goes to owner's target and BACK to
        // backItem's menu.
        menu.owner = new MenuItem(3, 23, target);
        menu.backItem = new MenuItem(3, 24, back);
        menu.parent = canvas;
        menu.refreshSelection();
        // A locked menu ignores BACK, and so does a menu whose selected row is fixed.
        menu.locked = true;
        menu.handleKey(BACK);
        assertSame(canvas.mainMenu, canvas.currentScreen);
        menu.locked = false;
        menu.selected.fixed = true;
        menu.handleKey(BACK);
        assertSame(canvas.mainMenu, canvas.currentScreen);
        menu.selected.fixed = false;
        menu.handleKey(BACK);
        assertSame(back, canvas.currentScreen);
        menu.handleKey(FIRE);
        assertSame(target, canvas.currentScreen);
    }

    @Test
    public void textBreaksAtEveryNewlineAndWrapsAtSpacesAndCutsLongWords() {
        Menu menu = new Menu(166, 220, -1, -1);
        // Every newline splits the text, so "\nab\n\ncd" gives four rows: "", "ab", "", "cd".
        menu.addElement(2, "\nab\n\ncd", 1);
        assertEquals("an empty piece is a row and the text goes on", 4, menu.items.size());
        assertEquals("cd", ((MenuItem) menu.items.elementAt(3)).value);

        assertArrayEquals(new String[] {"fits"}, Menu.wrapText("fits", 100, 1));
        String text = "alpha beta gamma delta epsilon zeta eta theta";
        // At a width of 60, each line trimmed must measure under 60 px, and the lines rejoined
        // with single spaces must give back the text.
        String[] lines = Menu.wrapText(text, 60, 1);
        assertTrue(lines.length > 1);
        StringBuilder joined = new StringBuilder();
        for (String line : lines) {
            assertTrue(line, GMIDlet.textWidth(1, line.trim(), 0) < 60);
            joined.append(line.trim()).append(' ');
        }
        assertEquals(text, joined.toString().trim());
        String word = "abcdefghijklmnopqrstuvwxyz";
        // A word wider than 40 px is cut into pieces with no spaces added, so joining them gives
        // back the word.
        lines = Menu.wrapText(word, 40, 1);
        assertTrue(lines.length > 1);
        assertEquals(word, String.join("", lines));
    }

    @Test
    public void itemsPaintTheirTitlesAndIdsAndMeasureTheirCaptions() throws Exception {
        Graphics g = Image.createImage(176, 220).getGraphics();
        // The title item is itself a MenuItem. Painting it moves the Graphics down, and the check
        // at the end wants that offset undone.
        MenuItem titled = new MenuItem(0, -1, new MenuItem(0, 4));
        titled.textId = 3;
        // The painting runs inside Game.serially, after GMIDlet.graphics is set to g.
        Game.serially(() -> {
            GMIDlet.graphics = g;
            titled.paint(g, Graphics.TOP | Graphics.LEFT);
            new MenuItem(8, new int[] {3, 4}, null).paint(g, Graphics.TOP | Graphics.LEFT);
        });
        assertEquals("the title's offset is taken back", 0, g.getTranslateY());
        // A caption item built from a string and a two-byte array is as tall as image 0.
        MenuItem captioned = new MenuItem(4, -1, new Object[] {"caption", new byte[] {0, 0}});
        assertEquals(GMIDlet.getImageHeight(0), captioned.getHeight());
    }
}
