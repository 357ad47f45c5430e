/*
 * Drives the application's screens in the same JVM on a headless emulated device: splash, start-up
 * password and licence screens, the connection list and edit form, settings, menus and localized
 * strings. start writes a temporary JAD naming a licence URL on a free local port and launches the
 * MIDlet once for the class; before each test the settings store is cleared and a plain Form
 * shown, so every test begins on a known screen. Helpers find items by label, type into text
 * fields and wait for screens and alerts by polling, since display changes happen on other
 * threads. Some tests reach private fields and methods through reflection.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import com.eldano.mobiledesktop.MobileDesktop;
import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.util.*;
import javax.microedition.lcdui.*;
import org.junit.*;

/** The phone's own screens, driven in-process on MicroEmulator's headless device. */
public class ScreensTest {
    /**
     * The running MIDlet shared by all tests; the start-up test ends it and calls start again to
     * replace it.
     */
    static MobileDesktop m;
    /**
     * Port written into the licence URL of the JAD; a server listens on it only during the
     * activation test.
     */
    static int licencePort;

    @BeforeClass
    public static void start() throws Exception {
        // Binding port 0 and closing again picks a port that is free now, so the JAD can name it
        // before anything listens there.
        ServerSocket s = new ServerSocket(0);
        licencePort = s.getLocalPort();
        s.close();
        File jad = File.createTempFile("screens", ".jad");
        jad.deleteOnExit();
        Writer w = new FileWriter(jad);
        w.write("MIDlet-1: Mobile Desktop,/img/icon_splash.png,com.eldano.mobiledesktop.MobileDesktop\nMIDlet-Name: Mobile Desktop\n"
                + "MIDlet-Vendor: Eldano\nMIDlet-Version: 1.0.0\nLicence-Server: http://127.0.0.1:" + licencePort + "/activate\n");
        w.close();
        m = Phone.start(jad.getPath());
        if (cur() instanceof SplashCanvas) splash().pointerReleased(0, 0); // so its timer does nothing later
    }

    static Object midlet() { return org.microemu.MIDletBridge.getCurrentMIDlet(); }

    /**
     * Waits for the splash, then up to 5 s more until its visible flag is set, before keys or
     * commands are sent to it.
     */
    static SplashCanvas splash() throws Exception {
        SplashCanvas s = (SplashCanvas) waitFor(SplashCanvas.class);
        for (int i = 0; i < 50 && !s.visible; i++) Thread.sleep(100);
        return s;
    }

    @Before
    public void clean() throws Exception {
        // Clearing the store and showing a fresh Form keeps screens and values from the previous
        // test from satisfying a later wait.
        SettingsStore.reset();
        Form x = new Form("x"); // a known screen to start from
        MobileDesktop.setDisplay(x);
        until(x);
    }

    /**
     * Polls up to 10 s and fails unless d is the current displayable.
     */
    static void until(Displayable d) throws Exception {
        for (int i = 0; i < 100 && cur() != d; i++) Thread.sleep(100);
        assertSame(d, cur());
    }

    /**
     * Matches an item by its label, or a ChoiceGroup by the text of its first choice, since toggle
     * groups here carry their wording in the choice; returns null when nothing matches, which
     * callers use to see whether a field is shown.
     */
    static Item item(Form f, String label) {
        for (int i = 0; i < f.size(); i++) {
            Item it = f.get(i);
            if (label.equals(it.getLabel()) || (it instanceof ChoiceGroup && label.equals(((ChoiceGroup) it).getString(0)))) return it;
        }
        return null;
    }

    static void type(Form f, String label, String text) { ((TextField) item(f, label)).setString(text); }

    /**
     * The alert last returned by alertText, so the next call waits for a different Alert object
     * instead of reading the same one twice.
     */
    static Displayable seen;

    static String alertText() throws Exception { // the text of a newly shown alert
        for (int i = 0; i < 100 && (!(cur() instanceof Alert) || cur() == seen); i++) Thread.sleep(100);
        assertTrue("showing " + cur(), cur() instanceof Alert && cur() != seen);
        return ((Alert) (seen = cur())).getString();
    }

    /**
     * onReady is expected to bring up the connection list.
     */
    static ConnectionListScreen ready() throws Exception {
        m.onReady();
        return (ConnectionListScreen) waitFor(ConnectionListScreen.class);
    }

