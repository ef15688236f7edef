import javax.microedition.lcdui.Graphics;

/**
 * The player-controlled Pacman-like actor.
 */
public class Player extends Actor {
    /** Direction of travel for the current tile (0: none). */
    public int moveDir;
    /** Direction to take when the next intersection is reached. */
    public int nextDir;
    /** Tile column the player is on. */
    public int tileX;
    /** Tile row the player is on. */
    public int tileY;
    /** X column the player was on last tick. */
    public int prevTileX;
    /** Y row the player was on last tick. */
    public int prevTileY;
    /** Grid-aligned pixel X used for intersection checks. */
    public int cellX;
    /** Grid-aligned pixel Y used for intersection checks. */
    public int cellY;
    /** Number of pickup tiles collected. */
    public int pickupsCollected = 0;
    /** Current total player score. */
    public static int score = 0;
    /** Score required for the next extra life (raised by 100000 each time). */
    public static int nextExtraLifeScore = 0;
    /** Score at the end of the previous tick; used to detect changes. */
    public int lastScore = 0;
    /** Remaining lives. */
    public static int lives = 3;
    /** Type of power-up currently held (-1 = none). */
    public static int heldPowerUp = -1;
    /** True while the power mode started by startPowerMode is active. */
    private boolean powerMode;
    /** Timestamp when power mode began. */
    private long powerModeTime;
    /** X offset for drawing (e.g. shifted in power mode). */
    private int drawOffsetX;
    /** Y offset for drawing. */
    private int drawOffsetY;
    /** True while shielded from enemies. */
    private boolean shielded;
    /** Timestamp when shield was activated. */
    private long shieldTime;
    /** True while the death animation is playing. */
    public boolean dying;
    /** Timestamp when death animation started. */
    private long deathTime;
    /** 1 while the player is dead, 0 otherwise. */
    public int deathState;
    /** Animation frames indexed by animation row. */
    public static byte[][] animFrames = {
        {0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11}, {12, 13, 14, 15},
        {17, 18, 19, 20}, {16}
    };

    /**
     * Raises the sprite so its bottom edge sits 12 pixels below posY, e.g. frameHeight 20 gives
     * offsetY -8. nextDir 5 starts the player heading right.
     */
    public Player(Scene scene, Sprite[] sprites, int type) {
        super(scene, sprites, type);
        super.offsetY = -(super.frameHeight - 12);
        super.offsetX = 2;
        this.nextDir = 5;
    }

    /**
     * Returns the current key state while playing, otherwise 0.
     */
    public int getInput() {
        if (PlayScreen.instance.gameState == 2) {
            return Actor.game.keyState;
        }
        return 0;
    }

