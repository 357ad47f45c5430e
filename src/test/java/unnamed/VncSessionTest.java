package unnamed;

import static org.junit.Assert.*;

import com.eldano.mobiledesktop.MobileDesktop;
import java.io.*;
import java.lang.reflect.*;
import java.util.*;
import javax.microedition.lcdui.*;
import org.junit.*;

/** A VNC session against the real Xvnc :5 (127.0.0.1:5905, password secret1; .ci/servers.sh). */
public class VncSessionTest {
    static MobileDesktop m;

    /** The MIDlet on MicroEmulator's headless device, past the licence screen through onReady. */
    static MobileDesktop midlet() throws Exception {
        if (!(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof MobileDesktop)) {
            Field f = LocalizedStrings.class.getDeclaredField("cache");
            f.setAccessible(true); // the system class loader hides /res/rb.txt from String.class
            Hashtable h = new Hashtable();
            BufferedReader r = new BufferedReader(new InputStreamReader(VncSessionTest.class.getResourceAsStream("/res/rb.txt"), "UTF-8"));
            for (String l; (l = r.readLine()) != null; )
                if (!l.startsWith("#") && l.indexOf('=') > 0)
                    h.put(Integer.valueOf(l.substring(0, l.indexOf('='))), l.substring(l.indexOf('=') + 1).replace("\\n", "\n"));
            f.set(null, h);
            final String[] args = {"--rms", "memory", "--appclassloader", "system", MobileDesktop.class.getName()};
            new Thread() { public void run() { org.microemu.app.Headless.main(args); } }.start();
            for (int i = 0; i < 200 && !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof MobileDesktop); i++) Thread.sleep(100);
            m = (MobileDesktop) org.microemu.MIDletBridge.getCurrentMIDlet();
            waitFor(ActivationScreen.class); // the splash gives way to the licence screen after 5 s
        }
        m = (MobileDesktop) org.microemu.MIDletBridge.getCurrentMIDlet();
        m.onReady();
        waitFor(ConnectionListScreen.class);
        return m;
    }

    static Displayable cur() { return Display.getDisplay(m).getCurrent(); }

    static Object waitFor(Class c) throws Exception {
        for (int i = 0; i < 150 && !c.isInstance(cur()); i++) Thread.sleep(100);
        assertTrue("showing " + (cur() instanceof Alert ? ((Alert) cur()).getString() : cur()), c.isInstance(cur()));
        return cur();
    }

    static void fire(Object d, String label) throws Exception {
        Method cm = Displayable.class.getDeclaredMethod("getCommands");
        cm.setAccessible(true);
        Method lm = Displayable.class.getDeclaredMethod("getCommandListener");
        lm.setAccessible(true);
        for (Enumeration e = ((Vector) cm.invoke(d)).elements(); e.hasMoreElements(); ) {
            Command c = (Command) e.nextElement();
            if (c.getLabel().equals(label)) {
                ((CommandListener) lm.invoke(d)).commandAction(c, (Displayable) d);
                return;
            }
        }
        fail("no command " + label + " on " + d);
    }

    static ConnectionSettings settings(int port, String password, int encodingIndex) {
        ConnectionSettings c = new ConnectionSettings();
        c.address = "127.0.0.1";
        c.port = port;
        c.domain = password; // the form keeps the VNC password here
        c.compression = encodingIndex;
        c.encoding = 0; // start at the top left
        return c;
    }

    /** The first text lines of the xterm at 50,50 on Xvnc :5. */
    static String lines(BitmapDecoderBase f) throws Exception {
        StringBuffer b = new StringBuffer();
        for (int y = 52; y < 100; y++) b.append(new String(f.pixels[y], 52, 300, "ISO-8859-1"));
        return b.toString();
    }

    @Test
    public void sessionShowsDesktopTakesTextAndCountsData() throws Exception {
        midlet();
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
        for (int i = 0; i < 100 && lines(f).equals(before); i++) Thread.sleep(100);
        assertFalse("xterm unchanged", lines(f).equals(before));
        fire(canvas, "Disconnect");
        fire(waitFor(ConfirmDialog.class), "Yes");
        waitFor(ConnectionListScreen.class);
        assertFalse(v.isRunning());
        for (int i = 0; i < 50 && SettingsStore.getLong("DataUsageTotal", 0) == 0; i++) Thread.sleep(100);
        assertTrue(SettingsStore.getLong("DataUsageTotal", 0) > 1000);
    }
}
