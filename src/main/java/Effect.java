/*
 * Plays one-shot effects, each with per-kind lifetime, collision and motion rules chosen by kind
 * in tick, using ticks as the age counter. Chaser and Player create them; beam and mine kinds call
 * Chaser.killWithBonus or Player.die on contact. Anvils (kind 12) follow a target Chaser and share
 * the static nextPointIndex with Player to scale successive defeat bonuses. tick integrates
 * fixed-point velocity and advances animation, and draw renders the current frame or, for kind 13,
 * the number held in value.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One-shot animated actor: beams, mines, traps, anvils, pickup sparkles, score pop-ups and extra-life pop-ups.
 */
public class Effect extends Actor {
    /**
     * Age in ticks; sets lifetimes: kind 10 lasts 110 ticks, kinds 13/14 last 30, an anvil stays
     * 30 after landing.
     */
    public int ticks = 0;
    public int kind;
    /**
     * Number drawn by kind 13; Player sets it to the score gained.
     */
    public int value = 0;
    private int landTick;
    public boolean reached = false;
    public Chaser target = null;
    /**
     * Shared multiplier for successive defeats, reset to 1 by Player.dropAnvils and
     * Player.startPowerMode.
     */
    public static int nextPointIndex = 1;
    /** Animation frames indexed by kind; each entry is a list of sprite indices to cycle through. */
    public static final byte[][] animFrames = {
        {0, 1, 2}, {0}, {1}, {2}, {3}, {4}, {5}, {6}, {0}, {7},
        {0}, {0, 1, 2}, {0}, {0}, {0}
    };

    /**
     * animRow = kind selects the animFrames row, so kind must be 0–14. Most effects are centred on
     * their position; mines (9, 10) are anchored inside their tile instead.
     */
    public Effect(Scene scene, Sprite[] sprites, int type, int posX, int posY, int kind) {
        super(scene, sprites, type);
        this.kind = kind;
        this.posX = posX;
        this.posY = posY;
        this.fixedX = posX << Actor.fixedShift;
        super.fixedY = posY << Actor.fixedShift;
        super.animRow = kind;
        // By default the frame is centred on the position; the switch below overrides this for
        // some kinds.
        super.offsetX = -(super.frameWidth >> 1);
        super.offsetY = -(super.frameHeight >> 1);
        switch (kind) {
            case 0: {
                frameDelay = 100;
                break;
            }
            case 9:
            case 10: {
                super.offsetX = (PlayScreen.instance.cellWidth >> 1) - 4;
                super.offsetY = 0;
                break;
            }
            case 11: {
                frameDelay = 150;
                break;
            }
            case 8: {
                super.inset = 2;
                break;
            }
        }
        // Kind 10 is shifted a further 2 pixels on each axis beyond the kind 9 anchor.
        if (kind == 10) {
            super.offsetX += 2;
            super.offsetY += 2;
        }
    }

