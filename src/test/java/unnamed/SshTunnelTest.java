package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import org.junit.Test;

/**
 * A VNC session through the SSH tunnel, as VncConnection builds it: sshd on 127.0.0.1:2222 or the
 * SSH-1 stand-in on 2201 (user tunnel, password tunnelpw) forwarding to Xvnc on 5905 (password
 * secret1); see .ci/servers.sh.
 */
public class SshTunnelTest {

    /** Waits for the host key alert and answers it with the command of that label. */
    static Displayable answerHostKey(String label) throws Exception {
        Displayable d = null;
        for (int i = 0; i < 200; i++) {
            d = Phone.cur();
            if (d != null && d.getClass().getName().endsWith("HostKeyAlert")) break;
            Thread.sleep(100);
        }
        assertTrue("host key alert shown, not " + d, d != null && d.getClass().getName().endsWith("HostKeyAlert"));
        Thread.sleep(500); // the asking thread waits on the alert only after showing it
        Phone.fire(d, label);
        return d;
    }

    /** A VNC session to 5905 through the SSH server on sshPort; the desktop must be drawn. */
    static void tunnel(int sshPort) throws Exception {
        Phone.behindLicence();
        ConnectionSettings c = new ConnectionSettings();
        c.address = "127.0.0.1";
        c.port = 5905;
        c.password = "secret1";
        c.useSsh = true; // the form's "Use SSH tunnel"
        c.sshHost = "127.0.0.1";
        c.sshPort = sshPort;
        c.sshUser = "tunnel";
        c.sshPassword = "tunnelpw";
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
        vnc.disconnect();
    }

    @Test
    public void vncDesktopThroughSsh2Tunnel() throws Exception {
        tunnel(2222);
    }

    /** Through the SSH-1 stand-in on 2201 (stubs/Ssh1Server.java, started by .ci/servers.sh). */
    @Test
    public void vncDesktopThroughSsh1Tunnel() throws Exception {
        tunnel(2201);
    }

    /** The tunnel's far end is no VNC server: the session says so and ends. */
    @Test
    public void nonVncServerBehindTheTunnelEndsTheSession() throws Exception {
        Phone.behindLicence();
        java.net.ServerSocket web = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        ConnectionSettings c = new ConnectionSettings();
        c.address = "127.0.0.1";
        c.port = web.getLocalPort();
        c.useSsh = true;
        c.sshHost = "127.0.0.1";
        c.sshPort = 2201;
        c.sshUser = "tunnel";
        c.sshPassword = "tunnelpw";
        VncConnection vnc = new VncConnection(c, null);
        vnc.startConnect();
        java.net.Socket s = null;
        web.setSoTimeout(200);
        for (int i = 0; i < 150 && s == null; i++) { // the host key is asked unless another test saved it
            if (Phone.cur() != null && Phone.cur().getClass().getName().endsWith("HostKeyAlert")) answerHostKey(LocalizedStrings.getString(207));
            try { s = web.accept(); } catch (java.net.SocketTimeoutException e) { }
        }
        s.getOutputStream().write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes());
        Displayable d = null;
        for (int i = 0; i < 100 && !((d = Phone.cur()) instanceof Alert); i++) Thread.sleep(100);
        assertTrue("no warning, showing " + d, d instanceof Alert);
        assertEquals(LocalizedStrings.getString(96), ((Alert) d).getString());
        assertTrue(!vnc.isRunning());
        s.close();
        web.close();
    }
}
