/*
 * Drives whole games through the canvas: starting level 1, clearing a level, the level-5 bonus
 * level, map building, pick-ups, held items, the minimap key and pausing. The helpers write
 * PlayScreen's map, timers and player fields directly, then wait for the frame loop to react.
 * Because the game runs on its own thread, most checks are waits with a timeout rather than
 * immediate asserts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** New game, playing a level, power-ups and the in-game keys. */
public class PlayTest extends FromMainMenuTest {

    @Test
    public void newGameReachesLevelOneReadyAndADirectionKeyStartsPlay() throws Exception {
        PlayScreen ps = newGame("New game", "Easy");
        // New game leaves the seed at -1, and Easy is difficulty 0.
        assertEquals(-1, PlayScreen.seed);
        assertEquals(0, PlayScreen.difficulty);
        assertSame(game, current());
        assertSame(ps, game.currentState);
        startPlay(ps);
    }

    @Test
    public void collectingEveryCheeseCompletesTheLevelWithTheTimeBonus() throws Exception {
        PlayScreen ps = newGame("New game", "Easy");
        // The map is cut down to two cheese tiles just right of the centre, with floorCount set to
        // match. startPlay's right key then walks the player over both.
        clearCheese(ps);
        ps.setTile(ps.centerCol + 1, ps.centerRow, 2);
        ps.setTile(ps.centerCol + 2, ps.centerRow, 2);
        ps.floorCount = 2;
        startPlay(ps);
        waitFor("level complete", () -> ps.gameState == 5);
        assertEquals(2, ps.player.pickupsCollected);
        assertTrue(ps.bonus > 0);
        // Each cheese is worth 250: the score equals 2 × 250 plus the time bonus, starting from 0.
        assertEquals(2 * 250 + ps.bonus, Player.score);
        press(Canvas.KEY_NUM5);
        waitFor("level 2 ready", () -> ps.levelCount == 2 && ps.gameState == 1);
        // Advancing to level 2 moves to pattern index 1.
        assertEquals(1, ps.currentPattern);
    }

    @Test
    public void everyFifthLevelIsABonusLevelThatEndsAfter45SecondsWithNoTimeBonus()
            throws Exception {
        PlayScreen ps = newGame("New game", "Normal");
        // Marking level 4 complete lets the advance key jump straight to level 5.
        ps.levelCount = 4;
        ps.gameState = 5;
        press(Canvas.KEY_NUM5);
        waitFor("level 5 ready", () -> ps.levelCount == 5 && ps.gameState == 1);
        Thread.sleep(200);
        assertTrue(ps.bonusLevel);
        // Level 5 uses pattern 4, a 14-column map and no enemies.
        assertEquals(4, ps.currentPattern);
        assertEquals(14, ps.mapCols);
        assertEquals(0, ps.enemies.size());
        startPlay(ps);
        int score = Player.score;
        // Backdating levelStartTime by 45050 ms puts the level just past 45 s, which ends it.
        ps.levelStartTime = HighscoreCanvas.frameTime - 45050;
        waitFor("level complete", () -> ps.gameState == 5);
        // The bonus level adds no time bonus, so the score is unchanged.
        assertEquals(0, ps.bonus);
        assertEquals(score, Player.score);
    }

    @Test
    public void buildMapCountsEachCheeseTileOnce() throws Exception {
        PlayScreen ps = newGame("New game", "Hard");
        // Hard's map is 30 columns wide.
        assertEquals(30, ps.mapCols);
        assertEquals(countCheese(ps), ps.floorCount);
        ps.bonusLevel = true;
        ps.buildMap(14, 14, 0);
        // The 14 × 14 map must give floorCount 196 − 49 = 147, and a direct count of value-2 tiles
        // must agree, so no tile is counted twice.
        assertEquals(14 * 14 - 7 * 7, ps.floorCount);
        assertEquals(countCheese(ps), ps.floorCount);
    }

    @Test
    public void takingThePickUpGivesPointsALifeOrAHeldItem() throws Exception {
        PlayScreen ps = newGame("New game", "Easy");
        startPlay(ps);
        int score = Player.score;
        // Pick-up kinds 4, 7 and 1 give 10000 points, one life and held item 1.
        takePickUp(ps, 4);
        assertEquals(score + 10000, Player.score);
        int lives = Player.lives;
        takePickUp(ps, 7);
        assertEquals(lives + 1, Player.lives);
        takePickUp(ps, 1);
        assertEquals(1, Player.heldPowerUp);
        press(Canvas.KEY_NUM5);
        // The fire key spends held item 1, which puts a kind-9 effect on the map and sets the hold
        // back to -1.
        waitFor("the mine", () -> hasEffect(ps, 9));
        assertEquals(-1, Player.heldPowerUp);
    }