    /**
     * Moves the effect one frame; removes mines/traps when collision with enemies or player occurs.
     */
    public void tick(int keyState) {
        ++this.ticks;
        switch (this.kind) {
            // The anvil accelerates by halfPixel every tick. reached is needed because
            // killWithBonus moves the target above the map, which would satisfy the y test again.
            case 12: {
                super.velocityY += Actor.halfPixel;
                // Landing adds 1000 plus 1000 times the index, so after dropAnvils the first
                // landing gives 2000, the second 3000. reached keeps this from repeating.
                if (this.posY >= target.posY && !this.reached) {
                    Player.score += 1000;
                    this.reached = true;
                    this.landTick = this.ticks;
                    target.killWithBonus(nextPointIndex);
                    ++nextPointIndex;
                }
                // Returning early skips motion and animation, so the landed anvil stays in place
                // until it is removed.
                if (this.reached) {
                    if (this.ticks - this.landTick >= 30) {
                        this.remove();
                        break;
                    }
                    return;
                }
                break;
            }
            case 0: {
                // The sparkle is removed once its step counter reaches 2, the last entry of its
                // three-frame row.
                if (this.animStep == 2) {
                    this.remove();
                    break;
                }
                break;
            }
            case 8: {
                // remove() does not end the tick; the chaser loop below still runs for this beam.
                if (this.posX < 0 || this.posX > PlayScreen.instance.mapPixelWidth || this.posY < 0
                        || this.posY > PlayScreen.instance.mapPixelHeight) {
                    this.remove();
                }
                // The loop continues after a hit, so one beam can defeat several chasers in a tick
                // with bonuses 1, 2, 3.
                int combo = 1;
                for (int i = 0; i < PlayScreen.instance.enemies.size(); i++) {
                    Chaser chaser = (Chaser) PlayScreen.instance.enemies.elementAt(i);
                    if (this.collidesWith(chaser)) {
                        chaser.killWithBonus(combo);
                        ++combo;
                        this.remove();
                    }
                }
                break;
            }
            case 9: {
                for (int i = 0; i < PlayScreen.instance.enemies.size(); i++) {
                    Chaser chaser = (Chaser) PlayScreen.instance.enemies.elementAt(i);
                    // A player mine defeats only the first chaser found on its tile, then stops.
                    if (chaser.cellX == this.posX / PlayScreen.instance.cellWidth && chaser.cellY == this.posY / PlayScreen.instance.cellHeight) {
                        this.remove();
                        chaser.killWithBonus(1);
                        return;
                    }
                }
                break;
            }
            case 10: {
                // ticks << 6 reaches 7000 at tick 110 (110 × 64 = 7040; 109 gives 6976).
                if (this.ticks << 6 >= 7000) {
                    this.remove();
                }
                // Player.die returns without effect while shielded, in power mode or already
                // dying, but the mine is removed regardless.
                if (PlayScreen.instance.player.tileX == this.posX / PlayScreen.instance.cellWidth
                        && PlayScreen.instance.player.tileY == this.posY / PlayScreen.instance.cellHeight) {
                    PlayScreen.instance.player.die();
                    this.remove();
                    break;
                }
                break;
            }
            case 11: {
                // animStep is compared raw here but used modulo the row length below, so the burst
                // is removed after three advances.
                if (this.animStep == animFrames[this.animRow].length) {
                    this.remove();
                    break;
                }
                break;
            }
            case 13:
            case 14: {
                if (this.ticks > 30) {
                    this.remove();
                }
                // Pop-ups rise at 2048 per tick, i.e. 2 pixels.
                super.velocityY = -2048;
                break;
            }
        }
        this.fixedX += super.velocityX;
        super.fixedY += super.velocityY;
        if (this.kind == 12) {
            // The anvil never falls past its target, so the y test above succeeds exactly when it
            // reaches the target.
            super.fixedY = Math.min(target.fixedY, super.fixedY);
        }
        this.posX = this.fixedX >> Actor.fixedShift;
        super.posY = super.fixedY >> Actor.fixedShift;
        // Anvils and one-up pop-ups are created at screen x values already, so no isometric
        // projection is applied to them.
        if (this.kind != 12 && this.kind != 14) {
            this.screenX = PlayScreen.isoX(this.posX, super.posY);
        } else {
            this.screenX = this.posX;
        }
        // Beams are excluded because Player.fireBeam sets their frameIndex from the held power-up.
        if (this.kind != 8 && HighscoreCanvas.frameTime - super.nextTick >= frameDelay) {
            super.nextTick = HighscoreCanvas.frameTime;
            ++this.animStep;
            this.frameIndex = this.animFrames[this.animRow][this.animStep % this.animFrames[this.animRow].length];
        }
    }

    /**
     * Draws the effect at iso position plus pixel offsets.
     */
    public void draw(Graphics g, int offsetX, int offsetY) {
        // Kind 13 draws its value as centred digits at posX rather than screenX.
        if (this.kind != 13) {
            super.frames[this.frameIndex].draw(g, this.screenX + super.offsetX + offsetX, super.posY + super.offsetY
                    + offsetY, super.frames[this.frameIndex].transform);
        } else {
            HighscoreCanvas.drawText(g, PlayScreen.instance.digitFrames, "" + this.value,
                    super.posX + super.offsetX + offsetX, super.posY + super.offsetY + offsetY,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