    /**
     * Moves the player each frame; checks for collisions with power-ups and pickup tiles.
     * If <code>keyState</code> is non-zero the player switches direction at the next valid intersection.
     */
    public void tick(int keyState) {
        // tickCount counts ticks; draw() uses its bit 1 to blink every two ticks.
        super.tickCount++;
        if (PlayScreen.instance.gameState == 2) {
            // Power-ups are collected only while gameState is 2. Kinds 4 and 7 take effect at
            // once; any other kind replaces the one held in heldPowerUp, so only one is held at
            // a time.
            if (PlayScreen.instance.powerUp != null && this.collidesWith(PlayScreen.instance.powerUp)) {
                PlayScreen.instance.needsFullRedraw = true;
                new Effect(super.scene, PlayScreen.instance.pickupFrames, 30, PlayScreen.instance.powerUp.posX, PlayScreen.instance.powerUp.posY, 0);
                SoundPlayer.play(1, false);
                if (PlayScreen.instance.powerUp.kind == 4) {
                    score += 10000;
                } else if (PlayScreen.instance.powerUp.kind == 7) {
                    SoundPlayer.play(4, false);
                    new Effect(super.scene, PlayScreen.instance.oneUpFrames, 400, this.screenX + 10, super.posY, 14);
                    lives++;
                } else {
                    heldPowerUp = PlayScreen.instance.powerUp.kind;
                }
                PlayScreen.instance.powerUp.remove();
                PlayScreen.instance.powerUp = null;
            }
        }
        // The snapped positions feed the grid-alignment tests below.
        this.cellX = Sprite.alignTo4(this.posX);
        this.cellY = Sprite.alignTo4(super.posY);
        // Key bits: 16 right (5), 8 left (2), 2 up (1), 4 down (6). When several keys are held the
        // later test wins, so down beats up and up beats left and right.
        if ((keyState & 16) != 0) {
            this.nextDir = 5;
        }
        if ((keyState & 8) != 0) {
            this.nextDir = 2;
        }
        if ((keyState & 2) != 0) {
            this.nextDir = 1;
        }
        if ((keyState & 4) != 0) {
            this.nextDir = 6;
        }
        // Bit 32 spends the held power-up and is ignored while dead. heldPowerUp is cleared only
        // after dispatch because fireBeam reads it.
        if ((keyState & 32) != 0 && this.deathState != 1 && heldPowerUp != -1) {
            switch (heldPowerUp) {
                case 1:
                    this.dropMine();
                    break;
                case 2:
                    this.startPowerMode();
                    break;
                case 3:
                    this.fireBeam();
                    break;
                case 5:
                    this.activateShield();
                    break;
                case 6:
                    this.dropAnvils();
                    break;
            }
            heldPowerUp = -1;
            PlayScreen.instance.needsFullRedraw = true;
        }
        // On a cell-aligned position the player stops unless isOpen is true for the tile ahead.
        // The middle row (mapRows >> 1) never blocks horizontal moves, so the player can run off
        // either side.
        if (this.cellX % PlayScreen.instance.cellWidth == 0 && this.cellY % PlayScreen.instance.cellHeight == 0) {
            switch (this.moveDir) {
                case 1:
                    if (!PlayScreen.instance.isOpen(this.tileX, this.tileY - 1)) {
                        this.moveDir = 0;
                    }
                    break;
                case 2:
                    if (!PlayScreen.instance.isOpen(this.tileX - 1, this.tileY) && this.tileY != PlayScreen.instance.mapRows >> 1) {
                        this.moveDir = 0;
                    }
                    break;
                case 5:
                    if (!PlayScreen.instance.isOpen(this.tileX + 1, this.tileY) && this.tileY != PlayScreen.instance.mapRows >> 1) {
                        this.moveDir = 0;
                    }
                    break;
                case 6:
                    if (!PlayScreen.instance.isOpen(this.tileX, this.tileY + 1)) {
                        this.moveDir = 0;
                    }
                    break;
            }
        }
        // Reversing on the current axis, or starting from rest, is allowed anywhere. A turn onto
        // the other axis waits until the player is column-aligned (vertical turns) or row-aligned
        // (horizontal turns).
        switch (this.nextDir) {
            case 1:
                if ((this.moveDir == 6 || this.moveDir == 0) && PlayScreen.instance.isOpen(this.tileX, this.tileY - 1)) {
                    this.moveDir = 1;
                    break;
                } else if (this.cellX % PlayScreen.instance.cellWidth == 0 && PlayScreen.instance.isOpen(this.tileX, this.tileY - 1)) {
                    this.moveDir = 1;
                    break;
                }
                break;
            case 2:
                if ((this.moveDir == 5 || this.moveDir == 0) && (PlayScreen.instance.isOpen(this.tileX - 1, this.tileY) || this.tileY == PlayScreen.instance.mapRows >> 1)) {
                    this.moveDir = 2;
                    break;
                } else if (this.cellY % PlayScreen.instance.cellHeight == 0 && (PlayScreen.instance.isOpen(this.tileX - 1, this.tileY) || this.tileY == PlayScreen.instance.mapRows >> 1)) {
                    this.moveDir = 2;
                    break;
                }
                break;
            case 5:
                if ((this.moveDir == 2 || this.moveDir == 0) && (PlayScreen.instance.isOpen(this.tileX + 1, this.tileY) || this.tileY == PlayScreen.instance.mapRows >> 1)) {
                    this.moveDir = 5;
                    break;
                } else if (this.cellY % PlayScreen.instance.cellHeight == 0 && (PlayScreen.instance.isOpen(this.tileX + 1, this.tileY) || this.tileY == PlayScreen.instance.mapRows >> 1)) {
                    this.moveDir = 5;
                    break;
                }
                break;
            case 6:
                if ((this.moveDir == 1 || this.moveDir == 0) && PlayScreen.instance.isOpen(this.tileX, this.tileY + 1)) {
                    this.moveDir = 6;
                    break;
                } else if (this.cellX % PlayScreen.instance.cellWidth == 0 && PlayScreen.instance.isOpen(this.tileX, this.tileY + 1)) {
                    this.moveDir = 6;
                    break;
                }
                break;
        }
        // Wraps through the tunnel beyond the visible map. For example, with mapCols 20, passing
        // column -4 reappears at 24, and passing 23 reappears at -4.
        if (this.tileX < -3) {
            placeAt(PlayScreen.instance.mapCols + 4, this.tileY);
        } else if (this.tileX > PlayScreen.instance.mapCols + 3) {
            placeAt(-4, this.tileY);
        }
        if (this.deathState == 1) {
            this.moveDir = 0;
        }
        // Velocities are in 1/1024 pixel; after the clamp below each direction moves 4 pixels per
        // tick. animRow selects the animation row: 0 right, 1 left, 2 down, 3 up. Stopping keeps
        // the last row.
        switch (this.moveDir) {
            case 0:
                super.velocityX = 0;
                super.velocityY = 0;
                break;
            case 1:
                super.velocityY -= 4096;
                super.velocityX = 0;
                super.animRow = 3;
                break;
            case 2:
                super.velocityX -= 4096;
                super.velocityY = 0;
                super.animRow = 1;
                break;
            case 5:
                super.velocityX += 4096;
                super.velocityY = 0;
                super.animRow = 0;
                break;
            case 6:
                super.velocityY += 4096;
                super.velocityX = 0;
                super.animRow = 2;
                break;
        }
        // Power mode lasts 5000 ms and shows row 4. When it ends, facing resets to row 0.
        if (this.powerMode) {
            if (HighscoreCanvas.frameTime - this.powerModeTime >= 5000) {
                super.animRow = 0;
                this.powerMode = false;
            } else {
                super.animRow = 4;
            }
        }
        if (this.shielded) {
            if (HighscoreCanvas.frameTime - this.shieldTime >= 5000) {
                this.shielded = false;
            }
        }
        // Respawn or game over comes 2000 ms after death. dying stays true until 4000 ms, so for
        // 2000 ms after respawn die() returns early and the chaser check is skipped. With no lives
        // left deathState stays 1; the gameState test stops the game-over setup from repeating.
        if (this.dying) {
            if (HighscoreCanvas.frameTime - this.deathTime >= 2000 && this.deathState == 1) {
                if (lives == 0 && PlayScreen.instance.gameState != 4) {
                    Actor.game.keyState = 0;
                    SoundPlayer.stop(8);
                    PlayScreen.instance.gameState = 4;
                    PlayScreen.instance.waitingResult = true;
                    PlayScreen.instance.dialogTime = HighscoreCanvas.frameTime;
                } else {
                    this.deathState = 0;
                    super.animRow = 0;
                    placeAt(PlayScreen.instance.centerCol, PlayScreen.instance.centerRow);
                }
            }
            if (HighscoreCanvas.frameTime - this.deathTime >= 4000) {
                this.dying = false;
            }
        }
        // The dead row 5 overrides any row set above.
        if (this.deathState == 1) {
            super.animRow = 5;
        }
        // animStep acts as the frame counter here and wraps at the current row's length. Row 5 has
        // one frame, so its index stays 0.
        if (HighscoreCanvas.frameTime - super.nextTick >= frameDelay) {
            super.nextTick = HighscoreCanvas.frameTime;
            this.animStep = (this.animStep + 1) % this.animFrames[super.animRow].length;
            this.frameIndex = this.animFrames[super.animRow][this.animStep];
        }
        if (PlayScreen.instance.gameState == 2) {
            if (!this.dying) {
                for (int i = 0; i < PlayScreen.instance.enemies.size(); i++) {
                    Chaser chaser = (Chaser) PlayScreen.instance.enemies.elementAt(i);
                    // Chasers in states 1, 2 and 3 cannot hurt the player. Comparing the previous
                    // tile as well catches a chaser standing where the player was one tick
                    // earlier.
                    if (chaser.state != 3 && chaser.state != 1 && chaser.state != 2 && (this.tileX == chaser.cellX && this.tileY == chaser.cellY || this.prevTileX == chaser.cellX && this.prevTileY == chaser.cellY)) {
                        // killWithBonus adds 1000 times the index, and startPowerMode resets the
                        // index to 1. Successive touches in one power mode therefore score 1000,
                        // 2000, 3000.
                        if (this.powerMode) {
                            chaser.killWithBonus(Effect.nextPointIndex++);
                        } else {
                            this.die();
                        }
                    }
                }
            }
            super.velocityX = Math.max(-4096, Math.min(4096, super.velocityX));
            super.velocityY = Math.max(-4096, Math.min(4096, super.velocityY));
            // Fixed-point accumulate, e.g. fixedX 40960 gives posX 40.
            this.fixedX += super.velocityX;
            super.fixedY += super.velocityY;
            this.posX = this.fixedX >> Actor.fixedShift;
            super.posY = super.fixedY >> Actor.fixedShift;
        }
        this.screenX = PlayScreen.isoX(this.posX, super.posY);
        // The previous tile is saved before the new one is computed; the chaser test relies on
        // both.
        this.prevTileX = this.tileX;
        this.prevTileY = this.tileY;
        this.tileX = this.posX / PlayScreen.instance.cellWidth;
        this.tileY = super.posY / PlayScreen.instance.cellHeight;
        // Tile 2 is a pickup. It is cleared so it counts once, and pickupsCollected holds the count
        // that Chaser compares with floorCount.
        switch (PlayScreen.instance.tileOrZero(this.tileX, this.tileY)) {
            case 2:
                PlayScreen.instance.setTile(this.tileX, this.tileY, 0);
                ++this.pickupsCollected;
                SoundPlayer.play(9, false);
                score += 250;
                PlayScreen.instance.needsFullRedraw = true;
                new Effect(super.scene, PlayScreen.instance.pickupFrames, 30, this.tileX * PlayScreen.instance.cellWidth + (PlayScreen.instance.cellWidth >> 1) + 6,
                        this.tileY * PlayScreen.instance.cellHeight + (PlayScreen.instance.cellHeight >> 1), 0);
                break;
        }
        if (score != this.lastScore) {
            PlayScreen.instance.needsFullRedraw = true;
            // A pop-up appears only for gains above 250, so a single pickup shows no number.
            if (score - this.lastScore > 250) {
                new Effect(super.scene, PlayScreen.instance.pickupFrames, 400, this.screenX + super.frameWidth,
                        super.posY, 13).value = score - this.lastScore;
            }
            // At most one life per score change. If a jump crosses several thresholds, the rest
            // are awarded on later changes.
            if (score >= nextExtraLifeScore) {
                new Effect(super.scene, PlayScreen.instance.oneUpFrames, 400, this.screenX + 10, super.posY,
                        14);
                nextExtraLifeScore += 100000;
                ++lives;
            }
        }
        this.lastScore = score;
    }

