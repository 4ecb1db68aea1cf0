/*
 * Animated sprite that reads its block layouts and scripted movement sequences from a stream,
 * moves by a per-tick velocity and draws itself from regions of shared images. readSprite copies a
 * prototype out of the static registry and then applies attribute overrides. readFrames fills
 * variants (5 header bytes, then 4 bytes per block) and sequences (9 header shorts, then steps).
 * Each update runs currentSeq and then nextSeq, which may set velocity and variant, before adding
 * the velocity to the position. paint picks a transform from getDirection and draws every block
 * enabled in collisionMask, using the image slots that loadImages fills.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public class Sprite {
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Per sequence: seq[0] read position (9 is the first step, 0 finished, -1 stopped), seq[1]
     * remaining duration, seq[2] repeats done, seq[3] repeat limit, seq[4] mode, seq[5] end flags;
     * steps start at index 9.
     */
    protected short[][] sequences;
    /**
     * Each update advances currentSeq first and nextSeq second, so on the same tick a step in
     * nextSeq can overwrite velocity or variant that currentSeq has just set.
     */
    protected short[] currentSeq;
    protected short[] nextSeq;
    public int variant;
    /**
     * 0 faces negative Y, 1 positive X, 2 positive Y, 3 negative X, as getDirection derives them
     * from the velocity signs.
     */
    protected int dir;
    /**
     * -1 lets getDirection work from velocity; any value from 0 upward is returned as the
     * direction instead.
     */
    protected int forcedDir = -1;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int initVelX = 0;
    public int initVelY = 0;
    public int maxSpeed = 5;
    /**
     * Zero or below means no limit; otherwise update hides and stops the sprite once tick passes
     * this value.
     */
    public int maxTicks = -1;
    public int tick = 0;
    public boolean visible = true;
    public byte pushTarget = -1;
    public byte pushX;
    public byte pushY;
    public boolean drawn;
    public byte spriteTag = -1;
    protected short startX;
    protected short startY;
    public boolean upperLevel = false;
    public byte dyOffset;
    public int spawnX;
    public int spawnY;
    public int spawnDir;
    public boolean spawnUpperLevel;
    public byte mode = 0;
    public int speed = 100;
    public byte scale = 1;
    public int pad = 0;
    public static int idCounter = 0;
    public static int nextId = 0;
    public int priority = 512;
    protected boolean running = false;
    public int ticksElapsed;
    public int spriteIndex;
    public static int maxX = -Integer.MAX_VALUE;
    public static int maxY = -Integer.MAX_VALUE;
    public static int minX = Integer.MAX_VALUE;
    public static int minY = Integer.MAX_VALUE;
    /**
     * Per variant: byte 0 type, bytes 1 and 3 left and right extents, byte 2 top, byte 4 frame
     * count, then per block x, y and a two-byte table index.
     */
    public byte[][] variants;
    public int startFrame;
    public boolean useStartFrame = false;
    public boolean hidden = false;
    public boolean dirty = false;
    /**
     * Index of the sequence held in currentSeq, or -1 after reset.
     */
    public int sequence = -1;
    /**
     * On a registry prototype this counts the copies made by copyFrom; on a copy it holds that
     * count as it stood when the copy was made.
     */
    public int refCount = 0;
    /**
     * Bit n enables block n in paint; -1 sets every bit. Since the flag shifts to zero after 32
     * blocks, only the first 32 blocks of a variant can be drawn.
     */
    public int collisionMask = -1;
    /**
     * Image id whose loaded frame count equals GameCanvas.frameDelay; set only by loadImages.
     */
    public int specialFrame = -1;
    /**
     * Prototypes indexed by spriteIndex; createSprites must size it before readSprite or copyFrom
     * runs, since copyFrom checks the index against its length.
     */
    public static Sprite[] registry;

    /**
     * Does nothing until copyFrom has counted at least one copy. Otherwise it walks every block of
     * every variant and loads each image id whose flags are still zero from a resource named by
     * its offset past GMIDlet.imageTotal, so an id loaded once is skipped for later blocks.
     */
    public void loadImages() {
        if(this.refCount > 0) {
            for(int a = 0; a < this.variants.length; ++a) {
                byte[] sm = this.variants[a];
                int b = 5;

                while(b < sm.length) {
                    // Skips the block's x and y bytes to reach its table index.
                    b += 2;
                    // 16-bit index into the block table, five bytes per entry
                    int ptr = (short)((sm[b++] & 255) << 8 | (sm[b++] & 255)) * 5;
                    // A table entry is u, v, width, height, image id, so the id is its fifth byte;
                    // index bytes 0x01 0x02 give 258 * 5 = 1290 and the id at 1294.
                    byte imageId = GMIDlet.table[ptr + 4];
                    if(GMIDlet.imageFlags[imageId] == 0) {
                        DataInputStream is = new DataInputStream(this.getClass().getResourceAsStream("/s" + (imageId - GMIDlet.imageTotal)));
                        int frame = -1;
                        // With useStartFrame, only the frame numbered startFrame is requested; -1
                        // is passed otherwise.
                        if(this.useStartFrame) {
                            frame = this.startFrame;
                        }

                        try {
                            GMIDlet.loadFrames(is, imageId, frame);
                            is.close();
                            is = null;
                        } catch (IOException e) {
                            ;
                        }

                        // The low 7 bits of the flags hold the frame count, which paint also
                        // relies on.
                        if((GMIDlet.imageFlags[imageId] & 127) == GameCanvas.frameDelay) {
                            this.specialFrame = imageId;
                        }
                    }
                }
            }
        }

    }

    /**
     * Image slots are global, so this also empties them for any other sprite using the same ids; a
     * later loadImages finds the flags at zero and reloads them.
     */
    public void unloadImages() {
        for(int a = 0; a < this.variants.length; ++a) {
            byte[] sm = this.variants[a];
            int b = 5;

            while(b < sm.length) {
                b += 2;
                int ptr = (short)((sm[b++] & 255) << 8 | (sm[b++] & 255)) * 5;
                byte imageId = GMIDlet.table[ptr + 4];
                GMIDlet.images[imageId] = null;
                GMIDlet.imageFlags[imageId] = 0;
            }
        }

    }

    public Sprite() {
    }

    public Sprite(Sprite src) {
        this.copyFrom(src);
    }

    /**
     * Reads the prototype index and copies that prototype, then applies a short count of tagged
     * attributes, each a tag byte followed by a value whose width depends on the tag. Tags 6, 7
     * and any unlisted tag consume no value bytes.
     */
    public void readSprite(DataInputStream dis) throws IOException {
        this.spriteIndex = dis.readByte();
        this.copyFrom(registry[this.spriteIndex]);
        // After the copy, startFrame comes only from tag 11.
        this.startFrame = 0;

        for(short attributesLength = dis.readShort(); --attributesLength >= 0; ) {
            switch(dis.readByte()) {
            case 0:
                this.maxTicks = dis.readShort();
                break;
            case 1:
                this.startX = dis.readShort();
                break;
            case 2:
                this.startY = dis.readShort();
                break;
            case 3:
                this.initVelX = dis.readByte();
                break;
            case 4:
                this.initVelY = dis.readByte();
                break;
            case 5:
                this.setVisible(dis.readBoolean());
                break;
            case 8:
                this.maxSpeed = dis.readByte();
                break;
            case 9:
                // Stored scaled by 100, so a byte of 3 gives 300.
                this.speed = dis.readByte() * 100;
                break;
            case 10:
                this.maxSpeed = dis.readByte();
                break;
            case 11:
                this.startFrame = dis.readByte();
                break;
            case 12:
                this.hidden = dis.readBoolean();
                break;
            case 6:
            case 7:
            default:
                break;
            }
        }

    }

    /**
     * Each variant is a short block count n followed by 5 + 4n bytes; 3 blocks read 17 bytes. Each
     * sequence is a short step count, a mode byte, a repeat byte and an end-flags byte, followed
     * by the steps as shorts.
     */
    public void readFrames(DataInputStream dis) throws IOException {
        short count = dis.readShort();
        this.variants = new byte[count][];

        int a;
        byte[] sm;
        short variantLength;
        for(a = 0; a < count; ++a) {
            variantLength = dis.readShort();
            sm = new byte[5 + variantLength * 4];
            dis.readFully(sm);
            this.variants[a] = sm;
        }

        count = dis.readShort();
        this.sequences = new short[count][];

        for(a = 0; a < this.sequences.length; ++a) {
            variantLength = dis.readShort();
            byte num = dis.readByte();
            // Mode 4 steps hold two shorts (duration, variant), all others four (duration, dx, dy,
            // variant); 5 steps in mode 0 give 9 + 20 = 29 shorts.
            short[] seq = new short[9 + (num != 4?4:2) * variantLength];
            seq[4] = num;
            seq[3] = dis.readByte();
            seq[5] = dis.readByte();
            // -1 leaves the sequence stopped until setSequence rewinds it.
            seq[0] = -1;
            seq[1] = -1;

            for(int b = 9; b < seq.length; ++b) {
                seq[b] = dis.readShort();
            }

            seq[6] = 32767;
            this.sequences[a] = seq;
        }

    }

    public void start() {
        this.ticksElapsed = 0;
        this.running = true;
        this.tick = 0;
    }

    public void stop() {
        this.running = false;
    }

    /**
     * Draws only while running and visible, offsetting every block by the given screen offset plus
     * the position. It returns false in every case.
     */
    public boolean paint(int offX, int offY) {
        if(this.running && this.visible) {
            boolean ret = false;
            int drawX = offX + this.posX;
            int drawY = offY + this.posY;
            this.dir = this.getDirection();
            int transform = 0;
            byte[] sm = this.variants[this.variant];
            byte type = sm[0];
            // Type 4 turns clockwise with the drawRegion codes 5 (90 degrees), 3 (180) and 6 (270).
            switch(this.dir) {
            case 1:
                if(type == 4) {
                    transform = 5;
                }
                break;
            case 2:
                if(type == 3) {
                    transform = 1;
                } else if(type == 4) {
                    transform = 3;
                }
                break;
            case 3:
                if(type == 2) {
                    transform = 2;
                } else if(type == 4) {
                    transform = 6;
                }
            }

            // Bit of collisionMask that belongs to the current block; it doubles for each block,
            // enabled or not.
            int blockFlag = 1;
            int pos = 5;

            // The outer loop body ends in a return, so it runs once; the inner loop walks the
            // blocks.
            while(true) {
                while(pos < sm.length) {
                    // blocks whose bit is cleared in the mask are skipped
                    if((this.collisionMask & blockFlag) == 0) {
                        pos += 4;
                        blockFlag <<= 1;
                    } else {
                        blockFlag <<= 1;
                        int blockX = sm[pos++];
                        int blockY = sm[pos++];
                        int ptr = (short)((sm[pos++] & 255) << 8 | (sm[pos++] & 255)) * 5;
                        // u and v are read unsigned so they span 0 to 255, while width and height
                        // stay signed bytes.
                        int blockU = Sprite.toUnsigned(GMIDlet.table[ptr++]);
                        int blockV = Sprite.toUnsigned(GMIDlet.table[ptr++]);
                        byte blockW = GMIDlet.table[ptr++];
                        byte blockH = GMIDlet.table[ptr++];
                        byte imageId = GMIDlet.table[ptr];
                        byte frameCount = GMIDlet.imageFlags[imageId];
                        int frame = 0;
                        // startFrame selects a later consecutive image slot when it is below the
                        // frame count: with 4 frames, startFrame 2 draws images[imageId + 2],
                        // while startFrame 5 falls back to 0.
                        if(this.startFrame < (frameCount & 127)) {
                            frame = this.startFrame;
                        }

                        // With useStartFrame, loadImages passed startFrame to loadFrames, and
                        // drawing always uses images[imageId] itself.
                        if(this.useStartFrame) {
                            frame = 0;
                        }

                        if(this.dirty) {
                            ;
                        }

                        // mirrored sprite types flip the block offset
                        if(type == 2 || type == 3 || type == 4 || type == 8) {
                            switch(this.dir) {
                            case 2:
                                // Mirrors the block around the origin on that axis: blockY 2 with
                                // height 10 moves to -12, so it spans -12 to -2.
                                blockY = -blockY - blockH;
                                if(this.dirty) {
                                    ;
                                }
                                break;
                            case 3:
                                blockX = -blockX - blockW;
                                if(this.dirty) {
                                    ;
                                }
                            }
                        }

                        int curX = blockX + drawX;
                        int curY = blockY + drawY;

                        if(this.dirty) {
                            ;
                        }

                        // Anchor 20 is TOP | LEFT; dyOffset lifts every block by the same amount.
                        GMIDlet.graphics.drawRegion(GMIDlet.images[imageId + frame], blockU, blockV, blockW, blockH, transform, curX, curY - this.dyOffset, 20);
                    }
                }

                this.dirty = false;
                return ret;
            }
        } else {
            return false;
        }
    }

    /**
     * Type 2 follows the sign of velX and, when still, keeps 1 or 3 or else falls back to 3; type
     * 3 does the same on the vertical axis with 0 and 2. Type 4 follows the larger axis, and ties
     * go to the vertical one: velX -2 with velY 1 gives 3. Only the forced path writes dir;
     * callers store the result themselves.
     */
    public int getDirection() {
        if(this.forcedDir >= 0) {
            return this.dir = this.forcedDir;
        } else {
            int ret = this.dir;
            switch(this.variants[this.variant][0]) {
            case 1:
            default:
                break;
            case 2:
                if(this.velX != 0) {
                    if(this.velX < 0) {
                        ret = 3;
                    } else {
                        ret = 1;
                    }
                } else if(ret != 1 && ret != 3) {
                    ret = 3;
                }
                break;
            case 3:
                if(this.velY != 0) {
                    if(this.velY < 0) {
                        ret = 0;
                    } else {
                        ret = 2;
                    }
                } else if(ret != 2 && ret != 0) {
                    ret = 0;
                }
                break;
            case 4:
                if(Math.abs(this.velY) < Math.abs(this.velX)) {
                    if(this.velX != 0) {
                        if(this.velX < 0) {
                            ret = 3;
                        } else {
                            ret = 1;
                        }
                    }
                } else if(this.velY != 0) {
                    if(this.velY < 0) {
                        ret = 0;
                    } else {
                        ret = 2;
                    }
                }
            }

            return ret;
        }
    }

    /**
     * Sequences run before the velocity is added, so a step's velocity moves the sprite on the
     * tick it is read. With maxTicks 3, the fourth update brings tick to 4 and ends the sprite.
     */
    public void update() {
        if(this.running) {
            this.runSequence(this.currentSeq);
            this.runSequence(this.nextSeq);
            this.posX += this.velX;
            this.posY += this.velY;
            ++this.tick;
            if(this.maxTicks > 0 && this.tick > this.maxTicks) {
                this.setVisible(false);
                this.stop();
            }
        }

    }

    /**
     * Indices at or past the end are ignored, and -1 clears the chosen slot. Even with override,
     * the running currentSeq is halted by zeroing its position, though it stays referenced.
     */
    public void setSequence(int sequence, boolean override) {
        if(sequence < this.sequences.length) {
            if(this.currentSeq != null) {
                this.currentSeq[0] = 0;
            }

            short[] seq;
            if(sequence == -1) {
                seq = null;
            } else {
                seq = this.sequences[sequence];
                // Duration 0 makes the next runSequence read the first step at once, since --0
                // reaches -1.
                seq[0] = 9;
                seq[2] = 0;
                seq[1] = 0;
            }

            if(override) {
                this.nextSeq = seq;
            } else {
                this.currentSeq = seq;
                this.sequence = sequence;
            }
        }

    }

    /**
     * Sets variant to the one a step names without running the step: the variant is offset 3 in
     * four-short steps and offset 1 in mode 4 steps, so pos 2 in mode 16 reads seq[9 + 11].
     */
    public void selectVariant(int seqIndex, int pos) {
        short[] sm = this.sequences[seqIndex];
        if((sm[4] & 16) > 0 || sm[4] == 4) {
            int a;
            if(sm[4] != 4) {
                a = 3 + 4 * pos;
            } else {
                a = 1 + 2 * pos;
            }

            this.variant = sm[9 + a];
        }

    }

    /**
     * A step's values hold for its duration in ticks: duration 2 read on one call stays through
     * the next and gives way on the third, while duration 0 is replaced within the same call. Only
     * mode 1 accumulates such zero-length steps. Sequences with position 0 or -1 are skipped.
     */
    public void runSequence(short[] seq) {
        if(seq != null && seq[0] > 0) {
            // seq[0] is the read position, seq[1] the remaining duration, seq[2] the repeat count
            while(--seq[1] == -1) {
                if(seq[0] == seq.length) {
                    // A limit of zero or less repeats forever; a limit of 2 restarts once (1 < 2)
                    // and ends at the second pass (2 < 2 fails).
                    if(++seq[2] < seq[3] || seq[3] <= 0) {
                        seq[0] = 9;
                        if(seq[4] != 2 && seq[4] != 3) {
                            // A duration of 0 lets the loop read the first step again within this
                            // call.
                            seq[1] = 0;
                        }
                        continue;
                    }

                    // Position 0 marks the sequence finished. The bits of seq[5] then trigger end
                    // actions in this order: 2 hides, 4 stops, 16 halts nextSeq, 32 starts the
                    // following sequence, 8 passes the sprite to GameScreen.resetActor.
                    seq[0] = 0;
                    if((seq[5] & 2) > 0) {
                        this.setVisible(false);
                    }

                    if((seq[5] & 4) > 0) {
                        this.stop();
                    }

                    if((seq[5] & 16) > 0) {
                        stopSequence(this.nextSeq);
                    }

                    if((seq[5] & 32) > 0) {
                        // This always replaces currentSeq, even when the finished one is nextSeq.
                        // Past the last sequence, setSequence ignores the call, but sequence
                        // has still advanced.
                        this.setSequence(++this.sequence, false);
                    }

                    if((seq[5] & 8) > 0) {
                        GameScreen.current.resetActor(this);
                    }

                    return;
                }

                // The first short of each step is its duration.
                seq[1] = seq[seq[0]++];
                int dx = 0;
                short dy = 0;
                if(seq[4] != 4) {
                    dx = seq[seq[0]++];
                    dy = seq[seq[0]++];
                }

                if((seq[4] & 16) > 0 || seq[4] == 4) {
                    this.variant = seq[seq[0]++];
                } else {
                    // the step's fourth short is read past when the mode takes no variant
                    ++seq[0];
                }

                // For type 2 facing negative X, dx is negated so steps are written as if facing
                // positive X; the direction comes from the velocity before this step sets it.
                if(this.variants[this.variant][0] == 2 && this.getDirection() == 3) {
                    dx = -dx;
                }

                // The low 4 bits choose the effect: 0 sets the velocity and 1 adds to it. Any
                // other value, mode 4 among them, leaves the velocity alone; bit 16 only marks
                // that steps carry a variant.
                switch(seq[4] & 15) {
                case 0:
                    this.velX = dx;
                    this.velY = dy;
                    break;
                case 1:
                    this.velX += dx;
                    this.velY += dy;
                }
            }
        }

    }

    /**
     * Position -1 keeps runSequence from advancing it until setSequence rewinds it.
     */
    public static final void stopSequence(short[] seq) {
        if(seq != null) {
            seq[0] = -1;
        }

    }

    /**
     * Clamps each axis to plus or minus maxSpeed: with maxSpeed 5, x = -8 gives -5. Sequence steps
     * write velX and velY directly, outside this clamp.
     */
    public void setVelocity(int x, int y) {
        this.velX = x;
        if(this.velX > this.maxSpeed) {
            this.velX = this.maxSpeed;
        } else if(this.velX < -this.maxSpeed) {
            this.velX = -this.maxSpeed;
        }

        this.velY = y;
        if(this.velY > this.maxSpeed) {
            this.velY = this.maxSpeed;
        } else if(this.velY < -this.maxSpeed) {
            this.velY = -this.maxSpeed;
        }

    }

    /**
     * Puts the sprite back at its start position and starting velocity and marks every sequence
     * finished, so none runs until setSequence picks one. The direction is then derived again from
     * the starting velocity.
     */
    public void reset() {
        this.posX = this.startX;
        this.posY = this.startY;
        this.velX = this.initVelX;
        this.velY = this.initVelY;
        if(this.sequences != null) {
            for(int a = 0; a < this.sequences.length; ++a) {
                short[] seq = this.sequences[a];
                seq[0] = 0;
                seq[1] = 0;
            }

            this.sequence = -1;
            this.currentSeq = null;
            this.nextSeq = null;
        }

        this.forcedDir = -1;
        this.dir = this.getDirection();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Facing 3 mirrors horizontally, so the extents swap and change sign: left -4 and right 6
     * become left -6 and right 4. forcedDir, when set, takes precedence over dir.
     */
    public int getLeftOffset() {
        if(this.variant >= this.variants.length) {
            System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
            return 0;
        } else {
            return this.forcedDir != -1?(this.forcedDir == 3?-this.variants[this.variant][3]:this.variants[this.variant][1]):(this.dir == 3?-this.variants[this.variant][3]:this.variants[this.variant][1]);
        }
    }

    public int getTopOffset() {
        if(this.variant >= this.variants.length) {
            System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
            return 0;
        } else {
            return this.variants[this.variant][2];
        }
    }

    public int getRightOffset() {
        if(this.variant >= this.variants.length) {
            System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
            return 0;
        } else {
            return this.forcedDir != -1?(this.forcedDir == 3?-this.variants[this.variant][1]:this.variants[this.variant][3]):(this.dir == 3?-this.variants[this.variant][1]:this.variants[this.variant][3]);
        }
    }

    /**
     * Byte 4 holds the frame count, so 4 frames give 3.
     */
    public int getLastFrame() {
        if(this.variant >= this.variants.length) {
            System.out.println("ASSERT: spatne zvolena varianta " + this.variant);
            return 0;
        } else {
            return this.variants[this.variant][4] - 1;
        }
    }

    public static void createSprites(int len) {
        registry = new Sprite[len];
    }

    /**
     * Copies the spawn and motion fields and shares the variants array, then raises the
     * prototype's refCount and keeps that value. Every copy after the first deep-copies the
     * source's sequence arrays, starting from their current positions and counters, so sequences
     * no longer share state. The first copy shares the source's arrays. An index outside the
     * registry throws IllegalArgumentException before any field but spriteIndex changes.
     */
    public void copyFrom(Sprite sprite) {
        this.spriteIndex = sprite.spriteIndex;
        if(this.spriteIndex >= 0 && this.spriteIndex < registry.length) {
            this.startFrame = sprite.startFrame;
            this.variants = sprite.variants;
            this.visible = sprite.visible;
            this.posX = sprite.posX;
            this.posY = sprite.posY;
            this.velX = sprite.velX;
            this.velY = sprite.velY;
            this.startX = sprite.startX;
            this.startY = sprite.startY;
            this.initVelX = sprite.initVelX;
            this.initVelY = sprite.initVelY;
            this.maxSpeed = sprite.maxSpeed;
            this.maxSpeed = sprite.maxSpeed;
            this.speed = sprite.speed;
            this.maxTicks = sprite.maxTicks;
            this.refCount = ++registry[this.spriteIndex].refCount;
            // every copy after the first gets its own sequence state
            if(this.refCount > 1) {
                this.sequences = new short[sprite.sequences.length][];

                for(int a = 0; a < this.sequences.length; ++a) {
                    this.sequences[a] = new short[sprite.sequences[a].length];
                    System.arraycopy(sprite.sequences[a], 0, this.sequences[a], 0, this.sequences[a].length);
                }
            } else {
                this.sequences = sprite.sequences;
            }

        } else {
            throw new IllegalArgumentException("ERROR: sprite index " + this.spriteIndex + " nenalezen");
        }
    }

    /**
     * Only paints: the sprites are drawn from the last entry to the first, so index 0 ends on top.
     * hiddenOnly true draws only sprites marked hidden, false only the rest.
     */
    public static void moveAll(Sprite[] sprites, int offX, int offY, boolean hiddenOnly) {
        for(int a = sprites.length - 1; a >= 0; --a) {
            if((hiddenOnly && sprites[a].hidden || !hiddenOnly && !sprites[a].hidden)) {
                sprites[a].paint(offX, offY);
            }
        }

    }

    /**
     * Maps a signed byte to 0 to 255: -1 gives 255 and -128 gives 128.
     */
    public static int toUnsigned(byte b) {
        return b < 0?b + 256:b;
    }
}
