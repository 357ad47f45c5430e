package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.eldano.mobiledesktop.MobileDesktop;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.microemu.MIDletBridge;

/** The program on MicroEmulator's headless device, for the tests: starting it, its screens, commands. */
final class Phone {
    static MobileDesktop m;

    /** Starts the MIDlet headless, with the JAD properties of jad when it is not null. */
    static MobileDesktop start(String jad) throws Exception {
        // The system class loader hides /res/rb.txt from LocalizedStrings: fill its cache as it would.
        Field f = LocalizedStrings.class.getDeclaredField("cache");
        f.setAccessible(true);
        Hashtable h = new Hashtable();
        BufferedReader r = new BufferedReader(new InputStreamReader(Phone.class.getResourceAsStream("/res/rb.txt"), "UTF-8"));
        for (String l; (l = r.readLine()) != null; )
            if (!l.startsWith("#") && l.indexOf('=') > 0)
                h.put(Integer.valueOf(l.substring(0, l.indexOf('='))), l.substring(l.indexOf('=') + 1).replace("\\n", "\n"));
        f.set(null, h);
        final String[] args = jad == null
                ? new String[] {"--rms", "memory", "--appclassloader", "system", MobileDesktop.class.getName()}
                : new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad, MobileDesktop.class.getName()};
        Object before = MIDletBridge.getCurrentMIDlet();
        new Thread() { public void run() { org.microemu.app.Headless.main(args); } }.start();
        for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof MobileDesktop && MIDletBridge.getCurrentMIDlet() != before); i++) Thread.sleep(100);
        m = (MobileDesktop) MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 100 && cur() == null; i++) Thread.sleep(100);
        return m;
    }

    /** The MIDlet past the licence screen through onReady, as the program goes on once the check passes. */
    static MobileDesktop behindLicence() throws Exception {
        if (!(MIDletBridge.getCurrentMIDlet() instanceof MobileDesktop)) {
            start(null);
            waitFor(ActivationScreen.class); // the splash gives way to the licence screen after 5 s
        }
        m = (MobileDesktop) MIDletBridge.getCurrentMIDlet();
        m.onReady();
        waitFor(ConnectionListScreen.class);
        return m;
    }

    static Displayable cur() { return Display.getDisplay(m).getCurrent(); }

    static Object waitFor(Class c) throws Exception {
        for (int i = 0; i < 200 && !c.isInstance(cur()); i++) Thread.sleep(100);
        assertTrue("showing " + (cur() instanceof Alert ? ((Alert) cur()).getString() : cur()), c.isInstance(cur()));
        return cur();
    }

    static Command cmd(Displayable d, String label) throws Exception {
        Method cm = Displayable.class.getDeclaredMethod("getCommands");
        cm.setAccessible(true);
        for (Enumeration e = ((Vector) cm.invoke(d)).elements(); e.hasMoreElements(); ) {
            Command c = (Command) e.nextElement();
            if (c.getLabel().equals(label)) return c;
        }
        return null;
    }

    static void fire(Object d, String label) throws Exception {
        Command c = cmd((Displayable) d, label);
        assertNotNull("no command " + label + " on " + d, c);
        fire(d, c);
    }

    static void fire(Object d, Command c) throws Exception { // static commands keep the label they were made with
        Method lm = Displayable.class.getDeclaredMethod("getCommandListener");
        lm.setAccessible(true);
        ((CommandListener) lm.invoke(d)).commandAction(c, (Displayable) d);
    }

    /** The first text lines of the xterm at 50,50 on the remote desktop. */
    static String lines(BitmapDecoderBase f) throws Exception {
        StringBuffer b = new StringBuffer();
        for (int y = 52; y < 100; y++) b.append(new String(f.pixels[y], 52, 300, "ISO-8859-1"));
        return b.toString();
    }
}
