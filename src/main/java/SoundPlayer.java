/*
 * Loads tone clips 0.ott to 9.ott into a static array and plays or stops them by slot index.
 */
import com.nokia.mid.sound.Sound;

/**
 * thin wrapper around Nokia sound API
 * loads OTT files (Nokia-specific audio format)
 */
public class SoundPlayer {

    public static Sound[] sounds;

    // load all SFX files on startup
    public static void loadSounds() {
        try {
            // If any load throws, loading stops and later slots stay null. play and stop catch
            // Throwable, so a null slot fails silently.
            sounds = new Sound[10];
            for (int i = 0; i < sounds.length; i++) {
                sounds[i] = new Sound(HighscoreCanvas.readResource(
                        (new StringBuffer().append(i).append(".ott")).toString()),
                        Sound.FORMAT_TONE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void play(int slot, boolean loop) {
        try {
            // Sound.play receives 0 when looping is requested and 1 for a single play.
            int loopMode = loop ? 0 : 1;
            // Slot 0 is gated by settingEnabled[0], and all other slots by settingEnabled[1].
            if (slot == 0 && !HighscoreCanvas.settingEnabled[0]) return;
            if (slot > 0 && !HighscoreCanvas.settingEnabled[1]) return;
            // Negative slots bypass both settings checks and are rejected only here.
            if (slot < 0 || slot >= sounds.length) return;
            sounds[slot].play(loopMode);
        } catch (Throwable ex) {
            // ignore playback failures
        }
    }

    public static void stop(int slot) {
        try {
            if (slot < 0 || slot >= sounds.length) return;
            sounds[slot].stop();
        } catch (Throwable ex) {
        }
    }
}
