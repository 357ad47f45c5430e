/*
 * Builds an LCDUI form that creates or edits a ConnectionSettings entry for an RDP or VNC session.
 * The constructor adds the RDP layout, loads any existing entry and switches to the VNC layout
 * when needed. itemStateChanged then removes and inserts items at fixed positions as the protocol
 * or SSH option changes, so rdpMode and sshTunnelEnabled must always match what is on screen. Save
 * validates the fields, rejects a name used by another entry, copies the fields into the settings
 * through fillConnection and hands them to the ConnectionListScreen. Connect fills a fresh object
 * and opens the session directly. A nested ProtocolGroup polls its own selection on a background
 * thread so that protocol changes reach itemStateChanged.
 */
package unnamed;

import com.eldano.mobiledesktop.MobileDesktop;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class ConnectionEditForm 
    extends Form 
    implements CommandListener, ItemStateListener 
{
    private TextField nameField;
    private TextField hostField;
    private ProtocolGroup protocolGroup;
    private TextField portField;
    private TextField passwordField;
    private ChoiceGroup scaleGroup;
    private ChoiceGroup startPositionGroup;
    private TextField userField;
    private TextField domainField;
    private ChoiceGroup resolutionGroup;
    private ChoiceGroup redirectDrivesGroup;
    private ChoiceGroup encodingGroup;
    private ChoiceGroup sshGroup;
    private TextField sshHostField;
    private TextField sshPortField;
    private TextField sshUserField;
    private TextField sshKeyField;
    /**
     * Entry being edited, or null when creating one; saveConnection updates it in place, and its
     * identity exempts it from the duplicate-name check.
     */
    private ConnectionSettings connection;
    /**
     * Full list of saved entries, only scanned here for duplicate names; additions and
     * replacements go through the listener instead.
     */
    private Vector connections;
    /**
     * Receives addConnection for a new entry or replaceConnection for an edited one.
     */
    private ConnectionListScreen listener;
    private Command saveCommand;
    private Command connectCommand;
    private Command closeCommand;
    private Command helpCommand;
    /**
     * True while the RDP item layout is on the form; the fixed delete and insert positions in
     * showVncFields and showRdpFields only hold if this matches the screen.
     */
    private boolean rdpMode;
    /**
     * True while the four SSH items occupy positions 9 to 12, after the SSH checkbox at 8.
     */
    private boolean sshTunnelEnabled;
    /**
     * Read by the ProtocolGroup polling thread, which keeps looping while it is false. Close, a
     * save that leaves the form and Connect set it.
     */
    private boolean closed;

    public ConnectionEditForm(final ConnectionSettings connection, final Vector connections, final ConnectionListScreen listener) {
        // Title string 160 is used for a new entry and 161 when editing an existing one.
        super(connection == null ?
                LocalizedStrings.getString(160) : LocalizedStrings.getString(161));

        // The form starts in the RDP layout: name, host, protocol, port, user, password, domain,
        // resolution, scale, start position and redirect drives at positions 0 to 10.
        this.rdpMode = true;
        this.sshTunnelEnabled = false;
        this.closed = false;

        this.connection = connection;
        this.connections = connections;
        this.listener = listener;

        // Connection Name
        this.nameField = new TextField(LocalizedStrings.getString(162), "", 255, TextField.ANY); // NOI18N
        this.append(this.nameField);

        this.hostField = new TextField(LocalizedStrings.getString(163), "", 255, TextField.URL | TextField.NON_PREDICTIVE); // NOI18N
        this.append(this.hostField);

        // Protocol selector
        String[] protocols = {"RDP", "VNC"}; // NOI18N
        // ProtocolGroup starts its polling thread in its own constructor and reads this form's
        // closed flag, which is already false at this point.
        this.protocolGroup = new ProtocolGroup(this, protocols);
        this.append(this.protocolGroup);

        // Port editor
        this.portField = new TextField(LocalizedStrings.getString(165), "3389", 5, TextField.NUMERIC); // NOI18N
        this.append(this.portField);

        // User editor
        this.userField = new TextField(LocalizedStrings.getString(166), "", 255, TextField.ANY); // NOI18N
        this.append(this.userField);

        // Password editor
        this.passwordField = new TextField(LocalizedStrings.getString(107), "", 255, // NOI18N
                TextField.PASSWORD | TextField.NON_PREDICTIVE);
        this.append(this.passwordField);

        // Domain editor
        this.domainField = new TextField(LocalizedStrings.getString(167), "", 255, TextField.ANY); // NOI18N
        this.append(this.domainField);

        // Screen resolution
        this.resolutionGroup = new ChoiceGroup(LocalizedStrings.getString(168),
                Choice.POPUP,
                new String[]{"320 x 240", "640 x 480", "800 x 600", "1024 x768"}, null); // NOI18N
        this.append(this.resolutionGroup);

        // Scale
        this.scaleGroup = new ChoiceGroup(LocalizedStrings.getString(169),
                Choice.POPUP,
                new String[]{"1:1", "2:1"}, null); // NOI18N
        this.append(this.scaleGroup);

        // Start position
        this.startPositionGroup = new ChoiceGroup(LocalizedStrings.getString(170),
                Choice.POPUP, new String[]{LocalizedStrings.getString(171), LocalizedStrings.getString(172), LocalizedStrings.getString(173)},
                null);
        this.append(this.startPositionGroup);

        // Redirect drives
        this.redirectDrivesGroup = new ChoiceGroup("", Choice.MULTIPLE, new String[]{LocalizedStrings.getString(174)}, null); // NOI18N
        this.append(this.redirectDrivesGroup);

        // Encoding (vnc)
        this.encodingGroup = new ChoiceGroup(LocalizedStrings.getString(175), Choice.POPUP,
                new String[]{"ZRLE", "Hextile", "Raw"}, null); // NOI18N

        // Use SSH group
        this.sshGroup = new ChoiceGroup("", Choice.MULTIPLE, new String[]{LocalizedStrings.getString(176)}, null); // NOI18N

        // Remote host
        this.sshHostField = new TextField(LocalizedStrings.getString(177), "", 1000, // NOI18N
                TextField.ANY | TextField.URL);

        // Remote port
        this.sshPortField = new TextField(LocalizedStrings.getString(178), "22", 5, TextField.NUMERIC); // NOI18N

        // Remote user
        this.sshUserField = new TextField(LocalizedStrings.getString(179), "", 255, TextField.ANY); // NOI18N

        // None of the encoding group, SSH checkbox or SSH text fields is appended here;
        // showVncFields and showSshFields add them only when VNC, or VNC with SSH, is chosen.
        this.sshKeyField = new TextField(LocalizedStrings.getString(180), // NOI18N
                "", 255, TextField.PASSWORD);

        this.saveCommand = new Command(LocalizedStrings.getString(181), Command.SCREEN, 1);
        this.addCommand(this.saveCommand);

        this.connectCommand = new Command(LocalizedStrings.getString(182), Command.SCREEN, 2);
        this.addCommand(this.connectCommand);

        this.helpCommand = new Command(LocalizedStrings.getString(119), Command.HELP, 3);
        this.addCommand(this.helpCommand);

        this.closeCommand = new Command(LocalizedStrings.getString(4), Command.BACK, 4);
        this.addCommand(this.closeCommand);

        this.setCommandListener(this);

        // Fill with existing connection settings
        if (connection == null) {
            // New entries default to 640 x 480 and to the centre start position.
            this.resolutionGroup.setSelectedIndex(1, true);
            this.startPositionGroup.setSelectedIndex(1, true);
        } else {
            this.nameField.setString(connection.name);
            this.hostField.setString(connection.address);
            // Protocol index is 1 - protocol: protocol 1 selects index 0 (RDP) and protocol 0 selects
            // index 1 (VNC); fillConnection applies the same inversion. setSelected also updates
            // the polling cache, so this programmatic change raises no event.
            this.protocolGroup.setSelected(1 - connection.protocol);
            this.portField.setString("" + connection.port);
            this.passwordField.setString(connection.password);
            this.userField.setString(connection.user);
            this.domainField.setString(connection.domain);
            // Widths other than 320, 800 and 1024 fall back to index 1; for example a stored width
            // of 1280 shows as 640 x 480 and is saved back as 640 x 480.
            switch (connection.width) {
                case 320:
                    this.resolutionGroup.setSelectedIndex(0, true);
                    break;

                case 800:
                    this.resolutionGroup.setSelectedIndex(2, true);
                    break;

                case 1024:
                    this.resolutionGroup.setSelectedIndex(3, true);
                    break;

                default:
                    this.resolutionGroup.setSelectedIndex(1, true);
                    break;
            }

            this.redirectDrivesGroup.setSelectedIndex(0, connection.redirectDrives);
            // scaleMode is stored 1-based: 1 maps to 1:1 at index 0 and 2 to 2:1 at index 1; any
            // other value is out of range for setSelectedIndex.
            this.scaleGroup.setSelectedIndex(
                    connection.scaleMode - 1, true);
            // Start position and encoding are stored as raw choice indices, so each must be 0 to 2
            // to match the three options.
            this.startPositionGroup.setSelectedIndex(connection.startPosition, true);
            this.encodingGroup.setSelectedIndex(connection.encoding, true);
            // The SSH checkbox is set before showVncFields runs, so that call can append the SSH
            // fields when tunnelling is on.
            this.sshGroup.setSelectedIndex(0, connection.useSsh);
            this.sshHostField.setString(connection.sshHost);
            this.sshPortField.setString("" + connection.sshPort);
            this.sshUserField.setString(connection.sshUser);
            this.sshKeyField.setString(connection.sshPassword);

            // The layout switch comes after every value is loaded, so the RDP-only items keep
            // their values while removed and are correct if the user switches back.
            if (connection.protocol == 0) {
                this.showVncFields();
            }
        }

        this.setItemStateListener(this);
    }

    /**
     * Save stores the entry, Connect opens a session from the current fields without storing
     * anything, Close returns to the main canvas discarding edits, and Help shows a text form.
     */
    public final void commandAction(Command c, Displayable d) {
        if (c == this.saveCommand) {
            this.saveConnection();
        } else if (c == this.connectCommand) {
            if (this.validateInput()) {
                // A fresh object is filled, so connecting never alters the stored entry or the
                // list.
                ConnectionSettings con = new ConnectionSettings();
                this.fillConnection(con);
                // The session ends on the main canvas, never back on this form.
                this.closed = true;

                // protocol 1 comes from the RDP choice at index 0; any other value starts a VNC
                // connection.
                if (con.protocol == 1) {
                    RdpClient rdpClient = new RdpClient(con);
                    rdpClient.connect();
                } else {
                    VncConnection vnc = new VncConnection(con, null);
                    vnc.startConnect();
                }
            }
        } else if (c == this.closeCommand) {
            this.closed = true;
            MobileDesktop.showMainCanvas();
        } else if (c == this.helpCommand) {
            Form helpForm = new Form(LocalizedStrings.getString(122));
            helpForm.append(LocalizedStrings.getString(189));
            helpForm.addCommand(new Command(LocalizedStrings.getString(0), Command.BACK, 1));
            // Any command on the help form returns to this edit form with its current values
            // intact.
            helpForm.setCommandListener(new CommandListener() {
                private final ConnectionEditForm form;
                {
                    this.form = ConnectionEditForm.this;
                }
                public final void commandAction(Command c, Displayable d) {
                    MobileDesktop.setDisplay(this.form);
                }
            });

            MobileDesktop.setDisplay(helpForm);
        }
    }

    /**
     * The rdpMode and sshTunnelEnabled checks turn repeated events for a state already shown into
     * no-ops, so items are never removed or appended twice.
     */
    public final void itemStateChanged(Item item) {
        Log.info("received change event"); // NOI18N
        if (item == this.protocolGroup) {
            // Switching protocol also resets the port to that protocol's default, 3389 for RDP or
            // 5900 for VNC, replacing any port the user typed.
            if (this.protocolGroup.getSelectedIndex() == 0 && this.rdpMode == false) {
                this.showRdpFields();
                this.portField.setString("3389"); // NOI18N
            } else if (this.protocolGroup.getSelectedIndex() == 1 && this.rdpMode == true) {
                this.showVncFields();
                this.portField.setString("5900"); // NOI18N
            }
        } else if (item == sshGroup) {
            // sshTunnelEnabled mirrors the checkbox: ticking it appends the fields once and
            // unticking removes them.
            if (this.sshGroup.isSelected(0) && this.sshTunnelEnabled == false) {
                this.showSshFields();
            } else if (this.sshTunnelEnabled == true) {
                this.hideSshFields();
            }
        }
    }

    /**
     * Appends the four SSH items at the end, positions 9 to 12 after the SSH checkbox at 8; the
     * flag keeps a second call from adding them again.
     */
    private void showSshFields() {
        if (this.sshTunnelEnabled == false) {
            this.sshTunnelEnabled = true;

            this.append(this.sshHostField);
            this.append(this.sshPortField);
            this.append(this.sshUserField);
            this.append(this.sshKeyField);
        }
    }

    private void hideSshFields() {
        if (this.sshTunnelEnabled == true) {
            this.sshTunnelEnabled = false;
            // Deletes from the highest position down so each removal leaves the lower positions
            // unchanged; this relies on the SSH items being the last four of the 13-item VNC
            // layout.
            this.delete(12);
            this.delete(11);
            this.delete(10);
            this.delete(9);
        }
    }

    /**
     * Turns the 11-item RDP layout into the VNC one. Deleting 10, 7, 6 and 4 in descending order
     * removes redirect drives, resolution, domain and user without shifting the others, leaving name,
     * host, protocol, port, password, scale and start position. Encoding then goes in at 5, after
     * password, and the SSH checkbox is appended at 8.
     */
    private void showVncFields() {
        this.rdpMode = false;
        this.delete(10);
        this.delete(7);
        this.delete(6);
        this.delete(4);
        this.insert(5, this.encodingGroup);
        this.append(this.sshGroup);
        // If the checkbox was already ticked, its fields are appended after it as well.
        if (this.sshGroup.isSelected(0)) {
            this.showSshFields();
        }
    }

    /**
     * Reverses showVncFields. The SSH items are removed first so the checkbox sits at 8; deleting
     * 8 and then 5 drops the checkbox and encoding, and inserting user at 4, domain at 6 and
     * resolution at 7 and appending redirect drives rebuilds positions 0 to 10.
     */
    private void showRdpFields() {
        this.rdpMode = true;
        if (this.sshGroup.isSelected(0)) {
            this.hideSshFields();
        }

        this.delete(8);
        this.delete(5);
        this.insert(4, this.userField);
        this.insert(6, this.domainField);
        this.insert(7, this.resolutionGroup);
        this.append(this.redirectDrivesGroup);
    }

    /**
     * Checks required text in the order host, port, then SSH host and SSH port only when the SSH
     * checkbox is ticked. Whitespace alone counts as blank; the first blank field shows an error
     * alert that stays until dismissed, and the method returns false.
     */
    private boolean validateInput() {
        Alert alert;
        if (this.hostField.getString().trim().length() == 0) {
            alert = new Alert(LocalizedStrings.getString(82), LocalizedStrings.getString(183), null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            MobileDesktop.setDisplay(alert);
            return false;
        }

        if (this.portField.getString().trim().length() == 0) {
            alert = new Alert(LocalizedStrings.getString(82), LocalizedStrings.getString(184), null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            MobileDesktop.setDisplay(alert);
            return false;
        }

        if (this.sshGroup.isSelected(0)) {
            if (this.sshHostField.getString().trim().length() == 0) {
                alert = new Alert(LocalizedStrings.getString(82), LocalizedStrings.getString(185), null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                MobileDesktop.setDisplay(alert);
                return false;
            }

            if (this.sshPortField.getString().trim().length() == 0) {
                alert = new Alert(LocalizedStrings.getString(82), LocalizedStrings.getString(186), null, AlertType.ERROR);
                alert.setTimeout(Alert.FOREVER);
                MobileDesktop.setDisplay(alert);
                return false;
            }

        }
        return true;
    }

    /**
     * A blank name falls back to the trimmed host for the duplicate check below.
     */
    private void saveConnection() {
        String name = this.nameField.getString();
        if (name.trim().length() == 0) {
            name = this.hostField.getString().trim();
        }

        Alert alert;
        ConnectionSettings con;
        // Rejects a name held by any other entry; the edited entry itself is skipped by reference,
        // so keeping its own name is allowed. The comparison is exact and case-sensitive.
        for (int i=0; i<this.connections.size(); i++) {
            con = (ConnectionSettings)this.connections.elementAt(i);
            if (con.name.compareTo(name) == 0) {
                if (this.connections.elementAt(i) != this.connection) {
                    alert = new Alert(LocalizedStrings.getString(82),
                            LocalizedStrings.getString(187), null, AlertType.ERROR);
                    alert.setTimeout(Alert.FOREVER);
                    MobileDesktop.setDisplay(alert);
                    return;
                }
            }
        }

        // Validation runs after the name check, so a duplicate name is reported before any blank
        // field.
        if (this.validateInput()) {
            if (this.connection == null) {
                con = new ConnectionSettings();
            } else {
                // An existing entry is updated in place, so anything holding the same object sees
                // the new values before replaceConnection is called.
                con = this.connection;
            }

            this.fillConnection(con);

            if (this.connection == null) {
                this.listener.addConnection(con);
            } else {
                this.listener.replaceConnection(con);
            }

            this.closed = true;
            MobileDesktop.showMainCanvas();
        }
    }

    /**
     * Copies every field, including items currently removed for the other protocol, so the
     * settings of both protocols survive a save.
     */
    private void fillConnection(ConnectionSettings con) {
        con.name = this.nameField.getString();
        con.address = this.hostField.getString();
        if (con.name.trim().length() == 0) {
            // Without a name, the address is used as name
            con.name = con.address;
        }

        // Inverse of the constructor's mapping: RDP at index 0 gives protocol 1 and VNC at index 1
        // gives protocol 0.
        con.protocol = 1 - this.protocolGroup.getSelectedIndex();
        // parseInt throws NumberFormatException on a blank or non-numeric string; validateInput
        // rejects a blank port before this runs.
        con.port = Integer.parseInt(this.portField.getString());
        con.password = this.passwordField.getString();
        con.user = this.userField.getString();
        con.domain = this.domainField.getString();
        con.encoding = this.encodingGroup.getSelectedIndex();
        // Converts back to the 1-based scaleMode, so index 0 (1:1) stores 1.
        con.scaleMode = this.scaleGroup.getSelectedIndex() + 1;
        con.startPosition = this.startPositionGroup.getSelectedIndex();
        con.redirectDrives = this.redirectDrivesGroup.isSelected(0);
        // Index 1 and any other index store 640 x 480.
        switch (this.resolutionGroup.getSelectedIndex()) {
            case 0:
                con.width = 320;
                con.height = 240;
                break;
            case 2:
                con.width = 800;
                con.height = 600;
                break;
            case 3:
                con.width = 1024;
                con.height = 768;
                break;
            default:
                con.width = 640;
                con.height = 480;
                break;
        }

        con.useSsh = this.sshGroup.isSelected(0);
        con.sshHost = this.sshHostField.getString();
        // A blank SSH port, which validateInput lets pass while SSH is off, keeps the current one.
        if (this.sshPortField.getString().trim().length() > 0) {
            con.sshPort = Integer.parseInt(this.sshPortField.getString());
        }
        con.sshUser = this.sshUserField.getString();
        con.sshPassword = this.sshKeyField.getString();
    }

    /**
     * Popup protocol chooser that keeps its last seen index in selected. A background thread
     * compares that index with the live one every 100 ms; when they differ it updates selected and
     * calls notifyStateChanged, which makes the owner's itemStateChanged run.
     */
    private final static class ProtocolGroup extends ChoiceGroup {

        private int selected;
        private final ConnectionEditForm owner;

        ProtocolGroup(final ConnectionEditForm owner, final String[] strings) {
            super(LocalizedStrings.getString(164), Choice.POPUP, strings, null);
            this.owner = owner;
            this.selected = 0;
            // selected starts at the initial index, so the thread raises nothing until the
            // selection actually moves.
            this.selected = this.getSelectedIndex();

            // Polls the selection, since popup changes are not always reported
            final ProtocolGroup self = this;
            Runnable run = new Runnable() {
                public final void run() {
                    try {
                        // Loops while the owner's closed flag is false; an interruption or any
                        // other exception ends polling silently.
                        while (owner.closed == false) {
                            if (self.selected != self.getSelectedIndex()) {
                                self.selected = self.getSelectedIndex();
                                self.notifyStateChanged();
                            }

                            Thread.sleep(100);
                        }
                    } catch (Exception e) {
                    }
                }
            };
            Thread t = new Thread(run);
            t.start();
        }

        /**
         * The cache is updated before the selection, so the polling thread does not report this
         * call as a user change.
         */
        public final void setSelected(final int selected) {
            this.selected = selected;

            super.setSelectedIndex(selected, true);
        }
    }
}
