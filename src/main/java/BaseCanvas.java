/*
 * Full-screen Nokia canvas base whose paint draws nothing; subclasses override it.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class BaseCanvas extends FullCanvas {

    public void paint(Graphics g) {
        
    }
}
