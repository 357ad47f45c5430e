/*
 * A blank canvas whose refresh() asks for a repaint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BaseScreen extends Canvas {
    protected void paint(Graphics g) {
    }

    public void refresh() {
        repaint();
    }
}