    @Test
    public void startShowsSplashThenPasswordThenLicence() throws Exception {
        // With no password stored, the splash leads straight to the activation screen.
        m.startApp();
        splash();
        waitFor(ActivationScreen.class); // after 5 s
        SettingsStore.putBoolean("enablepassword", true);
        SettingsStore.putString("password", "pw1");
        // With the password enabled, key 5 on the splash leads to the password screen; a wrong
        // entry gives an alert and the right one reaches the activation screen.
        m.startApp();
        splash().keyPressed(Canvas.KEY_NUM5);
        Form p = (Form) waitFor(BaseMidlet.PasswordScreen.class);
        type(p, "Start-up password", "nope");
        fire(p, "OK");
        assertEquals("Wrong password.", alertText());
        type(p, "Start-up password", "pw1");
        fire(p, "OK");
        waitFor(ActivationScreen.class);
        m.startApp();
        // The splash's OK command is private, so it is read by reflection; Cancel on the password
        // screen then ends this MIDlet, the loop waits until another instance is current, and
        // start launches a fresh one for the tests that follow.
        Field ok = SplashCanvas.class.getDeclaredField("okCommand");
        ok.setAccessible(true);
        fire(splash(), (Command) ok.get(null));
        fire((Form) waitFor(BaseMidlet.PasswordScreen.class), "Cancel");
        for (int i = 0; i < 50 && midlet() == m; i++) Thread.sleep(100);
        assertNotSame(m, midlet());
        start();
    }

