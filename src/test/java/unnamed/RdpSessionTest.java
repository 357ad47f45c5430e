/*
 * Runs one whole RDP session against a local server on port 3390: connect with fixed settings,
 * wait until the remote desktop appears on the canvas' surface, send a line of text to the
 * terminal, see its lines change, then disconnect through the confirmation dialog. Drawing and
 * screen changes happen on other threads, so each step polls with short sleeps. At the end the
 * stored data-usage counter must have grown.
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

/** An RDP session against xrdp on 127.0.0.1:3390 (crypt_level high, fronting Xvnc :7; .ci/servers.sh). */
public class RdpSessionTest {
    @Test
    public void sessionLogsOnShowsDesktopTakesTextAndCountsData() throws Exception {
        behindLicence();
        SettingsStore.putLong("DataUsageTotal", 0);
        ConnectionSettings c = new ConnectionSettings();
        c.address = "127.0.0.1";
        c.port = 3390;
        c.protocol = 1; // RDP
        c.user = "na";
        c.password = "secret1";
        c.domain = "dom";
        c.width = 800;
        c.height = 600;
        c.startPosition = 0; // top left
        RdpClient rdp = new RdpClient(c); // as the list's Connect does
        rdp.connect();
        CanvasScreen canvas = (CanvasScreen) waitFor(CanvasScreen.class);
        BitmapDecoderBase f = canvas.mapView;
        int bg = 0, term = 0;
        // Waits up to 10 s until the pixel at (700,550) is bluer than it is red and the one at
        // (300,150) is white; pixels hold palette indices, so colours come from colourMap.
        for (int i = 0; i < 100 && !((bg & 0xff) > (bg >> 16 & 0xff) && term == 0xffffff); i++) {
            Thread.sleep(100);
            bg = f.colourMap[f.pixels[550][700] & 255]; // steelblue
            term = f.colourMap[f.pixels[150][300] & 255] & 0xffffff; // the xterm
        }
        assertTrue(Integer.toHexString(bg), (bg & 0xff) > (bg >> 16 & 0xff));
        assertEquals(0xffffff, term);
        canvas.pointerPressed(100, 100); // a click on the xterm
        String before = lines(f);
        fire(canvas, "Send text");
        TextBox box = (TextBox) waitFor(TextBox.class);
        // The timestamp makes the typed command differ on every run, so the terminal's lines
        // cannot already match it.
        box.setString("clear; echo " + System.currentTimeMillis());
        fire(box, "Send with Enter");
        waitFor(CanvasScreen.class);
        for (int i = 0; i < 100 && lines(f).equals(before); i++) Thread.sleep(100);
        assertFalse("xterm unchanged", lines(f).equals(before));
        assertTrue(rdp.isRunning());
        fire(canvas, "Disconnect");
        fire(waitFor(ConfirmDialog.class), "Yes");
        waitFor(ConnectionListScreen.class);
        assertFalse(rdp.isRunning());
        // DataUsageTotal was zeroed at the start, so more than 10000 bytes means the session's
        // traffic was counted.
        assertTrue(SettingsStore.getLong("DataUsageTotal", 0) > 10000);
    }
}
