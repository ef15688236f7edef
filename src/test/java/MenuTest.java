/*
 * Drives the main menu's side screens. It checks the high-score form built from the three default
 * tables, and the Music toggle, which gates sound and is written to the sets record only on Back.
 * It also checks the About and Help texts. The sound test swaps recording stubs into
 * SoundPlayer.sounds to observe which sounds play or stop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

/** High scores, Settings, About and Help from the main menu. */
public class MenuTest extends FromMainMenuTest {

    @Test
    public void highScoresShowsTheThreeDefaultTables() throws Exception {
        choose(game.mainMenu, "High scores");
        waitFor("the score form", () -> current() instanceof Form);
        Form scores = (Form) current();
        // One heading and ten rows for each of three difficulties gives 33 items.
        assertEquals(33, scores.size());
        assertEquals("-- Easy --\n", text(scores, 0));
        assertEquals("1. Nibbles - 20000\n", text(scores, 1));
        // The tenth row sits at index 10 because the heading takes index 0.
        assertEquals("10. Whiskers - 11000\n", text(scores, 10));
        assertEquals("-- Normal --\n", text(scores, 11));
        assertEquals("-- Hard --\n", text(scores, 22));
        // The Hard block runs from index 22 to 32, so its tenth row is the last item.
        assertEquals("10. Whiskers - 11000\n", text(scores, 32));
        game.commandAction(HighscoreCanvas.backCmd, scores);
        shows(game.mainMenu);
    }

    @Test
    public void settingsFlipAFlagThatGatesSoundAndIsSavedOnBack() throws Exception {
        // Stubs in slots 0, 8 and 1 record play and stop calls. The test expects slot 8 stopped
        // and slot 0 silenced by the Music flag, while slot 1 still plays.
        RecordingSound intro = new RecordingSound();
        RecordingSound loop = new RecordingSound();
        RecordingSound effect = new RecordingSound();
        SoundPlayer.sounds[0] = intro;
        SoundPlayer.sounds[8] = loop;
        SoundPlayer.sounds[1] = effect;

        choose(game.mainMenu, "Settings");
        shows(HighscoreCanvas.settingsMenu);
        choose(HighscoreCanvas.settingsMenu, "Music");
        shows(HighscoreCanvas.toggleMenu);
        // The toggle list opens with index 0 selected.
        assertEquals(0, HighscoreCanvas.toggleMenu.getSelectedIndex());
        choose(HighscoreCanvas.toggleMenu, "Off");
        waitFor("the confirmation", () -> current() instanceof Alert);
        assertFalse(HighscoreCanvas.settingEnabled[0]);
        assertTrue(loop.stopped);

        SoundPlayer.play(0, false);
        SoundPlayer.play(1, false);
        assertFalse(intro.played);
        assertTrue(effect.played);

        // The sets record still holds -1, with every bit set, so the change is not stored yet. The
        // 0 passed is not used because the store is not empty.
        assertEquals(-1, game.accessRecord("sets", 0, false));
        game.commandAction(HighscoreCanvas.backCmd, HighscoreCanvas.settingsMenu);
        shows(game.mainMenu);
        // 0x3FE has bits 1 to 9 set and bit 0 clear, so only the flag at index 0, Music, is off.
        assertEquals(0x3FE, game.accessRecord("sets", 0, false));
        // The flags are reset to all false, then persistSettings(false) reads them back from the
        // record: index 0 stays false and index 1 comes back true.
        HighscoreCanvas.settingEnabled = new boolean[10];
        game.persistSettings(false);
        assertFalse(HighscoreCanvas.settingEnabled[0]);
        assertTrue(HighscoreCanvas.settingEnabled[1]);
    }

    @Test
    public void aboutAndHelpShowTheirTextAndBackReturnsToTheMenu() throws Exception {
        choose(game.mainMenu, "About");
        shows(game.aboutForm);
        // The About and Help forms show string table entries 38 and 37 as their first item.
        assertEquals(StringTable.getString(38), text(game.aboutForm, 0));
        game.commandAction(HighscoreCanvas.backCmd, game.aboutForm);
        shows(game.mainMenu);
        choose(game.mainMenu, "Help");
        shows(game.infoForm);
        assertEquals(StringTable.getString(37), text(game.infoForm, 0));
        game.commandAction(HighscoreCanvas.backCmd, game.infoForm);
        shows(game.mainMenu);
    }


    /**
     * Sound stub built over an empty tone buffer; play and stop only set the flags the test reads.
     */
    static class RecordingSound extends Sound {
        boolean played;
        boolean stopped;

        RecordingSound() {
            super(new byte[0], Sound.FORMAT_TONE);
        }

        public void play(int loop) {
            played = true;
        }

        public void stop() {
            stopped = true;
        }
    }
}
