import javax.microedition.lcdui.Graphics;

/**
 * brand intro then "press any key" — phase machine
 * shows brand image for 1.5sec then transitions to flashing splash prompt
 */
public class SplashScreen extends Scene {

    public static SplashScreen current;

    private long startTime;
    public Sprite splashImage;
    public Sprite brandImage;
    public Sprite anyKeyImage;
    public int phase;
    public int frameCount;

    public SplashScreen() {
        // play sound 0 once
        SoundPlayer.play(0, false);

        current = this;
        state = 1;

        try {
            this.brandImage = new Sprite("brand0.png");
            this.anyKeyImage = new Sprite("anykey.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        this.startTime = HighscoreCanvas.frameTime;
        this.phase = 0;
        game.repaint();
        game.serviceRepaints();
    }

    public void update() {
        ++this.frameCount;

        // on any keypress during phase 1, jump to main menu
        if (game.keyState != 0 && this.phase == 1) {
            game.keyState = 0;
            game.display.setCurrent(game.mainMenu);
        }

        // after 1500ms, swap from brand image to splash + prompt
        if (HighscoreCanvas.frameTime - this.startTime >= 1500L && this.phase == 0) {
            try {
                this.splashImage = new Sprite("splash.png");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            this.phase = 1;
        }

        game.repaint();
        game.serviceRepaints();
    }

    public void paint(Graphics g) {
        if (this.phase == 1 && this.splashImage != null) {
            // splash logo centered
            this.splashImage.draw(g,
                    (HighscoreCanvas.screenWidth >> 1) - (this.splashImage.width >> 1),
                    (HighscoreCanvas.screenHeight >> 1) - (this.splashImage.height >> 1), 0);

            // "any key" prompt hidden every third frame
            if (this.frameCount % 3 != 0) {
                if (HighscoreCanvas.screenHeight <= 100) {
                    // cramped screen: top
                    this.anyKeyImage.draw(g,
                            (HighscoreCanvas.screenWidth >> 1) - (this.anyKeyImage.width >> 1),
                            2, 0);
                } else {
                    // normal: bottom
                    this.anyKeyImage.draw(g,
                            (HighscoreCanvas.screenWidth >> 1) - (this.anyKeyImage.width >> 1),
                            HighscoreCanvas.screenHeight - this.anyKeyImage.height - 2, 0);
                }
            }
        } else if (this.phase == 0 && this.brandImage != null) {
            // brand intro screen
            this.brandImage.draw(g,
                    (HighscoreCanvas.screenWidth >> 1) - (this.brandImage.width >> 1),
                    (HighscoreCanvas.screenHeight >> 1) - (this.brandImage.height >> 1), 0);
            this.brandImage = null; // free memory
        }
    }
}
