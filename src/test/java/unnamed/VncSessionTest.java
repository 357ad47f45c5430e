/*
 * Runs one whole VNC session against a live local server. It builds connection settings, starts a
 * VncConnection and waits for the canvas, then checks the framebuffer size and the colour of one
 * background pixel. Next it types a shell command through the Send text box and waits for the
 * screen text to change. Finally it disconnects through the confirm dialog and checks that the
 * connection has stopped and that the stored data-usage total has grown.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import com.eldano.mobiledesktop.MobileDesktop;
import java.io.*;
import java.lang.reflect.*;
import java.util.*;
import javax.microedition.lcdui.*;
import org.junit.*;

/** A VNC session against the real Xvnc :5 (127.0.0.1:5905, password secret1; .ci/servers.sh). */
public class VncSessionTest {
    static ConnectionSettings settings(int port, String password, int encodingIndex) {
        ConnectionSettings c = new ConnectionSettings();
        c.address = "127.0.0.1";
        c.port = port;
        c.password = password;
        c.encoding = encodingIndex;
        c.startPosition = 0; // start at the top left
        return c;
    }

    @Test
    public void sessionShowsDesktopTakesTextAndCountsData() throws Exception {
        behindLicence();
        // The total is reset first so that the final check counts only this session's traffic.
        SettingsStore.putLong("DataUsageTotal", 0);
        Vector list = new Vector();
        ConnectionSettings c = settings(5905, "secret1", 0);
        list.addElement(c);
        VncConnection v = new VncConnection(c, list); // as the list's Connect does
        v.startConnect();
        VncCanvas canvas = (VncCanvas) waitFor(VncCanvas.class);
        BitmapDecoderBase f = canvas.mapView;
        assertEquals(800, f.mapWidth);
        assertEquals(600, f.mapHeight);
        int bg = f.colourMap[f.pixels[550][700] & 255]; // steelblue in BGR233
        assertTrue(Integer.toHexString(bg), (bg & 0xff) > (bg >> 16 & 0xff));
        // Send text with Enter: the xterm clears and prints a new number.
        canvas.pointerPressed(100, 100);
        String before = lines(f);
        fire(canvas, "Send text");
        TextBox box = (TextBox) waitFor(TextBox.class);
        box.setString("clear; echo " + System.currentTimeMillis());
        fire(box, "Send with Enter");
        waitFor(VncCanvas.class);
        // Polls at most 100 times, 100 ms apart (about 10 s), for the rendered lines to differ
        // from the snapshot taken before sending.
        for (int i = 0; i < 100 && lines(f).equals(before); i++) Thread.sleep(100);
        assertFalse("xterm unchanged", lines(f).equals(before));
        fire(canvas, "Disconnect");
        fire(waitFor(ConfirmDialog.class), "Yes");
        waitFor(ConnectionListScreen.class);
        assertFalse(v.isRunning());
        // Polls for up to about 5 s (50 × 100 ms) until the stored total leaves zero, before
        // requiring more than 1000.
        for (int i = 0; i < 50 && SettingsStore.getLong("DataUsageTotal", 0) == 0; i++) Thread.sleep(100);
        assertTrue(SettingsStore.getLong("DataUsageTotal", 0) > 1000);
    }
}