    /**
     * Fire a straight beam in the current direction.
     */
    public void fireBeam() {
        SoundPlayer.play(2, false);
        Actor beam = new Effect(super.scene, PlayScreen.instance.weaponFrames, 30, this.posX + (super.frameWidth >> 1),
                super.posY, 8);
        // Direction comes from the animation row; 7168 gives 7 pixels per tick. Rows 4 and 5 match
        // no case and leave the beam without velocity.
        switch (super.animRow) {
            case 0:
                beam.velocityX = 7168;
                break;
            case 1:
                beam.velocityX = -7168;
                break;
            case 2:
                beam.velocityY = 7168;
                break;
            case 3:
                beam.velocityY = -7168;
                break;
        }
        // This runs before tick() clears heldPowerUp, so the held kind 3 selects frame 2.
        beam.frameIndex = heldPowerUp - 1;
    }

    /**
     * Drops an anvil onto every chaser.
     */
    public void dropAnvils() {
        SoundPlayer.play(2, false);
        // Resetting the index makes anvil kills score 1000, 2000, and so on in the order the
        // anvils land.
        Effect.nextPointIndex = 1;
        for (int i = 0; i < PlayScreen.instance.enemies.size(); i++) {
            Chaser ghost = (Chaser) PlayScreen.instance.enemies.elementAt(i);
            // The anvil starts at y -50 above the chaser's screen x. State 3 holds the chaser
            // still until the anvil lands.
            Effect anvil = new Effect(super.scene, PlayScreen.instance.anvilFrames, 200, ghost.screenX + (ghost.frameWidth >> 1), -50, 12);
            anvil.target = ghost;
            ghost.state = 3;
        }
    }

