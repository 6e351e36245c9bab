/*
 * Loads a sprite from a binary stream into tables: image regions, part layouts per sequence, and
 * animations stored as (sequence, delay) pairs. It then steps and draws the current animation with
 * Graphics.drawRegion. Instances come only from create. update advances the frame timer of the
 * animation chosen by setAction. paint draws the current frame's sequence and skips parts outside
 * the clip; when the animation's transform is not zero, it mirrors or rotates each part's
 * placement around the anchor point. release drops the tables and images, and the sprite cannot be
 * used after that.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 精灵动画绘制类，支持平移与镜像/旋转变换
 * <p>
 * 提供精灵动画的加载、更新、绘制功能，
 * 支持从 DataInputStream 读取精灵数据。
 * </p>
 */
public final class SpriteAnimation {

    private int partCount;
    /**
     * Each row holds the image index, source x, source y, width and height of a region in images.
     */
    private short[][] parts;
    private int frameCount;
    private short[][] frameData;
    private int sequenceCount;
    /**
     * sequences[s][i] holds the part index, the x offset, the y offset measured upward from the
     * anchor, and the part's own drawRegion transform.
     */
    private short[][][] sequences;
    private short[][] sequenceOffsets;
    private int animCount;
    /**
     * Pairs per animation: even slots hold a sequence index, odd slots the frame's delay in update
     * calls (-1 holds the frame).
     */
    private short[][] anims;
    /**
     * Five values per animation; when painting, only index 4, the sprite-wide transform 0-7, is
     * read, and setTransform overwrites it.
     */
    private short[][] animTransforms;
    private int animIndex;
    private int nextAnim;
    private int frameIndex;
    /**
     * Number of update calls on the current frame; reset to 0 at each frame change.
     */
    private int tick;
    private Image[] images;
    /**
     * transformTable[partTransform][spriteTransform] gives the single transform passed to
     * drawRegion. Row 0 and column 0 return the other index unchanged. The table is not symmetric,
     * so order matters: [1][4] is 5 but [4][1] is 6.
     */
    private static int[][] transformTable = {
        {0, 1, 2, 3, 4, 5, 6, 7}, {1, 0, 3, 2, 5, 4, 7, 6},
        {2, 3, 0, 1, 6, 7, 4, 5}, {3, 2, 1, 0, 7, 6, 5, 4},
        {4, 6, 5, 7, 0, 2, 1, 3}, {5, 7, 4, 6, 1, 3, 0, 2},
        {6, 4, 7, 5, 2, 0, 3, 1}, {7, 5, 6, 4, 3, 1, 2, 0}};

    public final void release() {
        // Clears the elements of the same array that was passed to create, so the caller's array
        // loses its images too; update and paint must not run afterwards.
        if (this.images != null) {
            for (int i = 0; i < this.images.length; i++) {
                this.images[i] = null;
            }
        }
        this.parts = null;
        this.frameData = null;
        this.sequences = null;
        this.sequenceOffsets = null;
        this.anims = null;
        this.animTransforms = null;
    }

    private SpriteAnimation(Image[] images) {
        this.animIndex = 0;
        this.frameIndex = 0;
        this.tick = 0;
        this.images = images;
    }

    private SpriteAnimation() {
        this.animIndex = 0;
        this.frameIndex = 0;
        this.tick = 0;
    }

    public final void setAction(int anim) {
        // Only setAction checks the range; update and paint index anims with animIndex directly.
        if (anim < 0 || anim >= this.anims.length) {
            System.err.println("ERROR >> " + this.toString() + "->setAction():the anim index out of bounds!");
            return;
        }
        this.animIndex = anim;
        this.tick = 0;
        this.frameIndex = 0;
    }

    public final int getAction() {
        return this.animIndex;
    }

    /** Names the action to follow the current one; the caller switches to it. */
    public final void setNextAction(int anim) {
        this.nextAnim = anim;
    }