    @Test
    public void eachHeldItemDoesItsOwnWork() throws Exception {
        PlayScreen ps = newGame("New game", "Normal");
        startPlay(ps);
        // The player is held left of the centre, and every chaser is put in state 3 before the
        // items are spent.
        holdPlayer(ps, ps.centerCol - 2);
        for (int i = 0; i < ps.enemies.size(); i++) {
            ((Chaser) ps.enemies.elementAt(i)).state = 3;
        }

        spend(2);
        // The player's animation row reads 4 while power mode lasts.
        waitFor("power mode", () -> ps.player.animRow == 4);

        spend(3);
        waitFor("the beam", () -> hasEffect(ps, 8));

        int score = Player.score;
        spend(6);
        waitFor("the anvils", () -> hasEffect(ps, 12));
        waitFor("the chasers hit", () -> ((Chaser) ps.enemies.elementAt(0)).state == 1
                && ((Chaser) ps.enemies.elementAt(1)).state == 1);
        // Item 6 brings kind-12 effects, both chasers end in state 1, and the score rises by 5000.
        assertEquals(score + 1000 + 1000 + 1000 + 2000, Player.score);

        waitFor("power mode over", () -> ps.player.animRow != 4);
        spend(5);
        Chaser chaser = (Chaser) ps.enemies.elementAt(0);
        int lives = Player.lives;
        chaser.state = 0;
        // After item 5, a chaser in state 0 placed on the player costs no life within 300 ms.
        moveOnto(chaser, ps.player);
        Thread.sleep(300);
        assertEquals(lives, Player.lives);
    }

    @Test
    public void starTogglesTheMinimapAndTheLeftSoftKeyPausesUntilBack() throws Exception {
        PlayScreen ps = newGame("New game", "Easy");
        startPlay(ps);
        boolean minimap = PlayScreen.showMinimap;
        press(Canvas.KEY_STAR);
        // Star flips showMinimap within the press helper's 150 ms hold.
        assertEquals(!minimap, PlayScreen.showMinimap);

        // The left soft key (-6) sets exitRequested and shows the main menu. frameTime moves by at
        // most 50 ms over 300 ms, so the frame clock has stopped.
        press(-6);
        waitFor("the main menu", () -> current() == game.mainMenu);
        assertTrue(ps.exitRequested);
        long time = HighscoreCanvas.frameTime;
        Thread.sleep(300);
        assertEquals(time, HighscoreCanvas.frameTime, 50);
        // Back from the main menu returns to the running game, still in state 2.
        game.commandAction(HighscoreCanvas.backCmd, game.mainMenu);
        waitFor("the game", () -> current() == game && !ps.exitRequested);
        assertEquals(2, ps.gameState);

        MainMidlet midlet = (MainMidlet) game.midlet;
        // pauseApp also sets exitRequested. startApp clears it, asks for a full redraw, and the
        // frame clock advances again.
        midlet.pauseApp();
        assertTrue(ps.exitRequested);
        ps.needsFullRedraw = false;
        midlet.startApp();
        assertFalse(ps.exitRequested);
        assertTrue(ps.needsFullRedraw);
        time = HighscoreCanvas.frameTime;
        Thread.sleep(200);
        assertTrue(HighscoreCanvas.frameTime > time);
    }

    /**
     * Sets every tile of value 2 to 0 but leaves floorCount unchanged, so callers set it
     * themselves.
     */
    static void clearCheese(PlayScreen ps) {
        for (int x = 0; x < ps.mapCols; x++) {
            for (int y = 0; y < ps.mapRows; y++) {
                if (ps.map[x][y] == 2) {
                    ps.map[x][y] = 0;
                }
            }
        }
    }

    static int countCheese(PlayScreen ps) {
        int count = 0;
        for (int x = 0; x < ps.mapCols; x++) {
            for (int y = 0; y < ps.mapRows; y++) {
                if (ps.map[x][y] == 2) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Looks only in objects, not in pendingAdd; countTraps in LivesTest also checks pendingAdd.
     */
    static boolean hasEffect(PlayScreen ps, int kind) {
        for (int i = 0; i < ps.objects.size(); i++) {
            Object actor = ps.objects.elementAt(i);
            if (actor instanceof Effect && ((Effect) actor).kind == kind) {
                return true;
            }
        }
        return false;
    }

    /** Stops the player on the middle row, away from the map centre. */
    static void holdPlayer(PlayScreen ps, int col) throws Exception {
        // Both directions are cleared before placeAt, and each sleep gives the frame loop time to
        // apply the step.
        ps.player.nextDir = 0;
        ps.player.moveDir = 0;
        Thread.sleep(100);
        ps.player.placeAt(col, ps.centerRow);
        Thread.sleep(100);
    }

    /** Waits for the next pick-up launched from the map centre, then walks onto it. */
    static void takePickUp(PlayScreen ps, int kind) throws Exception {
        holdPlayer(ps, ps.centerCol - 2);
        // Backdating lastSpawnTime by 13000 ms is what the wait below relies on to see a pick-up
        // appear.
        ps.lastSpawnTime = HighscoreCanvas.frameTime - 13000;
        waitFor("a pick-up", () -> ps.powerUp != null);
        // The kind is changed after launch, then the player is set on the centre tile the pick-up
        // launches from.
        ps.powerUp.kind = kind;
        ps.player.placeAt(ps.centerCol, ps.centerRow);
        waitFor("the pick-up taken", () -> ps.powerUp == null);
        Thread.sleep(100);
    }

    /**
     * Puts the item in the hold, fires it, and waits until the hold reads -1.
     */
    static void spend(int item) throws Exception {
        Player.heldPowerUp = item;
        press(Canvas.KEY_NUM5);
        waitFor("the item spent", () -> Player.heldPowerUp == -1);
    }

    static void moveOnto(Chaser chaser, Player player) {
        // Chaser positions are fixed-point, so the player's pixel coordinates are shifted left by
        // Actor.fixedShift.
        chaser.fixedX = player.posX << Actor.fixedShift;
        chaser.fixedY = player.posY << Actor.fixedShift;
    }
}