    /**
     * Starts the 5-second power mode in which touching a chaser defeats it; the start time is kept in {@link #powerModeTime}.
     */
    public void startPowerMode() {
        SoundPlayer.play(2, false);
        // Restarts the touch combo at 1 for this power mode.
        Effect.nextPointIndex = 1;
        this.powerMode = true;
        this.powerModeTime = HighscoreCanvas.frameTime;
    }

    /**
     * Activate a 5-second protective shield against chaser contact.
     */
    public void activateShield() {
        SoundPlayer.play(2, false);
        this.shielded = true;
        this.shieldTime = HighscoreCanvas.frameTime;
    }

    /**
     * Drop a mine at the current tile.
     */
    public void dropMine() {
        SoundPlayer.play(2, false);
        // Anchored at the tile origin. Effect kind 9 kills the first chaser found on that tile.
        new Effect(super.scene, PlayScreen.instance.weaponFrames, 2, this.tileX * PlayScreen.instance.cellWidth,
                this.tileY * PlayScreen.instance.cellHeight, 9);
    }

    /**
     * Teleports the player to the given tile grid position, snapping the pixel coordinates to the tile origin.
     *
     * @param tileX target tile column
     * @param tileY target tile row
     */
    public void placeAt(int tileX, int tileY) {
        // The fixed-point accumulators are reset as well, otherwise the next tick's integration
        // would restore the old position. Example: cellWidth 12, tileX 3 gives 36864, so posX is
        // 36. Velocity is left unchanged.
        this.fixedX = tileX * (PlayScreen.instance.cellWidth << Actor.fixedShift);
        this.tileX = tileX;
        this.tileY = tileY;
        super.fixedY = tileY * (PlayScreen.instance.cellHeight << Actor.fixedShift);
        this.posX = this.fixedX >> Actor.fixedShift;
        super.posY = super.fixedY >> Actor.fixedShift;
        this.screenX = PlayScreen.isoX(this.posX, super.posY);
    }

