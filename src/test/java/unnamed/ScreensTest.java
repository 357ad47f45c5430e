package unnamed;

import static org.junit.Assert.*;

import com.eldano.mobiledesktop.MobileDesktop;
import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.util.*;
import javax.microedition.lcdui.*;
import org.junit.*;

/** The phone's own screens, driven in-process on MicroEmulator's headless device. */
public class ScreensTest {
    static MobileDesktop m;
    static int licencePort;

    @BeforeClass
    public static void start() throws Exception {
        Field f = LocalizedStrings.class.getDeclaredField("cache");
        f.setAccessible(true); // with the system class loader String.class cannot see /res/rb.txt: load it as the MIDlet would
        Hashtable h = new Hashtable();
        BufferedReader r = new BufferedReader(new InputStreamReader(ScreensTest.class.getResourceAsStream("/res/rb.txt"), "UTF-8"));
        for (String l; (l = r.readLine()) != null; )
            if (!l.startsWith("#") && l.indexOf('=') > 0)
                h.put(Integer.valueOf(l.substring(0, l.indexOf('='))), l.substring(l.indexOf('=') + 1).replace("\\n", "\n"));
        f.set(null, h);
        ServerSocket s = new ServerSocket(0);
        licencePort = s.getLocalPort();
        s.close();
        File jad = File.createTempFile("screens", ".jad");
        jad.deleteOnExit();
        Writer w = new FileWriter(jad);
        w.write("MIDlet-1: Mobile Desktop,/img/icon_splash.png,com.eldano.mobiledesktop.MobileDesktop\nMIDlet-Name: Mobile Desktop\n"
                + "MIDlet-Vendor: Eldano\nMIDlet-Version: 1.0.0\nLicence-Server: http://127.0.0.1:" + licencePort + "/activate\n");
        w.close();
        final String[] args = {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.getPath(), MobileDesktop.class.getName()};
        new Thread() { public void run() { org.microemu.app.Headless.main(args); } }.start();
        long end = System.currentTimeMillis() + 20000;
        while (!(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof MobileDesktop) && System.currentTimeMillis() < end) Thread.sleep(100);
        m = (MobileDesktop) org.microemu.MIDletBridge.getCurrentMIDlet();
        waitFor(ActivationScreen.class); // the first splash times out by itself after 5 s, with no licence stored
    }

    @Before
    public void clean() {
        SettingsStore.reset();
    }

    static Displayable cur() { return Display.getDisplay(m).getCurrent(); }

    static Object waitFor(Class c) throws Exception {
        for (int i = 0; i < 100 && !c.isInstance(cur()); i++) Thread.sleep(100);
        assertTrue("showing " + cur(), c.isInstance(cur()));
        return cur();
    }

    static void fire(Displayable d, String label) throws Exception {
        Method cm = Displayable.class.getDeclaredMethod("getCommands"), lm = Displayable.class.getDeclaredMethod("getCommandListener");
        cm.setAccessible(true);
        lm.setAccessible(true);
        for (Enumeration e = ((Vector) cm.invoke(d)).elements(); e.hasMoreElements(); ) {
            Command c = (Command) e.nextElement();
            if (c.getLabel().equals(label)) {
                ((CommandListener) lm.invoke(d)).commandAction(c, d);
                return;
            }
        }
        fail("no command " + label + " on " + d);
    }

    static Item item(Form f, String label) {
        for (int i = 0; i < f.size(); i++) {
            Item it = f.get(i);
            if (label.equals(it.getLabel()) || (it instanceof ChoiceGroup && label.equals(((ChoiceGroup) it).getString(0)))) return it;
        }
        return null;
    }

    static void type(Form f, String label, String text) { ((TextField) item(f, label)).setString(text); }

    static Displayable seen;

    static String alertText() throws Exception { // the text of a newly shown alert
        for (int i = 0; i < 100 && (!(cur() instanceof Alert) || cur() == seen); i++) Thread.sleep(100);
        assertTrue("showing " + cur(), cur() instanceof Alert && cur() != seen);
        return ((Alert) (seen = cur())).getString();
    }

    static ConnectionListScreen ready() throws Exception {
        m.onReady();
        return (ConnectionListScreen) waitFor(ConnectionListScreen.class);
    }