    @Test
    public void activationSendsRegistrationAndShowsRefusal() throws Exception {
        // Runs the licence server source in a child JVM on licencePort; its first output line
        // shows it is listening and its next one holds the request it received.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/LicenceServer.java", "" + licencePort)
                .redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
            assertTrue(out.readLine().startsWith("Licence stand-in listening"));
            ActivationScreen a = new ActivationScreen(m);
            a.show();
            until(a);
            fire(a, "Register");
            // The registration form appears as ActivationScreen$4; its Activation code item must
            // show the device id.
            ActivationScreen$4 f = (ActivationScreen$4) waitFor(ActivationScreen$4.class);
            assertEquals(NetConnection.getDeviceId(), ((StringItem) item(f, "Activation code")).getText());
            type(f, "First name", "Ann");
            type(f, "E-mail", "ann@example.org");
            fire(f, ActivationScreen.submitCommand);
            assertTrue(alertText().startsWith("The licence server refused the registration"));
            // The request must carry the form fields URL-encoded, with @ as %40 and blank fields
            // left empty.
            assertTrue(out.readLine().indexOf("firstname=Ann&lastname=&company=&email=ann%40example.org&code=") > 0);
            fire(f, ActivationScreen.cancelCommand);
            until(a);
            // A refused registration must leave all three licence keys unset.
            assertFalse(SettingsStore.getBoolean("paid", false));
            assertEquals(-1, SettingsStore.getLong("expiry", -1));
            assertNull(SettingsStore.getString("activatedversion"));
        } finally {
            p.destroy();
        }
    }

    /**
     * Creates a connection through the New form; choice index 1 rebuilds the form, so the loop
     * waits up to 3 s for the Encoding item before typing the port, 5906 for index 1 and 3390
     * otherwise.
     */
    static void save(ConnectionListScreen l, String name, int protocol) throws Exception {
        fire(l, "New");
        Form f = (Form) waitFor(ConnectionEditForm.class);
        type(f, "Name", name);
        type(f, "Host", "127.0.0.1");
        ((ChoiceGroup) item(f, "Protocol")).setSelectedIndex(protocol, true);
        for (int i = 0; i < 30 && protocol == 1 && item(f, "Encoding") == null; i++) Thread.sleep(100);
        type(f, "Port", protocol == 1 ? "5906" : "3390");
        fire(f, "Save");
    }

    static void connect(ConnectionListScreen l, int index, Class session) throws Exception {
        l.setSelectedIndex(index, true);
        fire(l, "Connect");
        // The controller is taken from the canvas that opens and disconnected at once; only its
        // class is checked before returning to the list.
        GameControl c = ((MapCanvas) waitFor(MapCanvas.class)).controller;
        c.disconnect();
        assertTrue(c + "", session.isInstance(c));
        MobileDesktop.showMainCanvas();
        until(l);
    }

    @Test
    public void connectionListAddsSortedEditsDeletesAndKeeps() throws Exception {
        ConnectionListScreen l = ready();
        // Alpha is saved after Bravo but must be listed first, and a second Bravo must be refused.
        save(l, "Bravo", 0);
        save((ConnectionListScreen) waitFor(ConnectionListScreen.class), "Alpha", 1);
        save((ConnectionListScreen) waitFor(ConnectionListScreen.class), "Bravo", 0);
        assertEquals("Another connection already has this name.", alertText());
        assertEquals("Alpha", l.getString(0));
        l.setSelectedIndex(0, true);
        fire(l, "Edit");
        Form f = (Form) waitFor(ConnectionEditForm.class);
        assertEquals("Edit connection", f.getTitle());
        assertEquals("5906", ((TextField) item(f, "Port")).getString());
        // Renaming Alpha to Zulu must move it after Bravo.
        type(f, "Name", "Zulu");
        fire(f, "Save");
        waitFor(ConnectionListScreen.class);
        assertEquals("Bravo", l.getString(0));
        assertEquals("Zulu", l.getString(1));
        // Zulu, saved with choice index 1, must open a VncConnection; Bravo, with index 0, an
        // RdpClient.
        connect(l, 1, VncConnection.class);
        connect(l, 0, RdpClient.class);
        l.setSelectedIndex(1, true);
        fire(l, "Delete");
        fire(waitFor(ConfirmDialog.class), ConfirmDialog.okCommand);
        waitFor(ConnectionListScreen.class);
        // A new list screen built from the store shows the deletion was saved.
        ConnectionListScreen again = new ConnectionListScreen(m);
        assertEquals(1, again.size());
        assertEquals("Bravo", again.getString(0));
    }

    @Test
    public void editFormSwitchesFieldsAndRefusesBlanks() throws Exception {
        ConnectionEditForm f = new ConnectionEditForm(null, new Vector(), ready());
        MobileDesktop.setDisplay(f);
        // With the first protocol choice the Domain item is shown; choice 1 removes it and sets
        // the port to 5900.
        assertNotNull(item(f, "Domain"));
        ((ChoiceGroup) item(f, "Protocol")).setSelectedIndex(1, true);
        for (int i = 0; i < 30 && item(f, "Encoding") == null; i++) Thread.sleep(100);
        assertNull(item(f, "Domain"));
        assertEquals("5900", ((TextField) item(f, "Port")).getString());
        ChoiceGroup ssh = (ChoiceGroup) item(f, "Use SSH tunnel");
        ssh.setSelectedIndex(0, true);
        // itemStateChanged is called directly because a programmatic setSelectedIndex does not
        // notify the form; the tunnel on gives 13 items, off returns to 9.
        f.itemStateChanged(ssh);
        assertEquals(13, f.size());
        // Each required field is blanked in turn and must give its own message, then is set to 1
        // so the next save reaches the following field.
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
        // Turning on the start-up password requires a non-blank password and a matching
        // confirmation before Save succeeds.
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
        // The splash was turned off, so this start is expected to go straight to the password
        // screen.
        m.startApp();
        type((Form) waitFor(BaseMidlet.PasswordScreen.class), "Start-up password", "a");
        fire(cur(), "OK");
        waitFor(ActivationScreen.class);
    }

    @Test
    public void settingsEditTheVncTunnelPrefs() throws Exception {
        fire(ready(), "Settings");
        Form f = (Form) waitFor(SettingsScreen.class);
        // The whole-screen buffer option is expected to be on by default.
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
        // Reset on the data-usage alert must zero the stored counter and return to the list.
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
        // A new list is built after paid is set, so its menu offers Purchased.
        fire(new ConnectionListScreen(m), "Purchased");
        for (int i = 0; i < 50 && !"Purchased".equals(cur().getTitle()); i++) Thread.sleep(100);
        assertEquals("Purchased", cur().getTitle());
    }

    @Test
    public void hiddenSplashKeysClearTheStore() throws Exception {
        // Key 8 and key ! on a new splash must each clear the store; NumConnections is set back to
        // 3 between them so each key is checked on its own.
        SettingsStore.putInt("NumConnections", 3);
        SplashCanvas s = new SplashCanvas(m);
        s.keyPressed('8');
        assertEquals(0, SettingsStore.getInt("NumConnections", 0));
        SettingsStore.putInt("NumConnections", 3);
        s.keyPressed('!');
        assertEquals(0, SettingsStore.getInt("NumConnections", 0));
    }

    @Test
    public void connectionSettingsBytesKeepEveryField() {
        ConnectionSettings c = new ConnectionSettings(), d = new ConnectionSettings();
        // Every field gets a value different from its default, so a field dropped by toBytes or
        // load shows in the joined string; load(null) must give the defaults.
        c.name = "n"; c.address = "a"; c.port = 1; c.user = "u"; c.password = "p"; c.quality = 2; c.encoding = 3;
        c.scaleMode = 2; c.startPosition = 2; c.protocol = 1; c.useSsh = true; c.sshHost = "h"; c.sshPort = 4; c.sshUser = "g";
        c.sshPassword = "k"; c.domain = "s"; c.colorDepth = 5; c.width = 6; c.height = 7; c.redirectDrives = true;
        d.load(c.toBytes());
        assertArrayEquals(c.toBytes(), d.toBytes());
        assertEquals("n|a|1|u|p|2|3|2|2|1|true|h|4|g|k|s|5|6|7|true", d.name + "|" + d.address + "|" + d.port + "|" + d.user + "|"
                + d.password + "|" + d.quality + "|" + d.encoding + "|" + d.scaleMode + "|" + d.startPosition + "|" + d.protocol + "|"
                + d.useSsh + "|" + d.sshHost + "|" + d.sshPort + "|" + d.sshUser + "|" + d.sshPassword + "|" + d.domain + "|"
                + d.colorDepth + "|" + d.width + "|" + d.height + "|" + d.redirectDrives);
        d = new ConnectionSettings();
        d.load(null);
        assertArrayEquals(new ConnectionSettings().toBytes(), d.toBytes());
    }

    @Test
    public void splashWrapsTitleOnSpaces() {
        Font f = Font.getDefaultFont();
        // Runs of spaces yield no empty words; a width just above that of a b keeps those two
        // words together, and a width of 1 still gives each whole word its own line.
        assertEquals(Arrays.asList("a b", "c"), SplashCanvas.wrapText(f.stringWidth("a b") + 1, f, "a  b c"));
        assertEquals(Arrays.asList("Mobile", "Desktop"), SplashCanvas.wrapText(1, f, "Mobile Desktop"));
    }

    @Test
    public void licenceGateBranches() throws Exception { // test code only: the program never writes these keys
        // Cases: nothing stored; paid for version 0.9; expiry long past; paid for 1.0.0, the JAD's
        // MIDlet-Version; expiry in the future. The first three must lead to the activation screen
        // offering Exit, the last two to the list, with the activation screen offering Back.
        Object[][] cases = {{null, null, null}, {Boolean.TRUE, "0.9", null}, {null, null, new Long(1)},
                {Boolean.TRUE, "1.0.0", null}, {null, null, new Long(System.currentTimeMillis() + 100000)}};
        for (int i = 0; i < cases.length; i++) {
            SettingsStore.reset();
            if (cases[i][0] != null) SettingsStore.putBoolean("paid", true);
            if (cases[i][1] != null) SettingsStore.putString("activatedversion", (String) cases[i][1]);
            if (cases[i][2] != null) SettingsStore.putLong("expiry", ((Long) cases[i][2]).longValue());
            Form x = new Form("x");
            MobileDesktop.setDisplay(x);
            until(x);
            BaseMidlet.checkActivation(m);
            waitFor(i < 3 ? ActivationScreen.class : ConnectionListScreen.class);
            assertNotNull(cmd(new ActivationScreen(m), i < 3 ? "Exit" : "Back"));
        }
        // With access granted, Back on the activation screen returns to the list.
        MobileDesktop.setDisplay(new ActivationScreen(m));
        fire(waitFor(ActivationScreen.class), "Back");
        waitFor(ConnectionListScreen.class);
    }

    // Issue 14: screens, settings and strings.

    static boolean closed(Form f) throws Exception {
        // Reads the edit form's private closed flag: it must be clear while the form is open and
        // set after Cancel or Save.
        Field c = ConnectionEditForm.class.getDeclaredField("closed");
        c.setAccessible(true);
        return c.getBoolean(f);
    }

    static void empty(ConnectionListScreen l) { // the MIDlet keeps one list for all tests
        while (l.size() > 0) {
            l.setSelectedIndex(0, true);
            // Deleting index 0 until the list is empty leaves no connections for the next test.
            l.deleteSelected();
        }
    }

    @Test
    public void editFormStopsPollingWhenLeft() throws Exception {
        ConnectionListScreen l = ready();
        fire(l, "New");
        Form f = (Form) waitFor(ConnectionEditForm.class);
        fire(f, "Cancel");
        waitFor(ConnectionListScreen.class);
        assertTrue(closed(f));
        save(l, "Saved", 0);
        waitFor(ConnectionListScreen.class);
        fire(l, "Edit");
        f = (Form) waitFor(ConnectionEditForm.class);
        assertFalse(closed(f));
        fire(f, "Save");
        waitFor(ConnectionListScreen.class);
        assertTrue(closed(f));
        empty(l);
    }

    @Test
    public void editFormSavesWithBlankSshPortWhenSshIsOff() throws Exception {
        ConnectionListScreen l = ready();
        fire(l, "New");
        ConnectionEditForm f = (ConnectionEditForm) waitFor(ConnectionEditForm.class);
        type(f, "Name", "NoTunnel");
        type(f, "Host", "127.0.0.1");
        ((ChoiceGroup) item(f, "Protocol")).setSelectedIndex(1, true);
        for (int i = 0; i < 30 && item(f, "Encoding") == null; i++) Thread.sleep(100);
        ChoiceGroup ssh = (ChoiceGroup) item(f, "Use SSH tunnel");
        ssh.setSelectedIndex(0, true);
        f.itemStateChanged(ssh);
        // A blank SSH port while the tunnel is on, then the tunnel turned off, must not block
        // saving; the stored connection keeps port 22.
        type(f, "SSH port", "");
        ssh.setSelectedIndex(0, false);
        f.itemStateChanged(ssh);
        fire(f, "Save");
        waitFor(ConnectionListScreen.class);
        assertEquals("NoTunnel", l.getString(0));
        ConnectionSettings c = new ConnectionSettings();
        c.load(SettingsStore.getBytes("Connection-0", null));
        assertEquals(22, c.sshPort);
        empty(l);
    }

    @Test
    public void optionsSaveWithBlankBufferDelay() throws Exception {
        ready();
        // A blank delay must keep the earlier 300, while the splash change in the same save is
        // still stored.
        SettingsStore.putInt("bufferupdate", 300);
        SettingsForm f = new SettingsForm();
        MobileDesktop.setDisplay(f);
        type(f, "Buffer update delay (ms)", "");
        ((ChoiceGroup) item(f, "Show splash screen")).setSelectedIndex(0, false);
        fire(f, "Save");
        waitFor(ConnectionListScreen.class);
        assertEquals(300, SettingsStore.getInt("bufferupdate", 0));
        assertFalse(SettingsStore.getBoolean("showsplash", true));
    }

    /**
     * Written by the menu's listener; none means screenDone has not run, and null is the result
     * Cancel reports.
     */
    static Object[] picked = new Object[1];

    static MenuCanvas menu(String[] items, Object[] values) {
        picked[0] = "none";
        return new MenuCanvas(items, values, MobileDesktop.getMidletDisplay(), new ScreenListener() {
            public void screenDone(Displayable d) { picked[0] = ((MenuCanvas) d).result; }
        });
    }

    /**
     * Paints once, presses down, then taps and releases near the top right corner, which lies on
     * the first row.
     */
    static void use(MenuCanvas c) {
        c.paint(Image.createImage(c.getWidth(), c.getHeight()).getGraphics());
        c.keyPressed(c.getKeyCode(Canvas.DOWN));
        c.pointerPressed(c.getWidth() - 1, 1);
        c.pointerReleased(c.getWidth() - 1, 1);
    }

    @Test
    public void emptyMenuOnlyCancels() throws Exception {
        // With no items, keys and taps must not reach the listener; only Cancel does, with a null
        // result.
        MenuCanvas c = menu(new String[0], new Object[0]);
        use(c);
        assertEquals("none", picked[0]);
        fire(c, "Cancel");
        assertNull(picked[0]);
    }

    @Test
    public void menuWiderLabelThanScreenStillPicks() throws Exception {
        // A 200-character label is wider than the screen, yet the tap near the top must still pick
        // the first value.
        char[] w = new char[200];
        Arrays.fill(w, 'W');
        MenuCanvas c = menu(new String[] {new String(w), "b"}, new Object[] {"A", "B"});
        use(c);
        assertEquals("A", picked[0]);
    }

    @Test
    public void stringsSkipBlankAndKeylessLines() throws Exception {
        // parseLine is private and static, so it is invoked by reflection with a null target;
        // blank and key-less lines must be skipped without throwing, and a key=value line makes
        // its value available by number.
        Method p = LocalizedStrings.class.getDeclaredMethod("parseLine", String.class);
        p.setAccessible(true);
        p.invoke(null, "");
        p.invoke(null, "no key here");
        p.invoke(null, "9999=after");
        assertEquals("after", LocalizedStrings.getString(9999));
    }
}
