package unnamed;

import static org.junit.Assert.*;

import com.eldano.mobiledesktop.MobileDesktop;
import java.io.*;
import java.lang.reflect.*;
import java.util.*;
import javax.microedition.lcdui.*;
import org.junit.*;

/** An RDP session against xrdp on 127.0.0.1:3390 (crypt_level high, fronting Xvnc :7; .ci/servers.sh). */
public class RdpSessionTest {
    static MobileDesktop m;

    static Displayable cur() { return Display.getDisplay(m).getCurrent(); }

    static Object waitFor(Class c) throws Exception {
        for (int i = 0; i < 200 && !c.isInstance(cur()); i++) Thread.sleep(100);
        assertTrue("showing " + cur(), c.isInstance(cur()));
        return cur();
    }

    static void fire(Object d, String label) throws Exception {
        Method cm = Displayable.class.getDeclaredMethod("getCommands");
        Method lm = Displayable.class.getDeclaredMethod("getCommandListener");
        cm.setAccessible(true);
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

    /** The MIDlet on the headless device, past the licence screen through onReady. */
    static void midlet() throws Exception {
        if (!(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof MobileDesktop)) {
            // the system class loader hides /res/rb.txt from LocalizedStrings: fill its cache
            Field f = LocalizedStrings.class.getDeclaredField("cache");
            f.setAccessible(true);
            Hashtable h = new Hashtable();
            BufferedReader r = new BufferedReader(new InputStreamReader(RdpSessionTest.class.getResourceAsStream("/res/rb.txt"), "UTF-8"));
            for (String l; (l = r.readLine()) != null; )
                if (!l.startsWith("#") && l.indexOf('=') > 0)
                    h.put(Integer.valueOf(l.substring(0, l.indexOf('='))), l.substring(l.indexOf('=') + 1).replace("\\n", "\n"));
            f.set(null, h);
            final String[] args = {"--rms", "memory", "--appclassloader", "system", MobileDesktop.class.getName()};
            new Thread() { public void run() { org.microemu.app.Headless.main(args); } }.start();
            for (int i = 0; i < 200 && !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof MobileDesktop); i++) Thread.sleep(100);
            m = (MobileDesktop) org.microemu.MIDletBridge.getCurrentMIDlet();
            waitFor(ActivationScreen.class);
        }
        m = (MobileDesktop) org.microemu.MIDletBridge.getCurrentMIDlet();
        m.onReady();
        waitFor(ConnectionListScreen.class);
    }

    /** The first text lines of the xterm at 50,50. */
    static String lines(BitmapDecoderBase f) throws Exception {
        StringBuffer b = new StringBuffer();
        for (int y = 52; y < 100; y++) b.append(new String(f.pixels[y], 52, 300, "ISO-8859-1"));
        return b.toString();
    }

    @Test
    public void sessionLogsOnShowsDesktopTakesTextAndCountsData() throws Exception {
        midlet();
        SettingsStore.putLong("DataUsageTotal", 0);
        ConnectionSettings c = new ConnectionSettings();
        c.address = "127.0.0.1";
        c.port = 3390;
        c.sharing = 1; // RDP
        c.user = "na";
        c.domain = "secret1"; // the form keeps the password here
        c.sshUser = "dom"; // and the domain here
        c.width = 800;
        c.height = 600;
        c.encoding = 0; // top left
        RdpClient rdp = new RdpClient(c); // as the list's Connect does
        rdp.connect();
        CanvasScreen canvas = (CanvasScreen) waitFor(CanvasScreen.class);
        BitmapDecoderBase f = canvas.mapView;
        int bg = 0, term = 0;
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
        assertTrue(SettingsStore.getLong("DataUsageTotal", 0) > 10000);
    }
}