    @Test
    public void startShowsSplashThenPasswordThenLicence() throws Exception {
        m.startApp();
        ((SplashCanvas) waitFor(SplashCanvas.class)).pointerReleased(1, 1);
        waitFor(ActivationScreen.class);
        SettingsStore.putBoolean("enablepassword", true);
        SettingsStore.putString("password", "pw1");
        m.startApp();
        ((SplashCanvas) waitFor(SplashCanvas.class)).keyPressed(Canvas.KEY_NUM5);
        Form p = (Form) waitFor(Form.class);
        type(p, "Start-up password", "nope");
        fire(p, "OK");
        assertEquals("Wrong password.", alertText());
        type(p, "Start-up password", "pw1");
        fire(p, "OK");
        waitFor(ActivationScreen.class);
        m.startApp();
        fire((SplashCanvas) waitFor(SplashCanvas.class), "OK");
        fire((Form) waitFor(Form.class), "Cancel");
        SettingsStore.putBoolean("enablepassword", false);
        for (int i = 0; i < 50 && org.microemu.MIDletBridge.getCurrentMIDlet() == m; i++) Thread.sleep(100);
        assertNotSame(m, org.microemu.MIDletBridge.getCurrentMIDlet());
        start();
    }

    @Test
    public void activationSendsRegistrationAndShowsRefusal() throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LicenceServer.java", "" + licencePort)
                .redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
            assertTrue(out.readLine().startsWith("Licence stand-in listening"));
            ActivationScreen a = new ActivationScreen(m);
            a.show();
            assertSame(a, waitFor(ActivationScreen.class));
            fire(a, "Register");
            ActivationScreen$4 f = (ActivationScreen$4) waitFor(ActivationScreen$4.class);
            assertEquals(NetConnection.getDeviceId(), ((StringItem) item(f, "Activation code")).getText());
            type(f, "First name", "Ann");
            type(f, "E-mail", "ann@example.org");
            fire(f, "Submit");
            assertTrue(alertText().startsWith("The licence server refused the registration"));
            assertTrue(out.readLine().indexOf("firstname=Ann&lastname=&company=&email=ann%40example.org&code=") > 0);
            fire(f, "Cancel");
            assertSame(a, waitFor(ActivationScreen.class));
            assertFalse(SettingsStore.getBoolean("paid", false));
            assertEquals(-1, SettingsStore.getLong("expiry", -1));
            assertNull(SettingsStore.getString("activatedversion"));
        } finally {
            p.destroy();
        }
    }

    static void save(ConnectionListScreen l, String name, int protocol) throws Exception {
        fire(l, "New");
        Form f = (Form) waitFor(ConnectionEditForm.class);
        type(f, "Name", name);
        type(f, "Host", "127.0.0.1");
        ((ChoiceGroup) item(f, "Protocol")).setSelectedIndex(protocol, true);
        for (int i = 0; i < 30 && protocol == 1 && item(f, "Encoding") == null; i++) Thread.sleep(100);
        fire(f, "Save");
    }

    @Test
    public void connectionListAddsSortedEditsDeletesAndKeeps() throws Exception {
        ConnectionListScreen l = ready();
        save(l, "Bravo", 0);
        save((ConnectionListScreen) waitFor(ConnectionListScreen.class), "Alpha", 1);
        save((ConnectionListScreen) waitFor(ConnectionListScreen.class), "Bravo", 0);
        assertEquals("Another connection already has this name.", alertText());
        assertEquals("Alpha", l.getString(0));
        l.setSelectedIndex(0, true);
        fire(l, "Edit");
        Form f = (Form) waitFor(ConnectionEditForm.class);
        assertEquals("Edit connection", f.getTitle());
        assertEquals("5900", ((TextField) item(f, "Port")).getString());
        type(f, "Name", "Zulu");
        fire(f, "Save");
        waitFor(ConnectionListScreen.class);
        assertEquals("Bravo", l.getString(0));
        assertEquals("Zulu", l.getString(1));
        fire(l, "Delete");
        fire((Alert) waitFor(ConfirmDialog.class), "Yes");
        waitFor(ConnectionListScreen.class);
        ConnectionListScreen again = new ConnectionListScreen(m);
        assertEquals(1, again.size());
        assertEquals("Bravo", again.getString(0));
    }

    @Test
    public void editFormSwitchesFieldsAndRefusesBlanks() throws Exception {
        ConnectionEditForm f = new ConnectionEditForm(null, new Vector(), ready());
        MobileDesktop.setDisplay(f);
        assertNotNull(item(f, "Domain"));
        ((ChoiceGroup) item(f, "Protocol")).setSelectedIndex(1, true);
        for (int i = 0; i < 30 && item(f, "Encoding") == null; i++) Thread.sleep(100);
        assertNull(item(f, "Domain"));
        assertEquals("5900", ((TextField) item(f, "Port")).getString());
        ChoiceGroup ssh = (ChoiceGroup) item(f, "Use SSH tunnel");
        ssh.setSelectedIndex(0, true);
        f.itemStateChanged(ssh);
        assertEquals(13, f.size());
        String[][] steps = {{"Host", "Please enter the host."}, {"Port", "Please enter the port."},
                {"SSH host", "Please enter the SSH host."}, {"SSH port", "Please enter the SSH port."}};
        for (int i = 0; i < steps.length; i++) {
            type(f, steps[i][0], "");
            fire(f, "Save");
            assertEquals(steps[i][1], alertText());
            type(f, steps[i][0], "1");
        }
        ssh.setSelectedIndex(0, false);
        f.itemStateChanged(ssh);
        assertEquals(9, f.size());
    }

    @Test
    public void optionsSetPasswordForNextStart() throws Exception {
        ready();
        SettingsForm f = new SettingsForm();
        MobileDesktop.setDisplay(f);
        ChoiceGroup pw = (ChoiceGroup) item(f, "Ask for a password at start-up");
        pw.setSelectedIndex(0, true);
        f.itemStateChanged(pw);
        fire(f, "Save");
        assertEquals("The password must not be blank.", alertText());
        type(f, "Password", "a");
        type(f, "Confirm password", "b");
        fire(f, "Save");
        assertEquals("The passwords do not match.", alertText());
        type(f, "Confirm password", "a");
        type(f, "Buffer update delay (ms)", "250");
        ((ChoiceGroup) item(f, "Show splash screen")).setSelectedIndex(0, false);
        fire(f, "Save");
        waitFor(ConnectionListScreen.class);
        assertEquals(250, SettingsStore.getInt("bufferupdate", 0));
        m.startApp();
        type((Form) waitFor(BaseMidlet.PasswordScreen.class), "Start-up password", "a");
        fire(cur(), "OK");
        waitFor(ActivationScreen.class);
    }

    @Test
    public void settingsEditTheVncTunnelPrefs() throws Exception {
        fire(ready(), "Settings");
        Form f = (Form) waitFor(SettingsScreen.class);
        assertTrue(((ChoiceGroup) item(f, "Keep the whole remote screen in memory (faster scrolling, uses more memory)")).isSelected(0));
        ((ChoiceGroup) item(f, "Use this SSH tunnel for every VNC connection")).setSelectedIndex(0, true);
        fire(f, "Save");
        assertEquals("Please enter the SSH host.", alertText());
        type(f, "SSH host", "127.0.0.1");
        type(f, "SSH port", "2222");
        type(f, "SSH user name", "tunnel");
        fire(f, "Save");
        waitFor(ConnectionListScreen.class);
        assertTrue(SettingsStore.getBoolean("sshtunnel", false));
        assertEquals(2222, SettingsStore.getInt("sshport", 22));
        assertEquals("tunnel", SettingsStore.getString("sshusername"));
        assertEquals("", SettingsStore.getString("sshpassword"));
    }

    @Test
    public void menuScreensShowAndReturn() throws Exception {
        ConnectionListScreen l = ready();
        fire(l, "Data usage");
        assertTrue(alertText().startsWith("Data used: 0 bytes\nSince: "));
        SettingsStore.putLong("DataUsageTotal", 123456);
        fire(cur(), "Reset");
        waitFor(ConnectionListScreen.class);
        assertEquals(0, SettingsStore.getLong("DataUsageTotal", -1));
        String[][] forms = {{"Info", "Information"}, {"Help", "Help"}};
        for (int i = 0; i < forms.length; i++) {
            fire(l, forms[i][0]);
            assertEquals(forms[i][1], ((Form) waitFor(Form.class)).getTitle());
            fire(cur(), "Back");
            waitFor(ConnectionListScreen.class);
        }
        fire(l, "Upgrade");
        waitFor(ActivationScreen.class);
        SettingsStore.putBoolean("paid", true); // test only: the program never writes it
        fire(new ConnectionListScreen(m), "Purchased");
        for (int i = 0; i < 50 && !"Purchased".equals(cur().getTitle()); i++) Thread.sleep(100);
        assertEquals("Purchased", cur().getTitle());
    }

    @Test
    public void hiddenSplashKeysClearTheStore() throws Exception {
        SettingsStore.putInt("NumConnections", 3);
        SplashCanvas s = new SplashCanvas(m);
        s.keyPressed('8');
        assertEquals(0, SettingsStore.getInt("NumConnections", 0));
        SettingsStore.putInt("NumConnections", 3);
        s.keyPressed('!');
        assertEquals(0, SettingsStore.getInt("NumConnections", 0));
    }
}
