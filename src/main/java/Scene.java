import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * base scene class. actor adds and removes are queued in pendingAdd/pendingRemove
 * and applied in flushPending
 */
public class Scene {

    public static HighscoreCanvas game;

    public Vector objects = new Vector();
    public Vector pendingAdd = new Vector();
    public Vector pendingRemove = new Vector();

    public int state = 0;

    public void update() {
    }

    public void paint(Graphics g) {
    }

    // apply all queued adds and removes to the live lists
    public void flushPending() {
        int i;

        for (i = 0; i < this.pendingRemove.size(); i++) {
            Actor actor = (Actor) this.pendingRemove.elementAt(i);
            this.objects.removeElement(actor);
            HighscoreCanvas.sprites.removeElement(actor);
        }
        this.pendingRemove.removeAllElements();

        for (i = 0; i < this.pendingAdd.size(); i++) {
            Actor actor = (Actor) this.pendingAdd.elementAt(i);
            this.objects.addElement(actor);
            game.addSprite(actor);
        }
        this.pendingAdd.removeAllElements();
    }

    public void queueAdd(Actor actor) {
        this.pendingAdd.addElement(actor);
    }

    public void queueRemove(Actor actor) {
        this.pendingRemove.addElement(actor);
    }

    // fresh containers — drop all objects and sprites
    public void reset() {
        this.objects = null;
        this.objects = new Vector();
        HighscoreCanvas.sprites = null;
        HighscoreCanvas.sprites = new Vector();
    }
}
