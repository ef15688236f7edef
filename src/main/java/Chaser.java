/*
 * Runs one maze enemy per tick. When it is within 150 pixels of the player on both axes, tick
 * turns the player's relative tile position into preferred neighbour slots. At cell-aligned
 * positions, chooseDirection combines those slots with scoreCell results into a direction code,
 * and fixed-point velocity then moves the enemy. The state field sequences a defeat: killWithBonus
 * (called from Effect and Player) parks it above the map in state 1, tick switches it to state 2
 * after 1500 ms and walks it down until its row is non-negative, and then state 0 resumes. A
 * direction change may spawn a mine through dropMine, and draw hides the enemy while it is
 * defeated or above the map.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Enemy ghost that chases the player and may drop mines.
 */
public class Chaser extends Actor {
    /**
     * Frame time of the last killWithBonus call; state 1 lasts until 1500 ms after it.
     */
    public long defeatTime;
    /**
     * Tile coordinates, recomputed from pixels at the end of every tick and by killWithBonus; mine
     * effects compare tiles against these.
     */
    public int cellX;
    public int cellY;
    /**
     * Slot indices into chooseDirection's score array (0 up, 1 down, 2 right, 3 left), or -1 when
     * unused; each listed slot gains 50 points.
     */
    public int[] candidateDirs = new int[4];
    public int pixelCellX;
    public int pixelCellY;
    /**
     * Direction codes used throughout: 0 stop, 1 up, 2 left, 5 right, 6 down. lastDirection holds
     * the previous tick's code so changes can be detected.
     */
    public int direction;
    public int lastDirection;
    /**
     * Recomputed at the start of every tick, so the constructor's mode argument only holds until
     * the first tick.
     */
    public int chasing;
    public int stuckLimit = 5;
    public int stuckCounter;
    /**
     * 0 roaming, 1 defeated and parked, 2 walking back in from above the map, 3 frozen (set by
     * Player.dropAnvils until its anvil lands).
     */
    public int state;
    /** Animation frames indexed by direction. */
    public static byte[][] moveFrames = {{2, 1, 0}, {3, 4, 5}, {6, 7, 8}, {9, 10, 11}};

    public Chaser(Scene scene, Sprite[] sprites, int type, int posX, int posY, int mode) {
        super(scene, sprites, type);
        // Places the sprite's bottom edge 12 pixels below posY.
        super.offsetY = -(super.frameHeight - 12);
        this.posX = posX;
        this.posY = posY;
        // Fixed-point copies of the position; tick integrates velocity into these and derives
        // posX/posY from them.
        this.fixedX = posX << Actor.fixedShift;
        super.fixedY = posY << Actor.fixedShift;
        this.cellX = posX / PlayScreen.instance.cellWidth;
        this.cellY = posY / PlayScreen.instance.cellHeight;
        this.chasing = mode;
    }

