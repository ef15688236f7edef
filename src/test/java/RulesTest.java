/*
 * Checks the lower-level rules directly on the canvas: score insertion and tie ranking, the score
 * store's byte layout, the one-int record helper, glyph placement in drawText and the key-to-bit
 * map. drawText is observed through Glyph sprites that log each draw as index@x instead of
 * painting. The key test installs a bare Scene so only keyState and its snapshot are checked.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules the jobs rest on: the score table, the record layouts, digits and key bits. */
public class RulesTest extends FromMainMenuTest {

    @Test
    public void insertScorePlacesAboveTheFirstScoreItBeatsAndTiesRankBelow() throws Exception {
        // Table 2 runs from 20000 down to 11000. 19500 beats 19000 and ranks 1; an equal 19000
        // ranks below the existing one, at 2; 11000 only ties the last row, so it gets -1. With
        // false the table is left as it was, as scores[2][1] still holding 19000 shows.
        assertEquals(1, game.insertScore(19500, 2, "A", false));
        assertEquals(2, game.insertScore(19000, 2, "A", false));
        assertEquals(-1, game.insertScore(11000, 2, "A", false));
        assertEquals(19000, HighscoreCanvas.scores[2][1]);

        // With true, 25000 takes index 0 and every row shifts down one, so the old 11000 drops out
        // and index 9 holds 12000.
        assertEquals(0, game.insertScore(25000, 2, "Top", true));
        assertEquals("Top", HighscoreCanvas.scoreNames[2][0]);
        assertEquals(20000, HighscoreCanvas.scores[2][1]);
        assertEquals(12000, HighscoreCanvas.scores[2][9]);
    }

    @Test
    public void theScoreStoreHoldsEachCategoryLabelThenTenNamesAndScores() throws Exception {
        game.insertScore(30000, 1, "Mid", true);
        RecordStore store = RecordStore.openRecordStore("scoreStore", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        // Layout: for each of three categories a UTF label, then ten pairs of a UTF name and a
        // long score, with no bytes left over.
        String[] labels = {"Easy", "Normal", "Hard"};
        for (int i = 0; i < 3; i++) {
            assertEquals(labels[i], in.readUTF());
            for (int j = 0; j < 10; j++) {
                assertEquals(HighscoreCanvas.scoreNames[i][j], in.readUTF());
                assertEquals(HighscoreCanvas.scores[i][j], in.readLong());
            }
        }
        assertEquals(0, in.available());
        assertEquals("Mid", HighscoreCanvas.scoreNames[1][0]);
    }

    @Test
    public void accessRecordKeepsOneBigEndianIntAndFillsAnEmptyStore() throws Exception {
        // An empty store is filled with the default given, which is returned. Later reads ignore
        // the default and return 7.
        assertEquals(7, game.accessRecord("rule", 7, false));
        assertEquals(7, game.accessRecord("rule", 3, false));
        game.accessRecord("rule", 5, true);
        RecordStore store = RecordStore.openRecordStore("rule", false);
        // Writing 5 leaves a single record of four big-endian bytes.
        assertArrayEquals(new byte[] {0, 0, 0, 5}, store.getRecord(1));
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        // A value with the sign bit and high bits set reads back whole.
        game.accessRecord("rule", 0xFF80FF80, true);
        assertEquals(0xFF80FF80, game.accessRecord("rule", 0, false));
    }

    @Test
    public void drawTextMapsDigitsSlashColonMinusAndSpaceToGlyphs() throws Exception {
        Sprite numbers = new Sprite("numbers.png");
        Vector drawn = new Vector();
        Sprite[] digits = new Sprite[11];
        for (int i = 0; i < digits.length; i++) {
            digits[i] = new Glyph(numbers, i, drawn);
        }
        // Each character advances 6 px from x=100: 1 at 100, 0 at 106, '/' as glyph 10 at 112, and
        // 2 at 118. The space, colon and minus draw nothing but still advance, so 9 lands at 100 +
        // 7 × 6 = 142.
        HighscoreCanvas.drawText(null, digits, "10/2 :-9", 100, 50, Graphics.TOP | Graphics.LEFT);
        assertEquals("1@100 0@106 10@112 2@118 9@142 ", join(drawn));

        drawn.removeAllElements();
        // Two glyphs span 12 px. RIGHT ends them at x, so they start at 88; HCENTER starts them at
        // 100 − 6 = 94.
        HighscoreCanvas.drawText(null, digits, "34", 100, 50, Graphics.TOP | Graphics.RIGHT);
        assertEquals("3@88 4@94 ", join(drawn));
        drawn.removeAllElements();
        HighscoreCanvas.drawText(null, digits, "34", 100, 50, Graphics.TOP | Graphics.HCENTER);
        assertEquals("3@94 4@100 ", join(drawn));
    }

    @Test
    public void keysSetAndClearTheirOwnBits() throws Exception {
        game.currentState = new Scene();
        int[][] keys = {
            {Canvas.KEY_NUM2, 2}, {Canvas.KEY_NUM8, 4}, {Canvas.KEY_NUM4, 8},
            {Canvas.KEY_NUM6, 16}, {Canvas.KEY_NUM5, 32}, {-6, 64}, {-7, 128},
            {Canvas.KEY_NUM1, 256}, {Canvas.KEY_NUM3, 512}, {Canvas.KEY_NUM7, 1024},
            {Canvas.KEY_NUM9, 2048}, {Canvas.KEY_STAR, 4096},
            {game.getKeyCode(Canvas.UP), 2}, {game.getKeyCode(Canvas.DOWN), 4},
            {game.getKeyCode(Canvas.LEFT), 8}, {game.getKeyCode(Canvas.RIGHT), 16},
            {game.getKeyCode(Canvas.FIRE), 32}};
        // For each key, NUM0 adds no bit and the snapshot matches. Another key's bit then survives
        // this key's release, so a release clears only its own bit. The game-action codes map to
        // the same bits as NUM2, NUM8, NUM4, NUM6 and NUM5.
        for (int i = 0; i < keys.length; i++) {
            game.keyState = 0;
            game.keyPressed(keys[i][0]);
            game.keyPressed(Canvas.KEY_NUM0);
            assertEquals("key " + keys[i][0], keys[i][1], game.keyState);
            assertEquals(keys[i][1], game.keyStateSnapshot);
            game.keyPressed(Canvas.KEY_NUM1 == keys[i][0] ? Canvas.KEY_NUM3 : Canvas.KEY_NUM1);
            game.keyReleased(keys[i][0]);
            assertEquals(Canvas.KEY_NUM1 == keys[i][0] ? 512 : 256, game.keyState);
        }
    }

    static String join(Vector drawn) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < drawn.size(); i++) {
            text.append(drawn.elementAt(i)).append(' ');
        }
        return text.toString();
    }

    /**
     * Cuts a 6 × 9 cell from the strip at index × 6 and records index@x on each draw instead of
     * painting.
     */
    static class Glyph extends Sprite {
        final int index;
        final Vector drawn;

        Glyph(Sprite numbers, int index, Vector drawn) {
            super(numbers, index * 6, 0, 6, 9);
            this.index = index;
            this.drawn = drawn;
        }

        public void draw(Graphics g, int x, int y, int anchor) {
            drawn.addElement(index + "@" + x);
        }
    }
}
