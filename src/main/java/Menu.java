/*
 * Shows a scrollable list of MenuItem rows stored in a Vector, keeps a selection plus a window of
 * visible rows (firstVisible and visibleCount), turns key codes into moves, choice cycling or
 * triggered items, and paints soft-key labels, scroll arrows and rows. refreshSelection must run
 * after items are added, because visibleCount stays -1 until computeVisibleCount sets it.
 * moveSelection, refreshSelection and updateSoftKeyLabels all keep selected, selectedIndex and the
 * two soft labels in step. The static canvas, animation, title and animThread are shared by every
 * Menu, and the thread started by paint only calls canvas.repaint.
 */
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class Menu implements Runnable {
   public GameCanvas parent;
   /**
    * Shared by all menus: handleKey and run repaint through it, handleKey switches screens with
    * it, and paint compares its current screen with the level lists.
    */
   public static GameCanvas canvas;
   public static Display display;
   /**
    * Updated on every paint and drawn next to the selected row unless flag bit 256 is set.
    */
   public static Sprite animation;
   /**
    * When true, up and down moves and the back item are ignored, and key 53 (KEY_NUM5) no longer
    * falls back to the owner, though it still triggers the selected row.
    */
   public boolean locked;
   /**
    * Triggered by confirm keys when the selected row triggered nothing; its label also fills the
    * left soft key when the selection gives none.
    */
   public MenuItem owner;
   /**
    * Triggered by scratch[12] and shown as the right soft label, both only while the selected row
    * is not fixed.
    */
   public MenuItem backItem;
   private String leftLabel;
   private String rightLabel;
   /**
    * Handed to each row's paint; 24 is Graphics.TOP | Graphics.RIGHT, which fits contentX being
    * set to width - 1.
    */
   public int anchor = 24;
   public final int baseline;
   public int contentX;
   public int contentY;
   public Vector items;
   public MenuItem selected;
   public int selectedIndex;
   /**
    * Index of the first drawn row; together with visibleCount it marks the scroll window that
    * hasScrollUp and hasScrollDown test.
    */
   private int firstVisible;
   private int visibleCount;
   public int width;
   public int height;
   /**
    * When positive it replaces height - contentY as the height the visible rows may fill.
    */
   public int maxHeight;
   public boolean animating;
   public int topIcon;
   public int bottomTextId;
   /**
    * Bit 2 puts rows in font 1, bit 256 hides the animation sprite, and bit 512 stops the
    * selection wrapping around.
    */
   public int flags;
   public boolean showLeftArrow;
   public boolean showRightArrow;
   public static String title;
   /**
    * Static, so one repaint thread serves all menus; run loops while this is non-null and paint
    * clears it once animating is false.
    */
   public static Thread animThread;
   public static Menu focused;
   public int maxWidth;
   public boolean cursorVisible;

   /**
    * Removes the header space from height up front, matching the translations paint applies.
    * Example: height 200, icon height 20 and label height 14 give 200 - 20 - 14 - 4 = 162.
    */
   public Menu(int width, int height, int topIcon, int bottomTextId) {
      this.baseline = 0;
      this.contentX = -20;
      this.contentY = 20;
      this.items = new Vector();
      this.selectedIndex = -1;
      this.visibleCount = -1;
      this.maxHeight = -1;
      this.topIcon = -1;
      this.bottomTextId = -1;
      this.width = width;
      this.height = height;
      if(topIcon >= 0) {
         this.topIcon = topIcon;
         this.height -= GMIDlet.getImageHeight(topIcon);
      }

      if(bottomTextId >= 0) {
         this.bottomTextId = bottomTextId;
         this.height -= GMIDlet.getLabelHeight(0);
      }

      if(bottomTextId >= 0 || topIcon >= 0) {
         this.height -= 4;
      }

      // Replaces the -20 set above, so rows are drawn right-aligned one pixel in from the right
      // edge.
      this.contentX = width - 1;
   }

   public final void addItem(MenuItem item) {
      this.items.addElement(item);
      item.screen = this;
   }

   /**
    * Kind 2 with a non-null value is text: it is expanded into kind 1 rows, each with gap 2, and
    * nothing is returned. Any other kind adds one row, links it to this menu and returns it.
    */
   public final MenuItem addElement(int kind, Object value, int font) {
      if (kind == 2 && value != null) {
         if (value instanceof String) {
            String text = (String) value;
            if (text.length() == 0) {
               MenuItem spacer = new MenuItem(1, null, " ");
               spacer.gap = 2;
               spacer.font = font;
               this.items.addElement(spacer);

            }
            else {
               // The text is split at each "\n", and each piece is wrapped to width - 10 in font
               // 1. For example, "ab\ncd" yields the pieces "ab" and "cd", and "ab\n\ncd" an empty
               // row between them.
               int end = 0;
               int next = text.indexOf("\n");
               if (next < 0)
                  next = text.length();

               // A trailing "\n" adds no empty row, since end then reaches text.length() and the
               // loop stops; "ab\n" gives just "ab".
               while (end < text.length()) {

                  String[] rows = wrapText(text.substring(end, next), this.width - 10, 1);
                  for(int index = 0; index < rows.length; ++index) {

                     MenuItem parsed = new MenuItem(1, null, rows[index]);
                     parsed.gap = 2;
                     parsed.font = font;
                     this.items.addElement(parsed);
                  }

                  end = next + 1;
                  next = text.indexOf("\n", end);
                  if (next < 0) {
                     next = text.length();
                  }
               }
            }
         } else {
            // Any non-String value is cast to String[], and each element goes through the String
            // branch, so each is split, wrapped and may become a spacer on its own.
            int length = ((String[]) value).length;

            for (int index = 0; index < length; ++index) {
               this.addElement(2, ((String[]) value)[index], font);
            }
         }

         return null;
      } else {
         MenuItem item = new MenuItem(kind, null, value);
         this.items.addElement(item);
         item.screen = this;
         return item;
      }
   }

   /**
    * Scrolls back to the top and selects the first selectable row inside the window. If none is
    * selectable, the last visible row is picked. With no rows at all, the index ends at -1 and
    * selected is not reassigned.
    */
   public final void refreshSelection() {
      this.firstVisible = 0;

      this.selectedIndex = -1;
      this.computeVisibleCount();

      int limit = Math.min(this.visibleCount, this.items.size());
      while(++this.selectedIndex < limit && !((MenuItem)this.items.elementAt(this.selectedIndex)).isSelectable()) {
         ;
      }

      // The loop leaves selectedIndex at limit when it found nothing; for example, with limit 3
      // and no selectable rows it becomes 2.
      if(this.selectedIndex == limit) {
         this.selectedIndex = limit - 1;
      }

      if(this.selectedIndex >= 0) {
         this.selected = (MenuItem)this.items.elementAt(this.selectedIndex);
      }

      this.updateSoftKeyLabels();
   }

   /**
    * Counts rows from firstVisible whose running total of height plus gap still fits, keeping back
    * one font 1 label height less a pixel. Example: 100 available and label height 15 give 86;
    * rows of 20 with gap 2 total 22, 44, 66, then 88, so 3 rows fit.
    */
   private void computeVisibleCount() {
      int itemCount = this.items.size();
      int availableHeight = this.height - this.contentY;
      if (this.maxHeight > 0) {
         availableHeight = this.maxHeight;
      }

      int maxContentHeight = availableHeight - (GMIDlet.getLabelHeight(1) - 1);
      int accumulatedHeight = 0;
      int lastVisibleIndex;
      // The row whose height pushes the sum over the limit is not counted.
      for(lastVisibleIndex = this.firstVisible; lastVisibleIndex < itemCount && (accumulatedHeight += ((MenuItem)this.items.elementAt(lastVisibleIndex)).getHeight() + ((MenuItem)this.items.elementAt(lastVisibleIndex)).gap) <= maxContentHeight; ++lastVisibleIndex) {
         ;
      }

      this.visibleCount = lastVisibleIndex - this.firstVisible;
   }

   /**
    * True moves up. The selection may step one row past either edge of the window, which then
    * scrolls by one row. At that bound it wraps to the other end of the list unless flag bit 512
    * is set.
    */
   private void moveSelection(boolean wrapUp) {
      MenuItem state = this.selected;
      int totalCount;
      int lastVisibleIndex;
      if(wrapUp) {
         totalCount = Math.max(0, this.firstVisible - 1);
         if(this.selectedIndex == totalCount && (this.flags & 512) == 0) {
            this.selectedIndex = this.items.size() - 1;
            this.selected = (MenuItem)this.items.elementAt(this.selectedIndex);
            // Uses the old visibleCount to place the window at the bottom before recounting.
            this.firstVisible = this.items.size() - this.visibleCount;
            this.computeVisibleCount();
            return;
         }

         // Starting on a selectable row whose upper neighbour is not selectable, the loop steps up
         // and straight back, so the index stays put; from a non-selectable row it keeps climbing.
         while(this.selectedIndex > totalCount) {
            --this.selectedIndex;
            if(((MenuItem)this.items.elementAt(this.selectedIndex)).isSelectable()) {
               break;
            }

            if(((MenuItem)this.items.elementAt(this.selectedIndex + 1)).isSelectable()) {
               this.selectedIndex++;
               break;
            }
         }

         if(this.selectedIndex < this.firstVisible) {
            --this.firstVisible;
            this.computeVisibleCount();
         }
      } else {
         totalCount = this.items.size();
         lastVisibleIndex = Math.min(totalCount - 1, this.firstVisible + this.visibleCount);
         if(this.selectedIndex == lastVisibleIndex && (this.flags & 512) == 0) {
            this.selectedIndex = 0;
            this.selected = (MenuItem)this.items.elementAt(this.selectedIndex);
            this.firstVisible = 0;
            this.computeVisibleCount();
            return;
         }

         // May stop on a non-selectable row when it reaches lastVisibleIndex.
         while(this.selectedIndex < lastVisibleIndex) {
            ++this.selectedIndex;
            if(((MenuItem)this.items.elementAt(this.selectedIndex)).isSelectable()) {
               break;
            }
         }

         if(this.selectedIndex >= this.firstVisible + this.visibleCount) {
            ++this.firstVisible;
            this.computeVisibleCount();
         }
      }

      this.selected = (MenuItem)this.items.elementAt(this.selectedIndex);
      this.updateSoftKeyLabels();
      // Sound 4 plays only when the move goes from one selectable row to a different selectable
      // row.
      if(state != null)
      {
         if (state.isSelectable() && this.selected != state && this.selected.isSelectable())
            GMIDlet.playSound(4);
      }
   }

   /**
    * Left label comes from the selected row's kind (0, 3 or 8), otherwise from owner. Right label
    * comes from backItem unless the selected row is fixed.
    */
   public final void updateSoftKeyLabels() {
      this.leftLabel = null;
      this.rightLabel = null;
      if(this.selected != null) {
         if(this.selected.kind == 0) {
            // && binds tighter than ||, so texts[16] is used for any item with an id. It is also
            // used when the value is neither a String nor a MenuItem and there are no indices.
            if(!(this.selected.value instanceof String) && !(this.selected.value instanceof MenuItem) && this.selected.indices == null || this.selected.textId != -1) {
               this.leftLabel = GameCanvas.texts[16];
            } else {
               this.leftLabel = GameCanvas.texts[15];
            }
         } else if(this.selected.kind == 8 || this.selected.kind == 3) {
            this.leftLabel = GameCanvas.texts[15];
         }
      }

      if(this.leftLabel == null) {
         this.leftLabel = labelFor(this.owner);
      }

      if(this.rightLabel == null && (this.selected == null || !this.selected.fixed)) {
         this.rightLabel = labelFor(this.backItem);
      }

   }

   /**
    * For kind 0, a String value is used as the label directly. Otherwise, and for kind 3, the
    * label is texts[indices[0]]. Any other kind gives no label.
    */
   private static String labelFor(MenuItem item) {
      if(item != null) {
         if(item.kind == 0) {
            // A kind 0 item with a non-String value reads indices[0], so it needs a non-empty
            // indices array.
            return item.value instanceof String?(String)item.value:GameCanvas.texts[item.indices[0]];
         }

         if(item.kind == 3) {
            return GameCanvas.texts[item.indices[0]];
         }
      }

      return null;
   }

   /**
    * Moves the selection, or picks one item to trigger: the selected row, then owner, then
    * backItem. Kind 3 items open their Menu value, and other items are passed to the parent with
    * sound 5.
    */
   public final void handleKey(int key) {
      MenuItem triggered = null;

      // 56 and 50 are Canvas.KEY_NUM8 and KEY_NUM2, so the number keys work like scratch[8] and
      // scratch[7].
      if ((key == GMIDlet.scratch[8] || key == 56) && !this.locked) {
         this.moveSelection(false);
         canvas.repaint();
      } else if ((key == GMIDlet.scratch[7] || key == 50) && !this.locked) {
         this.moveSelection(true);
         canvas.repaint();
      } else {
         if (this.selected != null) {

            // in the level menu this key jumps to the first entry
            if (key == GMIDlet.scratch[0] && this.parent != null && this.parent.pauseMenu != null && this == this.parent.pauseMenu) {
               this.selected = (MenuItem) this.items.elementAt(0);
            }

            if (this.selected.kind == 0 || this.selected.kind == 3 || this.selected.kind == 8) {

               // Cycling keys scratch[9] and scratch[10] leave triggered set when there are
               // choices, so cycling also reports the item to the parent.
               if (key == GMIDlet.scratch[9] || key == GMIDlet.scratch[10] || key == GMIDlet.scratch[4] || key == GMIDlet.scratch[11] || (key == GMIDlet.scratch[3] || key == 53) || (key == GMIDlet.scratch[0] && this.parent != null && this == this.parent.pauseMenu)) {
                  triggered = this.selected;
                  // Choices come from an Object[] value when the item is kind 0, otherwise from
                  // indices.
                  if (!(this.selected.value instanceof Object[]) || this.selected.kind != 0) {
                     // Kind 0 rows with more than one index step through them with wrap-around;
                     // scratch[9] goes back, so from 0 with three indices it lands on 2.
                     if (this.selected.indices != null && this.selected.indices.length > 1 && this.selected.kind == 0) {
                        if (key == GMIDlet.scratch[9]) {
                           if (--this.selected.index < 0) {
                              this.selected.index = this.selected.indices.length - 1;
                           }
                        } else if (++this.selected.index >= this.selected.indices.length) {
                           this.selected.index = 0;
                        }
                     } else if (key == GMIDlet.scratch[9] || key == GMIDlet.scratch[10]) {
                        triggered = null;
                     }
                  } else if (key == GMIDlet.scratch[9]) {
                     if (--this.selected.index < 0) {
                        this.selected.index = ((Object[]) this.selected.value).length - 1;
                     }
                  } else if (++this.selected.index == ((Object[]) this.selected.value).length) {
                     this.selected.index = 0;
                  }
               }

               canvas.repaint();
            }
         }
      }

      if (triggered == null && (key == GMIDlet.scratch[11] || key == GMIDlet.scratch[3] || key == GMIDlet.scratch[4] || !this.locked && key == 53) && this.owner != null) {
         triggered = this.owner;
      }

      if (triggered == null && key == GMIDlet.scratch[12] && this.backItem != null && !this.locked && (this.selected == null || !this.selected.fixed)) {
         triggered = this.backItem;
      }

      // A kind 3 item opens the Menu in its value after telling the parent; clearing triggered
      // skips the sound below.
      if (triggered != null && triggered.kind == 3) {
         if (this.parent != null) {
            this.parent.onItemSelected(triggered, this);
         }

         Menu.canvas.setScreen((Menu) triggered.value);
         triggered = null;
      }

      if (triggered != null) {
         if (this.parent != null) {
            this.parent.onItemSelected(triggered, this);
         }

         GMIDlet.playSound(5);
      }
   }

   public final void paint(Graphics graphics) {
      // Starts the repaint thread at most once; clearing animThread makes run exit on its next
      // pass.
      if(this.animating) {
         if(animThread == null) {
            animThread = new Thread(this);
            animThread.start();
         }
      } else {
         animThread = null;
      }

      if(animation != null) {
         animation.update();
      }

      if(this.topIcon >= 0) {
         GMIDlet.drawImageIndex(this.topIcon, this.width >> 1, 4, 17);
         graphics.translate(0, GMIDlet.getImageHeight(this.topIcon));
      }

      if(this.bottomTextId >= 0) {
         // 16711680 is 0xFF0000, pure red.
         graphics.setColor(16711680);
         GMIDlet.drawText(0, GameCanvas.texts[this.bottomTextId], this.width >> 1, 4, 17);
         graphics.translate(0, GMIDlet.getLabelHeight(0));
      }

      if(this.topIcon >= 0 || this.bottomTextId >= 0) {
         graphics.translate(0, 4);
      }

      if(title != null) {
         // Centred, two font 1 label heights above the bottom edge.
         GMIDlet.drawText(1, title, this.width >> 1, this.height - 1 - (GMIDlet.getLabelHeight(1) << 1), 17);
      }

      // generate menu soft labels
      if(this.leftLabel != null || this.rightLabel != null) {
         int leftX = -graphics.getTranslateX() + 1;
         int leftY = 36; // Graphics.LEFT | Graphics.BOTTOM
         int rightX = graphics.getTranslateX() + this.width - 1;
         int rightY = 40; // Graphics.RIGHT | Graphics.BOTTOM
         // When scratch[11] equals scratch[1], the two labels trade positions and anchors.
         if (GMIDlet.scratch[11] == GMIDlet.scratch[1]) {
            int swapX = leftX;
            leftX = rightX;
            rightX = swapX;
            int swapAnchor = leftY;
            leftY = rightY;
            rightY = swapAnchor;
         }

         if (this.leftLabel != null) {
            GMIDlet.drawText(1, this.leftLabel, leftX, this.height - 1 - 6, leftY);
         }

         if (this.rightLabel != null) {
            GMIDlet.drawText(1, this.rightLabel, rightX, this.height - 1 - 6, rightY);
         }
      }

      // generate menu scroll arrows
      int centerX = this.width >> 1;
      boolean scrollDownVisible = this.hasScrollDown();
      boolean scrollUpVisible = this.hasScrollUp();
      if (scrollDownVisible || scrollUpVisible || this.showLeftArrow || this.showRightArrow) {
         int arrowWidth = GMIDlet.getImageWidth(3);
         int arrowY = this.height - (GMIDlet.getImageHeight(3) >> 1) - 2;
         if (scrollDownVisible) {
            // The down arrow sits left of centre when both arrows show and is centred when alone;
            // the up arrow then takes the right half.
            GMIDlet.drawFrame(3, centerX + (scrollUpVisible ? -arrowWidth : -(arrowWidth >> 1)), arrowY, 1, 2, 0, 1);
         }

         if (scrollUpVisible) {
            GMIDlet.drawFrame(3, centerX + (scrollDownVisible ? 0 : -(arrowWidth >> 1)), arrowY, 1, 2, 0, 0);
         }

         int sideArrowY = arrowY - (arrowWidth >> 1);
         if (this.showLeftArrow) {
            GMIDlet.drawFrame(3, centerX - (arrowWidth << 1), sideArrowY, 2, 1, 0, 0);
         }

         if (this.showRightArrow) {
            GMIDlet.drawFrame(3, centerX + arrowWidth + (arrowWidth >> 1), sideArrowY, 2, 1, 1, 0);
         }
      }

      // Offsets add to the header translations made above, so rows start below the icon and text.
      graphics.translate(this.contentX, this.contentY);
      // Counting down to zero caps the rows drawn at visibleCount; when it is -1 or 0 the check
      // never hits zero, so every row from firstVisible is drawn.
      int drawCount = this.visibleCount;

      for(int i = this.firstVisible; i < this.items.size(); ++i) {
         MenuItem menuItem = (MenuItem)this.items.elementAt(i);
         boolean isSelected =
                 this.selected != null
                 && menuItem == this.selected
                 && (this.selected.kind == 0
                 || this.selected.kind == 8
                 || this.selected.kind == 9
                 || this.selected.kind == 3);

         if (Menu.animation != null
                 && isSelected
                 && (this.flags & 256) == 0) {
            // Drops the current translation so the sprite is drawn in screen coordinates, then
            // restores the translation afterwards.
            int translatedX = graphics.getTranslateX();
            int translatedY = graphics.getTranslateY();
            graphics.translate(-translatedX, -translatedY);
            int animationOffsetY = this.selected.gap + (this.selected.getHeight() >> 2);
            if (this.selected.textId != -1) {
               // Shift binds looser than minus, so this adds (labelHeight - 1) >> 1; a label
               // height of 15 adds 7.
               animationOffsetY += GMIDlet.getLabelHeight(1) - 1 >> 1;
            }

            Menu.animation.paint((this.width >> 1) - 6, translatedY + animationOffsetY + 2);
            graphics.translate(translatedX - graphics.getTranslateX(), translatedY - graphics.getTranslateY());
         }

         // The font follows flag bit 2 alone: 1 when set, 0 otherwise, whether or not the row is
         // selected.
         if (menuItem.kind == 0 || menuItem.kind == 8 || menuItem.kind == 3 || menuItem.kind == 9) {
            if (i == this.selectedIndex) {
               if ((this.flags & 2) != 0) {
                  menuItem.font = 1;
               } else {
                  menuItem.font = 0;
               }
            } else if ((this.flags & 2) != 0) {
               menuItem.font = 1;
            } else {
               menuItem.font = 0;
            }
         }

         // The clip is reset to the whole canvas in screen coordinates before each row paints.
         graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(), canvas.getWidth(), canvas.getHeight());
         menuItem.paint(graphics, anchor);

         // level lists mark each entry with an icon for its state
         if (canvas.currentScreen == canvas.levelListSecond || canvas.currentScreen == canvas.levelListFirst) {

             // Rows in levelListFirst are offset by splitIndex when reading levelStates.
             int index = i;
             if (canvas.currentScreen == canvas.levelListFirst)
                 index += GameCanvas.splitIndex - 0;

             // State 2 draws the upper 16x12 cell of image 18 and state 0 the lower one, left of
             // the text column by maxTextWidth + 18; other states draw no icon.
             if (GameCanvas.levelStates[index] == 2) {
                 GMIDlet.graphics.drawRegion(GMIDlet.images[18], 0, 0, 16, 12, 0, -16 - GameCanvas.maxTextWidth - 2, menuItem.getHeight() - 12 >> 1, Graphics.TOP | Graphics.LEFT);
             }
             if (GameCanvas.levelStates[index] == 0) {
                 GMIDlet.graphics.drawRegion(GMIDlet.images[18], 0, 12, 16, 12, 0, -16 - GameCanvas.maxTextWidth - 2, menuItem.getHeight() - 12 >> 1, Graphics.TOP | Graphics.LEFT);
             }
         }
         graphics.translate(0, menuItem.gap + menuItem.getHeight());
         --drawCount;
         if (drawCount == 0) {
            break;
         }
      }

   }

   /**
    * Returns the text unchanged in one element when it fits. Otherwise it wraps greedily at
    * spaces, with end jumping from space to space and cut holding the last break that fit.
    * Example: if "hello world" is too wide but "world foo" fits, "hello world foo" gives "hello"
    * and "world foo".
    */
   public static String[] wrapText(String source, int maxWidth, int fontCode) {
      String[] result;
      if(GMIDlet.textWidth(fontCode, source, 0) > maxWidth) {
         Vector lines = new Vector();
         int start = 0;
         int end = 1;
         int cut = 1;

         while(start < end) {
            // Uses >=, so a line must be strictly narrower than maxWidth.
            if(GMIDlet.textWidth(fontCode, source.substring(start, end), 0) >= maxWidth) {
               for(; GMIDlet.textWidth(fontCode, source.substring(start, cut), 0) >= maxWidth; --cut) {
                  ;
               }

               // With no space after cut, as in unspaced text, the line breaks after the last
               // space past start + 1, or at cut itself, and the next line starts right there.
               if(source.indexOf(32, cut + 1) == -1) {
                  int spaceIndex = cut;
                  while(spaceIndex > start) {
                     --spaceIndex;
                     if(source.charAt(spaceIndex) == 32) {
                        break;
                     }
                  }

                  if(spaceIndex > start + 1) {
                     cut = spaceIndex + 1;
                  }

                  // A punctuation char at the break stays at the end of this line instead of
                  // starting the next.
                  if(isFullWidthPunct(source, cut)) {
                     ++cut;
                  }

                  lines.addElement(source.substring(start, cut));
                  start = cut;
               } else {
                  // The space at cut is dropped, and the next line begins after it.
                  lines.addElement(source.substring(start, cut));
                  start = cut + 1;
               }
            } else if(end == source.length()) {
               lines.addElement(source.substring(start, end));
               break;
            }

            cut = end;
            // No further space sets end and cut to the text length, so the last check covers the
            // rest of the text.
            end = source.indexOf(32, end + 1);
            if(end == -1) {
               cut = end = source.length();
            }
         }

         result = new String[lines.size()];
         lines.copyInto(result);
      } else {
         result = new String[]{source};
      }

      return result;
   }

   /**
    * Tells whether the char at index is one of five listed characters.
    */
   private static boolean isFullWidthPunct(String value, int index) {
      char c[] = {0xff0c, 0x3001, 0x3002, 0xff01, 0xff1a};
      for(int i = 0; i < c.length; i++)
      {
         if(value.charAt(index) == c[i])
            return true;
      }
      return false;
   }

   public final boolean hasScrollUp() {
      return this.firstVisible > 0;
   }

   public final boolean hasScrollDown() {
      // True while rows remain below the window.
      return this.firstVisible + this.visibleCount < this.items.size();
   }

   /**
    * Repaints every 100 ms; the check after sleeping lets a cleared animThread stop the loop
    * before one more repaint.
    */
   public final void run() {
      while(animThread != null) {
         try {
            Thread.sleep(100);
         } catch (InterruptedException ignored) {
            ;
         }

         if(animThread == null) {
            break;
         }

         canvas.repaint();
      }

   }
}
