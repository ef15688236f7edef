/*
 * Shows string 16 in white on a red screen while PlayScreen is built on a separate thread. The
 * constructor stops sound 0 and forces a repaint before starting that thread, so the message shows
 * before loading begins.
 */
import javax.microedition.lcdui.Graphics;

/**
 * transitional screen. stops sound 0 then builds PlayScreen on a background thread
 */
public class LoadingScreen extends Scene implements Runnable {

    public LoadingScreen() {
        SoundPlayer.stop(0);
        game.repaint();
        game.serviceRepaints();
        new Thread(this).start();
    }

    public void run() {
        // The canvas keeps this scene until PlayScreen's constructor returns.
        game.currentState = new PlayScreen();
    }

    public void paint(Graphics g) {
        g.setColor(0x960014);
        g.fillRect(0, 0, HighscoreCanvas.screenWidth,
                HighscoreCanvas.screenHeight);
        g.setColor(0xFFFFFF);
        g.drawString(
                StringTable.getString(16),
                HighscoreCanvas.screenWidth >> 1,
                (HighscoreCanvas.screenHeight >> 1) - 5, Graphics.TOP | Graphics.HCENTER);
    }
}
