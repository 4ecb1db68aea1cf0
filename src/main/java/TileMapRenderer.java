/*
 * Draws a repeating map of 16-pixel tiles into an off-screen ring buffer, copies it to the screen,
 * and answers tile queries for collision, edge strips and triggers. load reads the map and its
 * per-value tables, setBounds fixes the scroll limits, and initBuffer must have created the shared
 * buffer before moveView or any drawing runs. moveView repaints the cells a camera move needs,
 * shifting wrapX and wrapY so buffered pixels never move, and drawBuffer undoes that shift with up
 * to four clipped copies. setTile edits record undo triples and repaint nearby cells; undoAll
 * replays them in reverse.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapRenderer {
    /**
     * Indexed by frame key; a stored value minus one is an 8-pixel edge strip number, and a result
     * below zero means no strip.
     */
    public static byte[] frameTable;
    public int offsetX;
    public int offsetY;
    /**
     * Row-major map, one byte per tile read as unsigned; 0 is an empty cell, 1 and 2 give frame
     * keys 0 and 1, and larger values go through frameIndexes.
     */
    private byte[] tiles;
    public int mapWidth;
    public int mapHeight;
    /**
     * Attribute byte per tile value; load forces values 0 to 2 to zero.
     */
    private byte[] tileAttrs;
    /**
     * Two collision bits for each quarter of a tile, per tile value; zero makes getCollisionBits
     * fall back to tileAttrs.
     */
    private byte[] sideMasks;
    /**
     * Slot number plus one that getTileAttribute reports for a tile value; zero means no trigger.
     */
    private byte[] triggerIds;
    /**
     * Flat triples of x, y and a state byte that findTrigger sets to 127.
     */
    private byte[] triggers;
    /**
     * Wrapped tile coordinates of the latest in-bounds getTileAttribute call.
     */
    public int lastTileX;
    public int lastTileY;
    /**
     * Pixel shift added to every x coordinate before it becomes a tile column.
     */
    public int scrollOffset;
    /**
     * Limits on the top-left visible tile set by setBounds; the max values leave room for a full
     * window.
     */
    public int minTileX;
    public int minTileY;
    public int maxTileX;
    public int maxTileY;
    /**
     * Indexed by tile value minus 3; holds that value's frame key minus 2.
     */
    private int[] frameIndexes;
    public static Image tileset;
    private static Image buffer;
    private static Graphics bufferGraphics;
    /**
     * Tiles across one tileset row, used to split a frame key into source x and y.
     */
    public static int tilesPerRow;
    /**
     * Frame key getFrame uses for empty cells.
     */
    private int defaultFrame;
    /**
     * Screen area in pixels; load shrinks it to the map's pixel size when larger.
     */
    private int viewWidth;
    private int viewHeight;
    public int viewTileX;
    public int viewTileY;
    /**
     * Buffer height in pixels, used by drawEdge to wrap strips that fall off its top or bottom.
     */
    private static int bufferHeight;
    /**
     * Buffer tile column and row that hold viewTileX and viewTileY; scrolling moves these instead
     * of the pixels.
     */
    private int wrapX;
    private int wrapY;
    /**
     * Size of the buffered window in tiles.
     */
    public int visibleTilesX;
    public int visibleTilesY;
    /**
     * When false, drawCell skips the base tile and the strip it repaints on its own lower half,
     * keeping only flag overlays and its upper strip.
     */
    private boolean drawUpper;
    public static byte[][] frames;
    private final int SCROLL_ACCELERATION = -1;

    /**
     * Maps value into 0 to maxLimit - 1 for a positive maxLimit, so -3 with 10 gives 7 and 23 with
     * 10 gives 3; both the map and the ring buffer repeat this way.
     */
    public static int wrap(int value, int maxLimit) {
        while (value < 0) {
            value += maxLimit;
        }

        if (value >= maxLimit) {
            value %= maxLimit;
        }

        return value;
    }


    /**
     * Starts with room for ten undo triples; the screen size stored here may be clamped later by
     * load.
     */
    public TileMapRenderer(int screenWidth, int screenHeight) {
        this.drawUpper = true;
        this.undoStack = new short[0x1e];
        this.undoCount = 0;
        this.viewWidth = screenWidth;
        this.viewHeight = screenHeight;
    }

    /**
     * Sizes the shared buffer from a view size: tiles = ((size + 9) >> 4) + 1, rounded up to even,
     * so 176 by 208 pixels gives 12 by 14 tiles, or 192 by 224 pixels. setBounds uses the same
     * formula, so a buffer built from the same view size holds the whole window. It also points
     * itemImage and effectImage at GMIDlet.images[8].
     */
    static public void initBuffer(int bufferWidth, int bufferHeight) {
        bufferWidth = (((bufferWidth + 8) + 1) >> 4) + 1;
        int bufferHeightTiles = (((bufferHeight + 8) + 1) >> 4) + 1;

        // the buffer is kept at an even number of tiles in each direction
        if ((bufferWidth & 1) != 0) {
            bufferWidth++;
        }

        if ((bufferHeightTiles & 1) != 0) {
            bufferHeightTiles++;
        }

        TileMapRenderer.bufferHeight = 0x10 * bufferHeightTiles;
        // Both references are dropped before the new image is created, so the old image can be
        // reclaimed first.
        buffer = null;
        bufferGraphics = null;
        buffer = Image.createImage(bufferWidth * 0x10, bufferHeightTiles * 0x10);
        bufferGraphics = buffer.getGraphics();
        itemImage = GMIDlet.images[8];
        effectImage = GMIDlet.images[8];
    }

    /**
     * Clamps the camera's top-left tile to minTile..maxTile and returns whether it changed,
     * repainting what the new window needs. A step of at most one tile per axis scrolls the ring
     * and redraws only the exposed row and column; a larger jump, such as the first call after
     * setBounds, resets the ring and repaints every visible cell.
     */
    public boolean moveView(int cameraX, int cameraY) {
        int prevTileX;
        int prevTileY;
        int moveX;
        int moveY;
        int rightBound;
        int bottomBound;

        // Camera x is in pixels; >> 4 floors to a tile even for negative values.
        cameraX += scrollOffset;
        prevTileX = this.viewTileX;
        prevTileY = this.viewTileY;
        this.viewTileX = cameraX >> 4;
        this.viewTileY = cameraY >> 4;

        if (this.viewTileX < minTileX) {
            this.viewTileX = minTileX;
        }

        if (this.viewTileY < minTileY) {
            this.viewTileY = minTileY;
        }

        if (this.viewTileX > maxTileX)
            this.viewTileX = maxTileX;

        if (this.viewTileY > maxTileY)
            this.viewTileY = maxTileY;

        moveX = this.viewTileX - prevTileX;
        moveY = this.viewTileY - prevTileY;

        if (moveX != 0 || moveY != 0) {
            rightBound = this.viewTileX + visibleTilesX;
            bottomBound = this.viewTileY + visibleTilesY;

            if (Math.abs(moveX) < 2 && Math.abs(moveY) < 2) {
                // small move: shift the ring buffer and redraw only the new row/column
                wrapX = wrap(wrapX + moveX, visibleTilesX);
                wrapY = wrap(wrapY + moveY, visibleTilesY);

                int i;

                // Moving down exposes the bottom row, bottomBound - 1, and moving up the top row;
                // a diagonal step redraws both a row and a column.
                if (moveY > 0) {
                    for (i = this.viewTileX; i < rightBound; i++) {
                        this.drawCell(i, bottomBound - 1);
                    }
                }

                if (moveY < 0) {
                    for (i = this.viewTileX; i < rightBound; i++) {
                        this.drawCell(i, this.viewTileY);
                    }
                }

                if (moveX > 0) {
                    for (i = this.viewTileY; i < bottomBound; i++) {
                        this.drawCell(rightBound - 1, i);
                    }
                }

                if (moveX < 0) {
                    for (i = this.viewTileY; i < bottomBound; i++) {
                        this.drawCell(this.viewTileX, i);
                    }
                }
            } else {
                // A full repaint starts the ring at zero so buffer and window line up.
                wrapX = 0;
                wrapY = 0;

                for (int i = this.viewTileX; i < rightBound; ++i) {
                    for (int j = this.viewTileY; j < bottomBound; ++j) {
                        this.drawCell(i, j);
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Copies the ring to the screen so the camera pixel lands at screen 0, 0. drawX and drawY are
     * the camera's offset into the top-left tile; the span from the ring's start slot to the
     * buffer's right or bottom edge fills the top-left piece, and buffer column or row 0 continues
     * after it. Example: 12 tiles wide, wrapX 10, drawX 5 and width 176 give a 27-pixel left piece
     * from buffer x 165 and a 149-pixel right piece from buffer x 0.
     */
    public void drawBuffer(int cameraX, int cameraY) {
        int drawX = cameraX + scrollOffset - (viewTileX << 4);
        int drawY = cameraY - (viewTileY << 4);
        int topLeftWidth = Math.min(viewWidth, ((visibleTilesX - wrapX) << 4) - drawX);
        int topLeftHeight = Math.min(viewHeight, ((visibleTilesY - wrapY) << 4) - drawY);
        int topRightWidth = viewWidth - topLeftWidth;
        int bottomLeftHeight = viewHeight - topLeftHeight;

        // A piece is skipped when it has no area, as when wrapX is 0 and the first piece already
        // spans the view.
        if ((topLeftWidth > 0) && (topLeftHeight > 0)) {
            GMIDlet.graphics.setClip(0, 0, topLeftWidth, topLeftHeight);
            GMIDlet.graphics.drawImage(buffer, -(drawX + (wrapX << 4)), -(drawY + (wrapY << 4)), Graphics.TOP | Graphics.LEFT);
        }

        if ((topRightWidth > 0) && (topLeftHeight > 0)) {
            GMIDlet.graphics.setClip(topLeftWidth, 0, topRightWidth, topLeftHeight);
            GMIDlet.graphics.drawImage(buffer, topLeftWidth, -(drawY + (wrapY << 4)), Graphics.TOP | Graphics.LEFT);
        }

        if ((topLeftWidth > 0) && (bottomLeftHeight > 0)) {
            GMIDlet.graphics.setClip(0, topLeftHeight, topLeftWidth, bottomLeftHeight);
            GMIDlet.graphics.drawImage(buffer, -(drawX + (wrapX << 4)), topLeftHeight, Graphics.TOP | Graphics.LEFT);
        }

        if ((topRightWidth > 0) && (bottomLeftHeight > 0)) {
            GMIDlet.graphics.setClip(topLeftWidth, topLeftHeight, topRightWidth, bottomLeftHeight);
            GMIDlet.graphics.drawImage(buffer, topLeftWidth, topLeftHeight, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Takes pixel coordinates, uses the column holding x and the row at y rounded up (y 20 and y
     * 32 both give row 2), and returns that tile's frameTable entry minus one, its edge strip
     * number, or -1 outside the bounds.
     */
    public int getFrame(int tileX, int tileY) {
        int dir = -1;
        int anchorX = tileX >> 4;
        int anchorY = tileY >> 4;
        int realFrame;

        if (tileY % 0x10 != 0) {
            anchorY++;
        }

        realFrame = Sprite.toUnsigned(this.tiles[wrap(anchorX, this.mapWidth) + wrap(anchorY, this.mapHeight) * this.mapWidth]);

        if (this.isInBounds(anchorX, anchorY)) {
            int drawX = wrap(anchorX - this.viewTileX + this.wrapX, this.visibleTilesX) << 4;
            int drawY = wrap(anchorY - this.viewTileY + this.wrapY, this.visibleTilesY) << 4;
            // Frame key: tile 1 gives 0, tile 2 gives 1, tile n above 2 gives frameIndexes[n - 3]
            // + 2, and an empty cell uses defaultFrame.
            int frameKey = realFrame - 1;

            if (realFrame == 0) {
                frameKey = this.defaultFrame;
            } else if (realFrame > 2) {
                frameKey = this.frameIndexes[realFrame - 3] + 2;
            }

            dir = TileMapRenderer.frameTable[frameKey] - 1;
        }

        return dir;
    }


    /**
     * Paints map cell cellX, cellY into its ring slot, (cell - viewTile + wrap) mod visibleTiles
     * times 16; with viewTileX 40, wrapX 3 and 12 columns, cell 50 lands at x 16. The tile lookup
     * wraps, so the map repeats, and an empty tile returns at once, leaving the slot's old pixels.
     */
    private void drawCell(int cellX, int cellY) {
        int drawX;
        int drawY;
        int frameKey;
        int realFrame;
        int srcX;
        int srcY;
        short matrixFrame;
        realFrame = Sprite.toUnsigned(this.tiles[wrap(cellX, this.mapWidth) + wrap(cellY, this.mapHeight) * this.mapWidth]);
        drawX = wrap((cellX - this.viewTileX) + this.wrapX, this.visibleTilesX) << 4;
        drawY = wrap((cellY - this.viewTileY) + this.wrapY, this.visibleTilesY) << 4;
        frameKey = realFrame - 1;

        if ((realFrame) == 0) {
            return;  // void area
        }

        if (realFrame > (2)) {
            frameKey = (this.frameIndexes[realFrame - (3)] + 2);
        }

        // Frame key to tileset position, row-major: with 8 tiles per row, key 19 reads from 48,
        // 32.
        srcX = (frameKey % TileMapRenderer.tilesPerRow) << 4;
        srcY = (frameKey / TileMapRenderer.tilesPerRow) << 4;
        // Resets the clip, which covers the whole buffer when it is no larger than 1000 pixels.
        bufferGraphics.setClip(0, 0, 1000, 1000);

        // The tile covers the strip the cell below paints on this cell's lower half, so that strip
        // is redrawn after it; rows from maxTileY down skip it.
        if (this.drawUpper) {
            bufferGraphics.drawRegion(TileMapRenderer.tileset, srcX, srcY, 16, 16, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);

            if (cellY < (this.maxTileY)) {
                this.drawEdge(cellX, cellY + (1), drawX, drawY + (8));
            }
        }

        // tileFlags is indexed with unwrapped coordinates, so cellX/cellY must lie within the
        // level grid. Bit 0 gates all the overlays below, and bits 1-2 hold a direction.
        matrixFrame = GameScreen.tileFlags[(cellY * GameScreen.mapWidth) + cellX];

        if ((matrixFrame & 1) == 1) {
            // Bit 9 with bit 5 clear overlays the tileset's own column at row 0 or 16; direction 1
            // picks 16 and every other direction 0.
            if (((matrixFrame & 0x200) >> 9) == 1 && (((matrixFrame & 0x20) >> 5) == 0)) {
                {
                    int y = 0;
                    int direction = (matrixFrame & 0x6) >> 1;

                    switch (direction) {
                        case 0:
                            y = 0;
                            break;
                        case 1:
                            y = 16;
                            break;
                    }

                    bufferGraphics.drawRegion(TileMapRenderer.tileset, srcX, y, 16, 16, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }
            }

            // Effect overlay at y 304 for direction 0 and 336 for direction 1; directions 2 and 3
            // leave y at 0.
            if (((matrixFrame & 0x400) >> 10) == 1 && (((matrixFrame & 0x20) >> 5) == 0)) {
                {
                    int y = 0;
                    int direction = (matrixFrame & 0x6) >> 1;

                    switch (direction) {
                        case 0:
                            y = 0x130;
                            break;
                        case 1:
                            y = 0x150;
                            break;
                    }

                    bufferGraphics.drawRegion(TileMapRenderer.effectImage, 0, y, 16, 16, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }
            }

            // Bit 12 draws from y 192, or 208 when bit 5 is set.
            if (((matrixFrame & 0x1000) >> 12) == 1) {
                {
                    int y = 0xc0;
                    int x = 0;

                    if (((matrixFrame & 0x20) >> 5) == 1) {
                        y = 0xd0;
                    }

                    bufferGraphics.drawRegion(TileMapRenderer.effectImage, x, y, 16, 16, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }
            }

            // Bit 14: direction 0 gives y 224, 1 or 3 give 240, 2 keeps 0, and bit 5 replaces any
            // of these with 352.
            if (((matrixFrame & 0x4000) >> 14) == 1) {
                {
                    int y = 0;
                    int x = 0;

                    if (((matrixFrame & 0x6) >> 1) == 0) {
                        y = 0xe0;
                    }

                    if (((matrixFrame & 0x6) >> 1) == 1 || ((matrixFrame & 0x6) >> 1) == 3) {
                        y = 0xf0;
                    }

                    {
                        if (((matrixFrame & 0x20) >> 5) == 1) {
                            y = 0x160;
                        }
                    }

                    bufferGraphics.drawRegion(TileMapRenderer.effectImage, x, y, 16, 16, 0, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

        // Last comes the cell's own strip on the lower half of the row above, so it stays over
        // that tile.
        this.drawEdge(cellX, cellY, drawX, drawY - (8));
    }

    /**
     * Paints the 8-pixel strip for cellX, cellY at drawX, drawY, on the lower half of the row
     * above. The strip is frameTable for the tile's frame key minus one; when negative, flag bit 9
     * or 10 with direction 1 and bit 5 clear picks strip 0 or the effect strip instead, bit 10
     * winning if both match. Empty tiles and remaining negatives draw nothing.
     */
    private final void drawEdge(int cellX, int cellY, int drawX, int drawY) {
        short matrixFrame;
        int realFrame;
        int direction;
        int anchorY;
        int realFr;

        // The top visible row has no row above inside the ring; its strip would wrap onto the
        // bottom visible row.
        if (cellY == this.viewTileY) {
            return;
        }

        matrixFrame = GameScreen.tileFlags[cellY * GameScreen.mapWidth + cellX];
        realFrame = Sprite.toUnsigned(this.tiles[wrap(cellX, this.mapWidth) + wrap(cellY, this.mapHeight) * this.mapWidth]);
        realFr = realFrame - (1);

        if (realFrame == 0) {
            return;
        }

        if (realFrame > 2) {
            realFr = (this.frameIndexes[realFrame - 3] + 2);
        }

        {
            realFrame = TileMapRenderer.frameTable[realFr] - 1;
        }
        {
            if (realFrame < 0) {
                if (((matrixFrame & 0x200) >> 9) == 1 && ((matrixFrame & 0x20) >> 5) == 0) {
                    direction = (matrixFrame & 0x6) >> 1;
                    if (direction == 1) {
                        realFrame = 0;
                    }
                }

                if (((matrixFrame & 0x400) >> 10) == 1 && ((matrixFrame & 0x20) >> 5) == 0) {
                    direction = (matrixFrame & 0x6) >> 1;
                    if (direction == 1) {
                        realFrame = -2;
                    }
                }
            }

            // keep the target row inside the ring buffer
            if (drawY < 0) {
                drawY += TileMapRenderer.bufferHeight;
            }

            if (drawY > TileMapRenderer.bufferHeight) {
                drawY -= TileMapRenderer.bufferHeight;
            }

            anchorY = Graphics.TOP | Graphics.LEFT;

            if (realFrame >= 0) {
                // Strip n is read from images[9] at y n * 8.
                TileMapRenderer.bufferGraphics.drawRegion(GMIDlet.images[9], 0, realFrame << 3, 16, 0x8, 0, drawX, drawY, anchorY);
            }

            if (realFrame == -2) {
                TileMapRenderer.bufferGraphics.drawRegion(TileMapRenderer.effectImage, 0, 0x148, 16, 0x8, 0, drawX, drawY, anchorY);
            }
        }
    }

    /**
     * Cells outside the window are skipped, since their ring slots belong to other cells.
     */
    private void drawCellIfVisible(int cellX, int cellY) {
        if (cellX >= this.viewTileX && cellX < this.viewTileX + this.visibleTilesX && cellY >= this.viewTileY && cellY < this.viewTileY + this.visibleTilesY) {
            this.drawCell(cellX, cellY);
        }
    }

    /**
     * Repaints what one tile change can affect: the row above, which holds its strip, the cell
     * itself, and the cell below, whose strip sits on the changed cell. The lower cell is drawn
     * with drawUpper off, so only its overlays and strip are repainted; restoring the flag lets
     * later drawCell calls paint tiles again.
     */
    public final void redrawColumn(int cellX, int cellY) {
        this.drawCellIfVisible(cellX, cellY - 1);
        this.drawCellIfVisible(cellX, cellY);
        this.drawUpper = false;
        this.drawCellIfVisible(cellX, cellY + 1);
        this.drawUpper = true;
    }

    /**
     * Returns collision bits at pixel x, y after scrollOffset, or 0 outside the bounds. A nonzero
     * side mask gives two bits per quarter, low pair first, in the order top-left, top-right,
     * bottom-left, bottom-right; otherwise the tile's attribute with bit 7 cleared is used.
     * Example: mask 0xC9 at 10, 3 inside the tile reads the top-right pair, (0xC9 >> 2) & 3 = 2.
     */
    public int getCollisionBits(int x, int y) {
        int attr;
        int collisionBits = 0;
        int tileX = (x + this.scrollOffset) >> 4;
        int tileY = (y) >> 4;
        int subX;
        int subY;
        int mask;

        if (!this.isInBounds(tileX, tileY)) {
            return collisionBits;
        }

        int wrappedX = wrap(tileX, this.mapWidth);
        int wrappedY = wrap(tileY, this.mapHeight);
        attr = Sprite.toUnsigned(this.tiles[wrappedX + wrappedY * this.mapWidth]);
        byte tileMask = this.sideMasks[attr];

        if (tileMask != (0)) {
            // the mask holds two bits for each quarter of the tile
            subX = wrap(x + this.scrollOffset - (wrappedX << 4), 16);
            subY = wrap(y - (wrappedY << 4), 16);
            mask = tileMask;

            if ((subX < 8) && (subY < 8))
                collisionBits |= mask & 0x3;

            // Each shift brings the next quarter's pair down, and exactly one test matches the
            // point; the byte's sign extension only reaches bits above those read.
            mask = mask >> 2;

            if ((subX >= 8) && (subY < 8))
                collisionBits |= mask & 0x3;

            mask = mask >> 2;

            if ((subX < 8) && (subY >= 8))
                collisionBits |= mask & 0x3;

            mask = mask >> 2;

            if ((subX >= 8) && (subY >= 8))
                collisionBits |= mask & 0x3;
        } else {
            collisionBits = this.tileAttrs[attr] & 0x7f;
        }

        return collisionBits;
    }

    /**
     * Returns the signed attribute byte of the tile under pixel x, y, or 0 outside the bounds,
     * recording the wrapped tile in lastTileX and lastTileY. A positive triggerIds entry also
     * sends the position to GameScreen.setSlot under the entry minus one, so entry 3 fills slot 2,
     * on every call that lands there.
     */
    public int getTileAttribute(int x, int y) {
        int tileX = (x + this.scrollOffset) >> 4;
        int tileY = (y) >> 4;
        int attr;

        if (!this.isInBounds(tileX, tileY)) {
            return 0;
        }

        this.lastTileX = wrap(tileX, this.mapWidth);
        this.lastTileY = wrap(tileY, this.mapHeight);
        attr = Sprite.toUnsigned(this.tiles[this.lastTileY * this.mapWidth + this.lastTileX]);

        byte tileAttr;
        tileAttr = this.tileAttrs[attr];

        int trigger;
        trigger = this.triggerIds[attr];

        if (trigger > 0) {
            trigger--;

            short[] position;
            {
                position = new short[]{((short) this.lastTileX), ((short) this.lastTileY)};
            }

            GameScreen.setSlot(trigger, position);
        }

        return tileAttr;
    }

    /**
     * Reads width and height shorts, width * height tile bytes, a pair count and a tile-value
     * count, the frame pairs, a default attribute, three counted index and value lists for
     * attributes, side masks and trigger ids, and a counted list of 3-byte triggers. It must
     * precede setBounds, which uses the map size and the clamped view.
     */
    public void load(DataInputStream dis)
            throws IOException {
        int i;

        this.mapWidth = dis.readShort();
        this.mapHeight = dis.readShort();
        this.tiles = new byte[this.mapWidth * this.mapHeight];
        dis.readFully(this.tiles);

        if (this.viewWidth > (this.mapWidth * 16)) {
            // Same as setting the view to the map's pixel width, so a small map never shows more
            // than itself.
            this.viewWidth -= this.viewWidth - (this.mapWidth * 16);
        }

        if (this.viewHeight > (this.mapHeight * 16)) {
            this.viewHeight -= this.viewHeight - (this.mapHeight * 16);
        }

        i = Sprite.toUnsigned(dis.readByte());
        int tilesetCount = Sprite.toUnsigned(dis.readByte()) + 1;
        defaultFrame = 1;
        frameIndexes = new int[tilesetCount];

        while (i > 0) {
            // Each pair is a short then a tile value; tile n gets frame key short - 1, as tiles 1
            // and 2 get n - 1. Example: short 40 for tile 5 stores 37 at index 2, giving key 39;
            // unlisted values keep 0, which is key 2.
            int value = dis.readShort() - (3);
            frameIndexes[Sprite.toUnsigned(dis.readByte()) - (3)] = value;
            i--;
        }

        byte defaultAttr = dis.readByte();

        // Tables cover tile values 0 to tilesetCount + 2, the three fixed values plus the counted
        // ones.
        int attrCount = tilesetCount + (3);
        this.tileAttrs = new byte[attrCount];
        this.sideMasks = new byte[attrCount];

        for (int j = this.tileAttrs.length - 1; j >= 0; j--) {
            this.tileAttrs[j] = defaultAttr;
        }

        // Empty and the two fixed tile values get no attribute from the default.
        this.tileAttrs[0] = 0;
        this.tileAttrs[1] = 0;
        this.tileAttrs[2] = 0;
        i = dis.readShort();

        while (i-- > 0) {
            int attrIndex = Sprite.toUnsigned(dis.readByte());
            byte attrValue = dis.readByte();
            this.tileAttrs[attrIndex] = attrValue;
        }

        i = dis.readShort();

        while (i-- > 0) {
            int maskIndex = Sprite.toUnsigned(dis.readByte());
            byte maskValue = dis.readByte();
            this.sideMasks[maskIndex] = maskValue;
        }

        this.triggerIds = new byte[attrCount];
        i = dis.readShort();

        while (i-- > 0) {
            int triggerIndex = Sprite.toUnsigned(dis.readByte());
            byte triggerValue = dis.readByte();
            this.triggerIds[triggerIndex] = triggerValue;
        }

        i = dis.readShort();
        // Three bytes per trigger: x, y and state.
        this.triggers = new byte[i * 3];

        if (i > 0) {
            dis.readFully(this.triggers);
        }
    }

    /**
     * Sets scroll limits from segment indexes, each segment one map wide or high. Example: map
     * width 20, segments 0 to 2 and view width 176 give a 40-tile span, offsetX 640, 12 visible
     * columns, minTileX 0 and maxTileX 28.
     */
    public void setBounds(int minSegmentsX, int minSegmentsY, int maxSegmentsX, int maxSegmentsY) {
        int maxOffsetX = (maxSegmentsX - minSegmentsX) * this.mapWidth;
        int maxOffsetY = (maxSegmentsY - minSegmentsY) * this.mapHeight;

        this.offsetX = maxOffsetX << 4;
        this.offsetY = maxOffsetY << 4;
        this.visibleTilesX = ((this.viewWidth + 8 + 1) >> 4) + 1;
        this.visibleTilesY = ((this.viewHeight + 8 + 1) >> 4) + 1;

        if ((this.visibleTilesX & 1) != 0)
            this.visibleTilesX++;

        if ((this.visibleTilesY & 1) != 0)
            this.visibleTilesY++;

        // Capping the window at the span keeps maxTile from falling below minTile.
        if (this.visibleTilesX > maxOffsetX)
            this.visibleTilesX = maxOffsetX;

        if (this.visibleTilesY > maxOffsetY)
            this.visibleTilesY = maxOffsetY;

        this.minTileX = (minSegmentsX * this.mapWidth);
        this.minTileY = (minSegmentsY * this.mapHeight);
        this.maxTileX = ((maxSegmentsX * this.mapWidth) - this.visibleTilesX);
        this.maxTileY = ((maxSegmentsY * this.mapHeight) - this.visibleTilesY);
        // far-off start position forces a full redraw on the next moveView
        this.viewTileX = -1073741824;
    }

    /**
     * Covers tiles from minSegments * size up to but excluding maxSegments * size, the whole span
     * rather than only the window.
     */
    private boolean isInBounds(int tileX, int tileY) {
        return ((tileX >= this.minTileX) && (tileX < (this.maxTileX + this.visibleTilesX)) && (tileY >= this.minTileY) && (tileY < (this.maxTileY + this.visibleTilesY)));
    }

    public static Image effectImage;
    public static Image itemImage;
    /**
     * Undo entries are triples pushed as old tile value, y, x.
     */
    private short[] undoStack;
    private int undoCount;

    /**
     * Pops triples newest first; arguments evaluate left to right, so the pre-decrements read x,
     * then y, then the old value. Restoring with saveUndo false adds no entries, and a tile's
     * oldest value is written last, so each tile ends as it was before its first recorded edit.
     */
    public void undoAll() {
        while (this.undoCount > 0) {
            this.setTile(this.undoStack[--this.undoCount], this.undoStack[--this.undoCount], (byte) this.undoStack[--this.undoCount], false);
        }
    }

    /**
     * Writes a tile at unwrapped map coordinates, which must lie inside the map, and repaints the
     * cells around it. The saved old byte becomes a sign-extended short, which the cast in undoAll
     * turns back into the same byte.
     */
    public void setTile(int tileX, int tileY, byte value, boolean saveUndo) {
        if (saveUndo) {
            // Grows to undoCount + 30 slots when fewer than three are free.
            if (this.undoStack.length < this.undoCount + 0x3) {
                short[] grown = new short[this.undoCount + 0x1e];
                System.arraycopy(this.undoStack, 0, grown, 0, this.undoStack.length);
                this.undoStack = grown;
            }

            this.undoStack[this.undoCount++] = this.tiles[tileX + tileY * this.mapWidth];
            this.undoStack[this.undoCount++] = (short) tileY;
            this.undoStack[this.undoCount++] = (short) tileX;
        }

        this.tiles[tileX + tileY * this.mapWidth] = value;
        this.redrawColumn(tileX, tileY);
    }

    /**
     * Finds the first trigger whose x and y bytes equal the arguments, sets its state byte to 127
     * and returns its byte offset cast to byte, so the second trigger gives 3; returns -1 when
     * none matches.
     */
    public final byte findTrigger(int x, int y) {
        int off = this.triggers.length;

        for (int i = 0; i < off; i += 0x3) {
            if ((this.triggers[i] == x) && (this.triggers[i + 1] == y)) {
                this.triggers[i + 2] = 127;
                return (byte) i;
            }
        }

        return -1;
    }
}