    /**
     * Moves the chaser; may drop mines based on randomness and difficulty.
     */
    public void tick(int keyState) {
        if (Math.abs(this.posX - PlayScreen.instance.player.posX) < 150 && Math.abs(this.posY - PlayScreen.instance.player.posY) < 150) {
            this.chasing = 1;
        } else {
            this.chasing = 0;
        }
        this.pixelCellX = Sprite.alignEven(this.posX);
        this.pixelCellY = Sprite.alignEven(this.posY);
        // Every slot is cleared, then slot 0 gets a random 0..3, so candidates[0] is never -1,
        // which chooseDirection relies on. With no target, the one random slot is the only
        // preference.
        for (int i = 0; i < 4; ++i) {
            this.candidateDirs[i] = -1;
        }
        this.candidateDirs[0] = Math.abs(HighscoreCanvas.random.nextInt() % 4);
        switch (this.chasing) {
            case 1: {
                // Every stuckLimit-th chasing tick, while more than half of floorCount is still
                // uncollected, the player-seeking slots are skipped and only the random slot
                // applies. Example: floorCount 100 with 40 collected gives 60 > 50.
                if (this.stuckCounter == this.stuckLimit && PlayScreen.instance.floorCount - PlayScreen.instance.player.pickupsCollected > PlayScreen.instance.floorCount / 2) {
                    this.stuckCounter = 0;
                    break;
                }
                ++this.stuckCounter;
                int dirIdx = 0;
                // Example: chaser at tile (3,5), player at (6,2). Right is added first (3 < 6),
                // then up (5 > 2), giving candidateDirs {2, 0, -1, -1}.
                if (this.cellX < PlayScreen.instance.player.tileX) {
                    this.candidateDirs[dirIdx++] = 2;
                }
                if (this.cellY < PlayScreen.instance.player.tileY) {
                    this.candidateDirs[dirIdx++] = 1;
                }
                if (this.cellX > PlayScreen.instance.player.tileX) {
                    this.candidateDirs[dirIdx++] = 3;
                }
                if (this.cellY > PlayScreen.instance.player.tileY) {
                    this.candidateDirs[dirIdx++] = 0;
                    break;
                }
                break;
            }
        }
        // The direction is re-chosen only when both aligned coordinates fall on cell boundaries,
        // so turns happen at tiles; between tiles the previous direction continues.
        boolean aligned = this.pixelCellX % PlayScreen.instance.cellWidth == 0 && this.pixelCellY % PlayScreen.instance.cellHeight == 0;
        if (aligned) {
            this.direction = this.chooseDirection(this.candidateDirs);
        }
        // After killWithBonus the row is -4, so this forces downward travel until the chaser
        // re-enters row 0, then resumes normal play.
        if (this.state == 2) {
            if (this.cellY < 0) {
                this.direction = 6;
            } else {
                this.state = 0;
            }
        }
        if (this.state == 1 || this.state == 3) {
            this.direction = 0;
        }
        // Each case adds 2048 and zeroes the other axis. The clamp further down caps speed at
        // 2048, i.e. 2 pixels per tick in the 1/1024-pixel unit.
        switch (this.direction) {
            case 0: {
                super.velocityX = 0;
                super.velocityY = 0;
                break;
            }
            case 1: {
                super.velocityY -= 2048;
                super.velocityX = 0;
                super.animRow = 3;
                break;
            }
            case 2: {
                super.velocityX -= 2048;
                super.velocityY = 0;
                super.animRow = 1;
                break;
            }
            case 5: {
                super.velocityX += 2048;
                super.velocityY = 0;
                super.animRow = 0;
                break;
            }
            case 6: {
                super.velocityY += 2048;
                super.velocityX = 0;
                super.animRow = 2;
                break;
            }
        }
        // On a change, frameDelay 0 lets the next animation check advance at once, and there is a
        // 1-in-5 chance of a mine. Straight travel animates every 150 ms.
        if (this.direction != this.lastDirection) {
            frameDelay = 0;
            int chance = Math.abs(Actor.random.nextInt()) % 5;
            if (chance == 0) {
                this.dropMine();
            }
        } else {
            frameDelay = 150;
        }
        this.lastDirection = this.direction;
        // Checked after the direction is forced to 0, so the chaser still stands still on the tick
        // the state flips to 2.
        if (this.state == 1 && HighscoreCanvas.frameTime - this.defeatTime >= 1500) {
            this.state = 2;
        }
        if (HighscoreCanvas.frameTime - super.nextTick >= frameDelay) {
            super.nextTick = HighscoreCanvas.frameTime;
            // animStep wraps at the row length of 3; animRow comes from the direction switch
            // above.
            this.animStep = (this.animStep + 1) % this.moveFrames[super.animRow].length;
            this.frameIndex = this.moveFrames[super.animRow][this.animStep];
        }
        // Outside play state 2 the row is reset and no movement is integrated, although screen and
        // cell values are still refreshed below.
        if (PlayScreen.instance.gameState != 2) {
            super.animRow = 0;
        }
        if (PlayScreen.instance.gameState == 2) {
            super.velocityX = Math.max(-2048, Math.min(2048, super.velocityX));
            super.velocityY = Math.max(-2048, Math.min(2048, super.velocityY));
            this.fixedX += super.velocityX;
            super.fixedY += super.velocityY;
            this.posX = this.fixedX >> Actor.fixedShift;
            super.posY = super.fixedY >> Actor.fixedShift;
        }
        this.screenX = PlayScreen.isoX(this.posX, super.posY);
        this.cellX = this.posX / PlayScreen.instance.cellWidth;
        this.cellY = super.posY / PlayScreen.instance.cellHeight;
    }

    /**
     * Drops a mine when allowed by difficulty and state.
     */
    public void dropMine() {
        // A mine needs a roaming chaser, a tile whose value is 0, and level count plus the
        // difficulty offset above 10.
        if (this.state == 0 && PlayScreen.instance.tileOrMinusOne(this.cellX, this.cellY) == 0
                && PlayScreen.instance.levelCount + PlayScreen.difficultyOffsets[PlayScreen.difficulty] > 10) {
            // Kind 10 is anchored at the tile origin; Effect kills the player when the player's
            // tile matches it.
            new Effect(super.scene, PlayScreen.instance.trapFrames, 2, this.cellX * PlayScreen.instance.cellWidth,
                    this.cellY * PlayScreen.instance.cellHeight, 10);
        }
    }

