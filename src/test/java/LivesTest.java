/*
 * Covers losing lives to a chaser, trap dropping by level, and the two end-of-run score paths. A
 * custom game's placing score opens no name form. A placing score in a New game opens the form,
 * and Save writes the name and score to the record store. Each test starts a fresh game through
 * newGame from the main menu, which the base class reaches once for the class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Chasers, lives, game over and the local table. */
public class LivesTest extends FromMainMenuTest {

    @Test
    public void aChaserTouchCostsALifeAndAfterTheLastLifeTheGameIsOver() throws Exception {
        PlayScreen ps = newGame("New game", "Normal");
        startPlay(ps);
        // Holding the player two columns right of the centre lets the respawn check below tell a
        // real move back to the centre tile.
        PlayTest.holdPlayer(ps, ps.centerCol + 2);
        // The first chaser is put in state 3 and the second in state 0, and only the second is
        // moved onto the player.
        Chaser chaser = (Chaser) ps.enemies.elementAt(1);
        ((Chaser) ps.enemies.elementAt(0)).state = 3;
        chaser.state = 0;
        PlayTest.moveOnto(chaser, ps.player);
        // After one touch the lives count reads 2.
        waitFor("a life lost", () -> ps.player.deathState == 1);
        assertEquals(2, Player.lives);
        chaser.state = 3;
        waitFor("the respawn", () -> ps.player.deathState == 0);
        // After the respawn the player stands on the map centre tile again.
        assertEquals(ps.centerCol, ps.player.tileX);
        assertEquals(ps.centerRow, ps.player.tileY);

        // The second touch waits for the dying flag to clear. Lives is set to 1 first, so this
        // touch ends the run and leaves 0.
        waitFor("the respawn grace over", () -> !ps.player.dying);
        Player.lives = 1;
        chaser.state = 0;
        PlayTest.moveOnto(chaser, ps.player);
        waitFor("game over", () -> ps.gameState == 4);
        assertEquals(0, Player.lives);
    }

    @Test
    public void chasersDropTrapsOnlyPastLevelTenWithTheDifficultyOffset() throws Exception {
        PlayScreen ps = newGame("New game", "Easy");
        Chaser chaser = new Chaser(ps, ps.tomFrames, 10, ps.centerCol * ps.cellWidth,
                ps.centerRow * ps.cellHeight, 0);
        // On Easy at level 1 no trap is dropped. At level 11 one is dropped. With the chaser in
        // state 2 nothing more is added, so the count stays 1.
        chaser.dropMine();
        assertEquals(0, countTraps(ps));
        ps.levelCount = 11;
        chaser.dropMine();
        assertEquals(1, countTraps(ps));
        chaser.state = 2;
        chaser.dropMine();
        assertEquals(1, countTraps(ps));
    }

    @Test
    public void aCustomGameAsksNoNameForAPlacingScore() throws Exception {
        PlayScreen ps = newGame("Custom game", "Easy");
        // A custom game sets a seed, where New game leaves it at -1.
        assertNotEquals(-1, PlayScreen.seed);
        startPlay(ps);
        Player.score = 50000;
        loseLastLife(ps);
        // A rank other than -1 shows that 50000 would place, so the missing name form below comes
        // from the custom game and not from a low score.
        assertTrue(game.insertScore(Player.score, 0, "", false) != -1);
        Thread.sleep(1500);
        // After 1.5 s the canvas is still shown and waitingResult is false, so no name form was
        // opened.
        assertSame(game, current());
        assertEquals(false, ps.waitingResult);
    }

    @Test
    public void aPlacingScoreInTableModeAsksANameAndSaveKeepsIt() throws Exception {
        reachNameForm(15500);
        TextField name = (TextField) game.nameForm.get(2);
        assertEquals(HighscoreCanvas.playerName, name.getString());
        // The name field is prefilled with the stored name and takes at most 10 characters.
        assertEquals(10, name.getMaxSize());
        name.setString("Anna");
        game.commandAction(saveNameCmd(), game.nameForm);

        // 15500 lands at index 5, and the 15000 it beats moves down to index 6.
        assertEquals(15500, HighscoreCanvas.scores[0][5]);
        assertEquals("Anna", HighscoreCanvas.scoreNames[0][5]);
        assertEquals(15000, HighscoreCanvas.scores[0][6]);
        // Clearing the array before loadScores shows that the entry is read back from the record
        // store, not kept in memory.
        HighscoreCanvas.scores = null;
        game.loadScores();
        assertEquals(15500, HighscoreCanvas.scores[0][5]);
        assertEquals("Anna", HighscoreCanvas.scoreNames[0][5]);
        // With false, persistName returns the saved name and not the argument passed.
        assertEquals("Anna", HighscoreCanvas.persistName("unused", false));

        reachNameForm(16000);
        // The next name form starts with the last saved name.
        assertEquals("Anna", ((TextField) game.nameForm.get(2)).getString());
    }


    /**
     * Counts kind-10 effects still waiting in pendingAdd, plus one if objects holds any; two traps
     * already in objects would count as one.
     */
    static int countTraps(PlayScreen ps) {
        int count = 0;
        for (int i = 0; i < ps.pendingAdd.size(); i++) {
            Object actor = ps.pendingAdd.elementAt(i);
            if (actor instanceof Effect && ((Effect) actor).kind == 10) {
                count++;
            }
        }
        return count + (PlayTest.hasEffect(ps, 10) ? 1 : 0);
    }
}