    public final void update() {
        this.tick++;
        // With delay 3, the first and second calls keep the frame and the third advances it and
        // resets tick, so each frame lasts delay calls.
        short delay = this.anims[this.animIndex][(this.frameIndex << 1) + 1];
        if (!(this.tick < delay || delay == -1)) {
            this.tick = 0;
            ++this.frameIndex;
            // Wraps to frame 0 after the last pair, so an animation loops until setAction changes
            // it.
            if (this.frameIndex >= this.anims[this.animIndex].length / 2) {
                this.frameIndex = 0;
            }
        }
    }

    public final boolean isFinished() {
        // True after setAction, before the first update, and after each wrap back to frame 0; tick
        // resets on every frame change, so a one-frame animation reports true after each delay.
        return this.frameIndex == 0 && this.tick == 0;
    }

    public final void paint(Graphics g, int x, int y) {
        if (g == null) {
            throw new NullPointerException();
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // The even slot of the current pair is the sequence to draw.
        short seqIndex = this.anims[this.animIndex][this.frameIndex << 1];
        int partCnt = this.sequences[seqIndex].length;
        short transFlag;
        // Transform 0 places parts at their offsets; other values remap each part's top-left
        // around (x, y) before drawing.
        if ((transFlag = this.animTransforms[this.animIndex][4]) == 0) {
            for (int i = 0; i < partCnt; i++) {
                int partIdx = this.sequences[seqIndex][i][0];
                int px = x + this.sequences[seqIndex][i][1];
                // Offsets grow upward: a y offset of 30 at y=100 puts the part's top at 70.
                int py = y - this.sequences[seqIndex][i][2];
                int flip = this.sequences[seqIndex][i][3];
                int imgIdx = this.parts[partIdx][0];
                int sx = this.parts[partIdx][1];
                int sy = this.parts[partIdx][2];
                int w = this.parts[partIdx][3];
                int h = this.parts[partIdx][4];
                // Parts whose rectangle misses the clip are skipped; anchor 20 is Graphics.TOP |
                // Graphics.LEFT, so (px, py) is the region's top-left.
                if (SpriteAnimation.intersects(px, py, w, h, clipX, clipY, clipW, clipH)) {
                    SpriteAnimation.drawPart(g, this.images[imgIdx], sx, sy, w, h, flip, px, py, 20);
                }
            }
        } else {
            for (int i = 0; i < partCnt; i++) {
                int partIdx = this.sequences[seqIndex][i][0];
                int px = x + this.sequences[seqIndex][i][1];
                int py = y - this.sequences[seqIndex][i][2];
                int flip0 = this.sequences[seqIndex][i][3];
                int imgIdx = this.parts[partIdx][0];
                int sx = this.parts[partIdx][1];
                int sy = this.parts[partIdx][2];
                int w = this.parts[partIdx][3];
                int h = this.parts[partIdx][4];
                // dx and dy are how far the anchor lies right of and below the part's top-left
                // before transforming.
                int dx = x - px;
                int dy = y - py;
                int flip = transformTable[flip0][transFlag];
                switch (transFlag) {
                    case 1: {
                        // Mirrors about y: a part spanning 70..90 with y=100 (dy=30, h=20) moves
                        // to 110..130.
                        py = y - (h - dy);
                        break;
                    }
                    case 2: {
                        // Mirrors about x in the same way, using w and dx.
                        px = x - (w - dx);
                        break;
                    }
                    case 3: {
                        px = x - (w - dx);
                        py = y - (h - dy);
                        break;
                    }
                    case 4: {
                        // Cases 4-7 swap axes: dy sets the new x and dx the new y, with h taking
                        // the place of width and w of height.
                        px = x - dy;
                        py = y - dx;
                        break;
                    }
                    case 5: {
                        px = x - (h - dy);
                        py = y - dx;
                        break;
                    }
                    case 6: {
                        px = x - dy;
                        py = y - (w - dx);
                        break;
                    }
                    case 7: {
                        px = x - (h - dy);
                        py = y - (w - dx);
                    }
                }
                if (SpriteAnimation.intersects(px, py, w, h, clipX, clipY, clipW, clipH)) {
                    SpriteAnimation.drawPart(g, this.images[imgIdx], sx, sy, w, h, flip, px, py, 20);
                }
            }
        }
    }

    public final void setTransform(int t) {
        if (t < 0 || t > 7) {
            System.err.println("ERROR >> " + this.toString() + "->setTransform():the transform index out of bounds!");
            return;
        }
        // Writes into the current animation's entry, so the value stays with that animation and
        // does not follow a later setAction.
        this.animTransforms[this.animIndex][4] = (short) t;
    }

    public static SpriteAnimation create(DataInputStream in, Image[] images) {
        SpriteAnimation sprite = new SpriteAnimation(images);
        try {
            int i;
            // The leading int is read and discarded.
            in.readInt();
            // Blocks must be read in exactly this order; each count is a short followed by that
            // many fixed-size records.
            sprite.partCount = in.readShort();
            sprite.parts = new short[sprite.partCount][5];
            for (i = 0; i < sprite.partCount; i++) {
                sprite.parts[i][0] = in.readShort();
                sprite.parts[i][1] = in.readShort();
                sprite.parts[i][2] = in.readShort();
                sprite.parts[i][3] = in.readShort();
                sprite.parts[i][4] = in.readShort();
            }
            sprite.frameCount = in.readShort();
            sprite.frameData = new short[sprite.frameCount][];
            for (i = 0; i < sprite.frameCount; i++) {
                int sequenceCount = in.readShort();
                // Four shorts per entry, flattened: entry j takes slots 4j to 4j+3.
                sprite.frameData[i] = new short[sequenceCount << 2];
                for (int j = 0; j < sequenceCount; j++) {
                    sprite.frameData[i][j << 2] = in.readShort();
                    sprite.frameData[i][(j << 2) + 1] = in.readShort();
                    sprite.frameData[i][(j << 2) + 2] = in.readShort();
                    sprite.frameData[i][(j << 2) + 3] = in.readShort();
                }
            }
            sprite.sequenceCount = in.readShort();
            sprite.sequences = new short[sprite.sequenceCount][][];
            sprite.sequenceOffsets = new short[sprite.sequenceCount][2];
            for (i = 0; i < sprite.sequenceCount; i++) {
                sprite.sequenceOffsets[i][0] = in.readShort();
                sprite.sequenceOffsets[i][1] = in.readShort();
                int partCount = in.readShort();
                sprite.sequences[i] = new short[partCount][4];
                for (int j = 0; j < partCount; j++) {
                    sprite.sequences[i][j][0] = in.readShort();
                    sprite.sequences[i][j][1] = in.readShort();
                    sprite.sequences[i][j][2] = in.readShort();
                    sprite.sequences[i][j][3] = in.readShort();
                }
            }
            sprite.animCount = in.readShort();
            sprite.anims = new short[sprite.animCount][];
            sprite.animTransforms = new short[sprite.animCount][5];
            for (i = 0; i < sprite.animCount; i++) {
                sprite.animTransforms[i][0] = in.readShort();
                sprite.animTransforms[i][1] = in.readShort();
                sprite.animTransforms[i][2] = in.readShort();
                sprite.animTransforms[i][3] = in.readShort();
                sprite.animTransforms[i][4] = in.readShort();
                int seqCount = in.readShort();
                // Two shorts per entry: the sequence index, then the delay.
                sprite.anims[i] = new short[seqCount << 1];
                for (int j = 0, k = 0; j < seqCount; ++j, k += 2) {
                    sprite.anims[i][k] = in.readShort();
                    sprite.anims[i][k + 1] = in.readShort();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sprite;
    }

    private static boolean intersects(int x, int y, int width, int height,
            int otherX, int otherY, int otherWidth, int otherHeight) {
        // Edges are inclusive, so a part touching the clip border, e.g. ending exactly at the
        // clip's x, counts as visible.
        return otherY + otherHeight >= y
                && otherY <= y + height
                && otherX + otherWidth >= x
                && otherX <= x + width;
    }

    private static void drawPart(Graphics g, Image image, int x, int y, int width,
            int height, int transform, int destX, int destY, int anchor) {
        // x, y, width and height select the source region; drawRegion applies the transform to it
        // first, then anchors the result at destX, destY.
        g.drawRegion(image, x, y, width, height, transform, destX, destY, anchor);
    }
}
