/*
 * The remote screen of a VNC session: a MapCanvas over the session's frame buffer. It also asks
 * for a VNC password, and its key menu sends X keysyms (the first five entries are clicks and
 * the Ctrl/Alt key boxes, handled by MapCanvas).
 */
package unnamed;

import com.eldano.mobiledesktop.MobileDesktop;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class VncCanvas extends MapCanvas {
    private final VncConnection connection;

    public VncCanvas(VncConnection connection) {
        super(connection);
        this.connection = connection;
    }

    /** Starts the canvas without a frame: setFrameSize makes one once the server tells its size. */
    public final void prepare() {
        mapView = null;
        cursorX = 0;
        cursorY = 0;
    }

    /**
     * A frame buffer of the desktop's size; on a reconnect to a desktop of the same size the old
     * one, with its picture and view position, is kept.
     */
    public final void setFrameSize(int width, int height) {
        if (mapView == null || mapView.mapWidth != width || mapView.mapHeight != height) {
            mapView = new BitmapDecoder(width, height, getWidth(), getHeight());
            mapView.setZoom(zoom, 0, 0);
        }
    }

    /**
     * Asks for the password and waits for the answer; OK stores it in the connection's password,
     * Cancel leaves that null.
     */
    public final void promptPassword() {
        final TextBox box = new TextBox(LocalizedStrings.getString(107), "", 64, TextField.PASSWORD);
        final Command ok = new Command(LocalizedStrings.getString(3), Command.OK, 1);
        final Object[] answer = new Object[1];
        box.addCommand(ok);
        box.addCommand(new Command(LocalizedStrings.getString(4), Command.CANCEL, 2));
        box.setCommandListener(new CommandListener() {
            public final void commandAction(Command c, Displayable d) {
                synchronized (answer) {
                    answer[0] = (c == ok) ? box.getString() : "";
                    if (c == ok) connection.password = box.getString();
                    answer.notifyAll();
                }
            }
        });
        MobileDesktop.setDisplay(box);
        synchronized (answer) {
            while (answer[0] == null) {
                try {
                    answer.wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        if (connection.password != null) MobileDesktop.setDisplay(popup);
    }

    /** The password was not given: the session ends and the list shows again. */
    public final void cancelPrompt() {
        closeSession();
    }

    public final Integer[] getSavedKeys() {
        return new Integer[] {
                new Integer(-2), new Integer(-3), new Integer(-4), new Integer(-6), new Integer(-5),
                new Integer(0xff1b), new Integer(0xff09), new Integer(0xff63), new Integer(0xff50),
                new Integer(0xff57), new Integer(0xff55), new Integer(0xff56),
                new Integer(0xff52), new Integer(0xff54), new Integer(0xff51), new Integer(0xff53),
                new Integer(0xffbe), new Integer(0xffbf), new Integer(0xffc0), new Integer(0xffc1),
                new Integer(0xffc2), new Integer(0xffc3), new Integer(0xffc4), new Integer(0xffc5),
                new Integer(0xffc6), new Integer(0xffc7), new Integer(0xffc8), new Integer(0xffc9)
        };
    }
}