    /**
     * Deducts a life and starts the death animation. Does nothing when shielded, in power mode or already dying.
     */
    public void die() {
        // Also skipped while dying, which covers the 2000 ms after respawn.
        if (this.shielded || this.powerMode || this.dying) {
            return;
        }
        SoundPlayer.play(3, false);
        --lives;
        PlayScreen.instance.needsFullRedraw = true;
        this.moveDir = 0;
        // Clearing nextDir keeps the player still after respawn until a key is pressed.
        this.nextDir = 0;
        this.velocityX = 0;
        this.velocityY = 0;
        this.deathState = 1;
        this.powerMode = false;
        this.dying = true;
        this.deathTime = HighscoreCanvas.frameTime;
    }

    /**
     * Draws the player at iso position plus pixel offsets (offsetX, offsetY), blinking while dying or shielded.
     */
    public void draw(Graphics g, int offsetX, int offsetY) {
        if (this.powerMode) {
            // Centres the wider power-mode frame: (width - frames[0].width) >> 1, e.g. 28 and 20
            // give -4.
            this.drawOffsetX = -(super.frames[this.frameIndex].width - super.frames[0].width >> 1);
            this.drawOffsetY = -5;
        } else {
            this.drawOffsetX = 0;
            this.drawOffsetY = 0;
        }
        if (super.animRow == 5) {
            this.drawOffsetY = 5;
        }
        boolean shouldShow = (super.tickCount & 0x2) == 0x2;
        // Drawn normally while alive and throughout death. During the period after respawn it is
        // drawn only on alternate pairs of ticks.
        if (!this.dying || this.deathState == 1 || shouldShow) {
            PlayScreen.instance.shadowIcon.draw(g, this.screenX + offsetX + 4 + super.offsetX, super.posY + super.offsetY
                    + offsetY + super.frameHeight - 2, super.frames[this.frameIndex].transform);
            // While shielded only the shadow shows for the first 3500 ms; the sprite then blinks
            // for the last 1500 ms.
            if (!this.shielded || shouldShow && HighscoreCanvas.frameTime - this.shieldTime >= 3500) {
                super.frames[this.frameIndex].draw(g, this.screenX + super.offsetX + offsetX + this.drawOffsetX,
                        super.posY + super.offsetY + offsetY + this.drawOffsetY, super.frames[this.frameIndex].transform);
            }
        }
    }
}
