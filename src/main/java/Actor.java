/*
 * Holds an animated game object's frames, position, draw offsets and collision box, and joins a
 * scene by queueing itself in the constructor. The actor reaches the scene's live lists only when
 * that scene flushes its pending changes, and remove() leaves it there until a later flush.
 * Subclasses override tick and getInput. Drawing and collision both place the frame at posX/posY
 * plus offsetX/offsetY.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * base class for game objects: animation frames, position,
 * draw offsets and box collision
 */
public class Actor {

    public static int fixedShift = 10;
    /**
     * Evaluates to (1 << 10) / 2 = 512 once at class initialisation, so changing fixedShift
     * afterwards does not update it.
     */
    public static int halfPixel = (1 << Actor.fixedShift) / 2;
    public static Scene scene;
    public static HighscoreCanvas game;
    public static final Random random = new Random(System.currentTimeMillis());

    public Sprite[] frames;
    public long nextTick;
    public int frameDelay = 0;
    public int fixedX;
    public int fixedY;
    public int velocityX;
    public int velocityY;
    public int frameCount;
    public int frameIndex;
    public int posX;
    public int screenX;
    public int posY;
    public int offsetX;
    public int offsetY;
    public int type;
    public int frameWidth;
    public int frameHeight;
    public int tickCount;
    public int animRow;
    public int inset = 0;
    public int animStep = 0;

    public boolean alive = true;

    public Actor(Scene scene, Sprite[] frames, int type) {
        this.frames = frames;
        this.type = type;
        this.frameIndex = 0;
        // The static scene is overwritten by every new actor, so remove() queues into whichever
        // scene built the most recent actor.
        Actor.scene = scene;
        scene.queueAdd(this);
        this.nextTick = HighscoreCanvas.frameTime + 50L;
        // With null frames, frameCount, frameWidth and frameHeight stay 0. The size comes from
        // frame 0 only.
        if (frames != null && frames[0] != null) {
            this.frameCount = frames.length;
            this.frameWidth = frames[0].width;
            this.frameHeight = frames[0].height;
        }
    }

    public int getInput() {
        return 0;
    }

    public void remove() {
        Actor.scene.queueRemove(this);
    }

    public void tick(int keyState) {
    }

    // dx/dy are added to the drawn position
    public void draw(Graphics g, int dx, int dy) {
        this.frames[this.frameIndex].draw(g,
                this.posX + this.offsetX + dx,
                this.posY + this.offsetY + dy,
                this.frames[this.frameIndex].transform);
    }

    /**
     * Each box shrinks by inset on every side, and the strict comparisons mean boxes that only
     * share an edge do not collide. For example, with posX 0 and width 10 against posX 10, the
     * check 10 > 10 fails.
     */
    public boolean collidesWith(Actor other) {
        int collTop = this.posY + this.offsetY + this.inset;
        int collBot = this.posY + this.frameHeight + this.offsetY - this.inset;
        int collLeft = this.posX + this.offsetX + this.inset;
        int collRight = this.posX + this.frameWidth + this.offsetX - this.inset;
        return collLeft < other.posX + other.frameWidth + other.offsetX - other.inset
                && collRight > other.posX + other.offsetX + other.inset
                && collTop < other.posY + other.frameHeight + other.offsetY - other.inset
                && collBot > other.posY + other.offsetY + other.inset;
    }
}
