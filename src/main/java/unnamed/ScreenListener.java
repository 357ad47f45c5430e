package unnamed;

import javax.microedition.lcdui.Displayable;

/**
 * Told when a screen that was shown on top of another one is finished with.
 */
public interface ScreenListener {
    void screenDone(Displayable screen);
}
