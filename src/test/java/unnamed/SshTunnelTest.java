package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldano.mobiledesktop.MobileDesktop;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import org.junit.Test;

/**
 * A VNC session through the SSH tunnel, as VncConnection builds it: sshd on 127.0.0.1:2222 (user
 * tunnel, password tunnelpw) forwarding to Xvnc on 5905 (password secret1); see .ci/servers.sh.
 */
public class SshTunnelTest {

    /** The MIDlet, started headless once per JVM (or the one another test started). */
    static MobileDesktop midlet() throws Exception {
        if (!(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof MobileDesktop)) {
            final String[] args = {"--rms", "memory", "--appclassloader", "system", MobileDesktop.class.getName()};
            new Thread() { public void run() { org.microemu.app.Headless.main(args); } }.start();
            for (int i = 0; i < 200 && !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof MobileDesktop); i++) Thread.sleep(100);
            MobileDesktop m = (MobileDesktop) org.microemu.MIDletBridge.getCurrentMIDlet();
            // the splash gives way to the licence screen after 5 s; the list goes up behind it
            for (int i = 0; i < 200 && !(Display.getDisplay(m).getCurrent() instanceof ActivationScreen); i++) Thread.sleep(100);
            m.onReady();
        }
        return (MobileDesktop) org.microemu.MIDletBridge.getCurrentMIDlet();
    }

    /** Waits for the host key alert and answers it with the command of that label. */
    static Displayable answerHostKey(String label) throws Exception {
        Displayable d = null;
        for (int i = 0; i < 200; i++) {
            d = Display.getDisplay(midlet()).getCurrent();
            if (d != null && d.getClass().getName().endsWith("HostKeyAlert")) break;
            Thread.sleep(100);
        }
        assertTrue("host key alert shown, not " + d, d != null && d.getClass().getName().endsWith("HostKeyAlert"));
        Thread.sleep(500); // the asking thread waits on the alert only after showing it
        Method cm = Displayable.class.getDeclaredMethod("getCommands"), lm = Displayable.class.getDeclaredMethod("getCommandListener");
        cm.setAccessible(true);
        lm.setAccessible(true);
        Vector commands = (Vector) cm.invoke(d);
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                ((CommandListener) lm.invoke(d)).commandAction(c, d);
                return d;
            }
        }
        fail("no command " + label);
        return d;
    }

    @Test
    public void vncDesktopThroughSsh2Tunnel() throws Exception {
        midlet();
        ConnectionSettings c = new ConnectionSettings();
        c.address = "127.0.0.1";
        c.port = 5905;
        c.domain = "secret1";
        c.useSsl = true; // the form's "Use SSH tunnel"
        c.remoteDir = "127.0.0.1";
        c.sshPort = 2222;
        c.gateway = "tunnel";
        c.keyFile = "tunnelpw";
        VncConnection vnc = new VncConnection(c, null);
        Field f = VncConnection.class.getDeclaredField("canvas");
        f.setAccessible(true);
        MapCanvas canvas = (MapCanvas) f.get(vnc);
        vnc.startConnect();
        answerHostKey(LocalizedStrings.getString(207)); // accept and save
        boolean drawn = false;
        for (int i = 0; i < 300 && !drawn; i++) {
            Thread.sleep(100);
            BitmapDecoderBase frame = canvas.mapView;
            if (frame != null && frame.pixels != null) {
                for (int y = 0; y < frame.mapHeight && !drawn; y += 10) drawn = frame.pixels[y][frame.mapWidth / 2] != 0;
            }
        }
        assertTrue("desktop drawn through the tunnel", drawn);
        assertEquals(800, canvas.mapView.mapWidth);
        assertNotNull("host key saved", SettingsStore.getBytes("SSHKey-127.0.0.1", (byte[]) null));
        vnc.start2();
    }
}