    /**
     * Defeats the chaser: awards bonus points, shows a particle burst and moves it above the map.
     */
    public void killWithBonus(int bonusPoints) {
        SoundPlayer.play(6, false);
        // Three hit bursts (kind 11), each jittered by nextInt() % 8, i.e. -7 to 7 pixels.
        for (int i = 0; i < 3; ++i) {
            new Effect(super.scene, PlayScreen.instance.hitFrames, 100, this.posX + 15 + Actor.random.nextInt()
                    % 8, super.posY + Actor.random.nextInt() % 8, 11);
        }
        // A bonus of 3 adds 3000 points; callers pass a rising index to reward successive defeats.
        Player.score += 1000 * bonusPoints;
        this.state = 1;
        this.defeatTime = HighscoreCanvas.frameTime;
        this.direction = 0;
        super.velocityX = 0;
        super.velocityY = 0;
        // Parks the chaser in the middle column, 4 rows above the map. cellY becomes -4, which
        // hides it in draw and drives the state 2 descent.
        this.posX = (PlayScreen.instance.mapCols >> 1) * PlayScreen.instance.cellWidth;
        super.posY = -(PlayScreen.instance.cellHeight * 4);
        // The fixed-point copies must match, otherwise the next integration would rebuild
        // posX/posY from the old position.
        this.fixedX = this.posX << Actor.fixedShift;
        super.fixedY = super.posY << Actor.fixedShift;
        this.screenX = PlayScreen.isoX(this.posX, super.posY);
        this.cellX = this.posX / PlayScreen.instance.cellWidth;
        this.cellY = super.posY / PlayScreen.instance.cellHeight;
    }

    /**
     * Scores a candidate cell for the AI: off-map cells score very negatively; walkable cells
     * score positively, others negatively.
     */
    public int scoreCell(int checkX, int checkY) {
        int result = 0;
        // An off-map cell scores -1000. A cell for which isOpen is true scores +100, any other
        // cell -500.
        if (checkX < 0 || checkX >= PlayScreen.instance.mapCols || checkY < 0 || checkY >= PlayScreen.instance.mapRows) {
            result -= 1000;
        }
        if (PlayScreen.instance.isOpen(checkX, checkY)) {
            result += 100;
        } else {
            result -= 500;
        }
        return result;
    }

    /**
     * Picks the direction with the best score.
     */
    public int chooseDirection(int[] candidates) {
        // The slot opposite the current direction takes the -200 penalty.
        int reversal = PlayScreen.reverseSlot(this.direction);
        int bestDir = 0;
        int[] scores = new int[4];
        // The slot order (up, down, right, left) matches the slot indices written into
        // candidateDirs by tick.
        scores[0] = this.scoreCell(this.cellX, this.cellY - 1);
        scores[1] = this.scoreCell(this.cellX, this.cellY + 1);
        scores[2] = this.scoreCell(this.cellX + 1, this.cellY);
        scores[3] = this.scoreCell(this.cellX - 1, this.cellY);
        // Example: up, right and left open (100 each), down blocked (-500), candidate slot 2,
        // moving right so left is the reversal. The scores become {100, -500, 150, -100}, so slot
        // 2 (right) wins.
        for (int i = 0; i < 4; ++i) {
            if (this.candidateDirs[i] != -1) {
                scores[this.candidateDirs[i]] += 50;
            }
        }
        scores[reversal] -= 200;
        // Starts from candidates[0] and replaces it only with a strictly higher score, so ties
        // keep the first preferred slot.
        int best = candidates[0];
        int bestScore = scores[best];
        for (int i = 0; i < scores.length; ++i) {
            if (scores[i] > bestScore) {
                best = i;
                bestScore = scores[i];
            }
        }
        // Converts the winning slot to a direction code: up 1, down 6, right 5, left 2.
        switch (best) {
            case 0: {
                bestDir = 1;
                break;
            }
            case 1: {
                bestDir = 6;
                break;
            }
            case 2: {
                bestDir = 5;
                break;
            }
            case 3: {
                bestDir = 2;
                break;
            }
        }
        return bestDir;
    }

    /**
     * Draws the chaser plus shadow, unless just defeated or above the map.
     */
    public void draw(Graphics g, int offsetX, int offsetY) {
        // Hidden during state 1 and while cellY is negative, including the descent from the
        // parking row.
        if (this.state != 1 && this.cellY > -1) {
            // The shadow is drawn first, near the sprite's bottom edge and 4 pixels right of
            // screenX.
            PlayScreen.instance.shadowIcon.draw(g, this.screenX + offsetX + 4, super.posY + super.offsetY + offsetY
                    + super.frameHeight - 2, super.frames[this.frameIndex].transform);
            super.frames[this.frameIndex].draw(g, this.screenX + super.offsetX + offsetX, super.posY + super.offsetY
                    + offsetY, super.frames[this.frameIndex].transform);
        }
    }
}
